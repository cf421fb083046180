/*
 * Holds one forum topic; TopicListAdapter reads the fields directly and uses only the image,
 * subject, name, update, reply count, last-reply, sticky, lock and ttype fields. Strings default
 * to "" and numbers to 0, so a topic with nothing set draws as an ordinary striped row without
 * icons. Setters copy the given value in as is, including null.
 */
package com.galronia.Forums;

public class topics {
	 
	String threadname = "";
	String threadimage = "";
	
	String threadsubject = "";
	String threadmessage = "";
	/**
	 * Shown after the "Replies:" label.
	 */
	int threadreplies = 0;
	String threadlastreply = "";
	String threadtime = "";
	/**
	 * This, not threadtime, is the value the list shows as the topic's time.
	 */
	String threadupdate = "";
	String threadtag="";
	/**
	 * A digit 1, 2 or 3 in this string picks the topic's background and overrides the sticky and
	 * locked backgrounds; it is read and written through getthreadtype and setthreadtype.
	 */
	String ttype="";
	/**
	 * Neither postimage nor posttype is read by TopicListAdapter.
	 */
	String postimage="";
	String posttype="";
	/**
	 * Only the value 1 counts as sticky in the adapter, which then shows the sticky icon and
	 * background.
	 */
	int threadsticky = 0;
	/**
	 * Only the value 1 counts as locked in the adapter; the locked background replaces the sticky
	 * one.
	 */
	int threadlock = 0;
	int threadnum = 0;

	public String getthreadname() {
		return threadname;
	}

	public void setthreadname(String threadname) {
		this.threadname = threadname;
	}

	public String getthreadimage() {
		return threadimage;
	}

	public void setthreadimage(String threadimage) {
		this.threadimage= threadimage;
	}
	
	
	public String getthreadtag() {
		return threadtag;
	}

	public void setthreadtag(String tag) {
		this.threadtag= tag;
	}

	public String getthreadsubject() {
		return threadsubject;
	}

	public void setthreadsubject(String threadsubject) {
		this.threadsubject= threadsubject;
	}
	

	public String getthreadmessage() {
		return threadmessage;
	}

	public void setthreadmessage(String threadmessage) {
		this.threadmessage= threadmessage;
	}
	
	
	/**
	 * Named for thread type but backed by the ttype field.
	 */
	public String getthreadtype() {
		return ttype;
	}

	public void setthreadtype(String threadtype) {
		this.ttype= threadtype;
	}
	
	public int getthreadreplies() {
		return threadreplies;
	}

	public void setthreadreplies(int threadreplies) {
		this.threadreplies= threadreplies;
	}

	public String getthreadlastreply() {
		return threadlastreply;
	}

	public void setthreadlastreply(String threadlastreply) {
		this.threadlastreply= threadlastreply;
	}

	public String getthreadtime() {
		return threadtime;
	}

	public void setthreadtime(String threadtime) {
		this.threadtime = threadtime;
	}
	
	public String getthreadupdate() {
		return threadupdate;
	}

	public void setthreadupdate(String threadupdate) {
		this.threadupdate = threadupdate;
	}
	
	
	public int getthreadsticky() {
		return threadsticky;
	}

	public void setthreadsticky(int threadsticky) {
		this.threadsticky = threadsticky;
	}
	
	public int getthreadlock() {
		return threadlock;
	}

	public void setthreadlock(int threadlock) {
		this.threadlock = threadlock;
	}

	public int getthreadnum() {
		return threadnum;
	}

	public void setthreadnum(int threadnum) {
		this.threadnum = threadnum;
	}
	
	
	public String getposttype() {
		return posttype;
	}

	public void setposttype(String ptype) {
		this.posttype = ptype;
	}
	
	public String getpostimage() {
		return postimage;
	}

	public void setpostimage(String pimage) {
		this.postimage = pimage;
	}

}
