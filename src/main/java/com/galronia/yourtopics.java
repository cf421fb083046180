/*
 * Holds one forum topic row with getter and setter pairs. The same type also carries section
 * header rows, which YourListAdapter tells apart by a threadname such as HeaderClan. Strings start
 * empty and numbers start at zero.
 */
package com.galronia;

public class yourtopics {

	String threadname = "";
	String threadimage = "";
	String threadsubject = "";
	String threadmessage = "";
	/**
	 * The reply count is an int; the adapter joins it onto "Replies:" through string
	 * concatenation.
	 */
	int threadreplies = 0;
	String threadlastreply = "";
	/**
	 * threadtime and threadupdate are separate times, and the adapter's topic row shows
	 * threadupdate.
	 */
	String threadtime = "";
	String threadupdate = "";
	/**
	 * Separate from threadimage, which is the field the adapter loads into the row image.
	 */
	String threadimgurl = "";
	String threadtype = "";
	String forum = "";
	/**
	 * A boxed Integer, unlike the other counters, so a setter can store null and getforumorder
	 * will return it; unboxing that null would throw.
	 */
	Integer forumorder = 0;
	/**
	 * Only the value 1 makes the adapter show the sticky or lock icon; any other value leaves the
	 * icon as the layout has it.
	 */
	int threadsticky = 0;
	int threadlock = 0;
	
	int threadnum = 0;
	
	public String getthreadname(){
		return threadname;
	}
	public void setthreadname(String threadname){
		this.threadname = threadname;
	}
	public String getthreadimage(){
		return threadimage;
	}
	public void setthreadimage(String threadimage){
		this.threadimage = threadimage;
	}
	public String getthreadsubject(){
		return threadsubject;
	}
	public void setthreadsubject(String threadsubject){
		this.threadsubject = threadsubject;
	}
	public String getthreadmessage(){
		return threadmessage;
	}
	public void setthreadmessage(String threadmessage){
		this.threadmessage = threadmessage;
	}
	public int getthreadreplies(){
		return threadreplies;
	}
	public void setthreadreplies(int threadreplies){
		this.threadreplies = threadreplies;
	}
	public String getthreadlastreply(){
		return threadlastreply;
	}
	public void setthreadlastreply(String threadlastreply){
		this.threadlastreply = threadlastreply;
	}
	public String getthreadtime(){
		return threadtime;
	}
	public void setthreadtime(String threadtime){
		this.threadtime = threadtime;
	}
	public String getforum(){
		return forum;
	}
	public void setforum(String theforum){
		this.forum = theforum;
	}
	public Integer getforumorder(){
		return forumorder;
	}
	public void setforumorder(Integer theforumorder){
		this.forumorder = theforumorder;
	}
	
	public String getthreadtype(){
		return threadtype;
	}
	public void setthreadtype(String threadtype){
		this.threadtype = threadtype;
	}
	public String getthreadimgurl(){
		return threadimgurl;
	}
	public void setthreadimgurl(String timgurl){
		this.threadimgurl = timgurl;
	}
	public String getthreadupdate(){
		return threadupdate;
	}
	public void setthreadupdate(String threadupdate){
		this.threadupdate = threadupdate;
	}
	public int getthreadsticky(){
		return threadsticky;
	}
	public void setthreadsticky(int threadsticky){
		this.threadsticky = threadsticky;
	}
	public int getthreadlock(){
		return threadlock;
	}
	public void setthreadlock(int threadlock){
		this.threadlock = threadlock;
	}
	public int getthreadnum(){
		return threadnum;
	}
	public void setthreadnum(int threadnum){
		this.threadnum = threadnum;
	}
	
}
