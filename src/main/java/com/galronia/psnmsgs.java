/*
 * Holds one private message record with plain getter and setter pairs. Every string field starts
 * empty and retrieve starts at zero, so no getter returns null unless a setter has stored null.
 */
package com.galronia;

//Setter and getter methods, nothing special really.
public class psnmsgs {
	/**
	 * Kept as a string, so a caller must parse it to use it as a count.
	 */
	String totalMessages= "";
	String messageGroup= "";//Two levels, one for the group and a seperate for the individual messages and senders
	String messageUid= "";
	String sender= "";
	String subject= "";
	String receivedDate= "";
	String body= "";
	/**
	 * The sender's avatar is stored beside the sender's id, which is kept in sender.
	 */
	String senderAvatar= "";
	String member = "";
	/**
	 * The only non-string field; it defaults to 0 and is read back unchanged through getRetrieve.
	 */
	int retrieve = 0;
	
	public void setTotalMessages(String tmsg) {
		totalMessages = tmsg;
	}

	public String getTotalMessages() {
		return totalMessages;
	}
	
	public void setMessageGroup(String mgroup) {
		messageGroup = mgroup;
	}

	public String getMessageGroup() {
		return messageGroup;
	}
	
	public void setMessageUid(String messageUid) {
		this.messageUid = messageUid;
	}

	public String getMessageUid() {
		return messageUid;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSender() {
		return sender;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public void setReceivedDate(String receivedDate) {
		this.receivedDate = receivedDate;
	}

	public String getReceivedDate() {
		return receivedDate;
	}
	
	public void setSenderAvatar(String senderAvatar) {
		this.senderAvatar = senderAvatar;
	}

	public String getSenderAvatar() {
		return senderAvatar;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}
	
	public void setMember(String member) {
		this.member = member;
	}

	public String getMember() {
		return member;
	}
	
	public void setRetrieve(int retrieve) {
		this.retrieve = retrieve;
	}

	public int getRetrieve() {
		return retrieve;
	}

}
