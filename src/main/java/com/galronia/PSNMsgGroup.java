/*
 * Holds one message of a conversation as display strings: sender id, relative received time,
 * subject, body and fromps3. Every field starts as an empty string, so a getter returns "" rather
 * than null until its setter is called.
 */
package com.galronia;

public class PSNMsgGroup {
    String sender = "";
    String receivedDate = "";
    String msgsubject = "";
    String msgbody = "";
    String fromps3 = "";

    public void setSender(String sender){
        this.sender = sender;
    }

    public String getSender(){
        return sender;
    }

    public void setMsgsubject(String msgsubject){
        this.msgsubject = msgsubject;
    }

    public String getMsgsubject(){
        return msgsubject;
    }

    public void setReceivedDate(String receivedDate){
        this.receivedDate = receivedDate;
    }

    public String getReceivedDate(){
        return receivedDate;
    }

    public void setFromps3(String fromps3){
        this.fromps3 = fromps3;
    }

    public String getFromps3(){
        return fromps3;
    }

    public void setMsgbody(String msgbody){
        this.msgbody = msgbody;
    }

    public String getMsgbody(){
        return msgbody;
    }

}
