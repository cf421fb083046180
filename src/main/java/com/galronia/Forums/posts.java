/*
 * Holds one forum post for PostListAdapter, which reads the fields directly rather than through
 * these accessors. Every string defaults to "" (posttype to "0"), so the adapter's contains() and
 * length() checks work on fields that were never set. A setter given null stores null.
 */
package com.galronia.Forums;

public class posts {
	 
	String postname = "";
	String postimage = "";
	String postmessage = "";
	String posttime = "";
	String posttag="";
	/**
	 * Decides the media shown: short or null means none, ".gif" loads in a WebView, anything else
	 * loads as a tappable image.
	 */
	String postimageurl="";
	/**
	 * A digit 1 to 7 here selects the row's background colour.
	 */
	String replyimg="";
	int postnum = 0;
	/**
	 * Any "2" in this value makes the adapter skip the image and GIF views.
	 */
	String posttype = "0";

	public String getpostname() {
		return postname;
	}

	public void setpostname(String postname) {
		this.postname = postname;
	}

	public String getpostimage() {
		return postimage;
	}

	public void setpostimage(String postimage) {
		this.postimage= postimage;
	}
	
	
	public String getposttag() {
		return posttag;
	}

	public void setposttag(String tag) {
		this.posttag= tag;
	}
	

	public String getpostimageurl() {
		return postimageurl;
	}

	public void setpostimageurl(String imageurl) {
		this.postimageurl= imageurl;
	}
	

	public String getpostmessage() {
		return postmessage;
	}

	public void setpostmessage(String postmessage) {
		this.postmessage= postmessage;
	}

	public String getposttime() {
		return posttime;
	}

	public void setposttime(String posttime) {
		this.posttime = posttime;
	}
	
	
	public int getpostnum() {
		return postnum;
	}

	public void setpostnum(int postnum) {
		this.postnum = postnum;
	}


	/**
	 * The accessor names say replyimage but read and write the replyimg field.
	 */
	public String getreplyimage() {
		return replyimg;
	}

	public void setreplyimage(String replyimage) {
		this.replyimg = replyimage;
	}
	
	
	public String getposttype() {
		return posttype;
	}

	public void setposttype(String posttype) {
		this.posttype = posttype;
	}
}
