/*
 * Holds one chat line's text and its number, starting empty and zero.
 */
package com.galronia;

public class chats {

	String chattext = "";
	int chatnum = 0;
	
	public String getchattext() {
		return chattext;
	}
	public void setchattext(String chattext) {
		this.chattext = chattext;
	}
	public int getchatnum() {
		return chatnum;
	}
	public void setchatnum(int chatnum) {
		this.chatnum = chatnum;
	}
}
