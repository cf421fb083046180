/*
 * Holds one private message as mutable string fields, each starting empty and changed only through
 * its getter and setter pair.
 */
package com.galronia;

public class PrivateMessages {
	String frompsn= "";
	String fromimage= "";
	String message= "";
	String time= "";
	/**
	 * Kept as a string like the other fields, so any read flag is stored exactly as given, with no
	 * parsing.
	 */
	String read= "";
	String pmid = "";


public String getfrompsn(){
	return frompsn;
}
public void setfrompsn(String infrompsn){
	frompsn = infrompsn;
}
public String getfromimage(){
	return fromimage;
}
public void setfromimage(String infromimage){
	fromimage = infromimage;
}
public String getmessage(){
	return message;
}
public void setmessage(String inmessage){
	message = inmessage;
}
public String gettime(){
	return time;
}
public void settime(String intime){
	time = intime;
}
public String getread(){
	return read;
}
public void setread(String inread){
	read = inread;
}
public String getpmid(){
	return pmid;
}
public void setpmid(String inpmid){
	pmid = inpmid;
}

}
