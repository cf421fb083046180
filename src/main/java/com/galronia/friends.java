/*
 * Holds one friend's profile as mutable fields, each with a getter and setter. All values are
 * strings, including level, progress, trophy counts and time difference. The numeric ones start as
 * "0" and the rest start empty, so any caller that does arithmetic must parse them.
 */
package com.galronia;

public class friends {
	String psnname = "";
	String psnimage = "";
	/**
	 * Progress and level default to the string "0" rather than empty, so a display made before any
	 * set shows zero.
	 */
	String psnprogress = "0";
	String psnlevel = "0";
	String psnplatinum = "0";
	String psngold = "0";
	String psnsilver = "0";
	String psnbronze = "0";
	/**
	 * Online status, current game, game status and comment default to empty strings, not null.
	 */
	String psnonline = "";
	String psncurrentgame = "";
	String psngamestatus = "";
	String psncomment = "";
	/**
	 * Defaults to "0" like the trophy counts and is stored as text.
	 */
	String psntimediff = "0";
	String platform = "";
	
public String getPSNname(){
	return psnname;
}
public void setPSNname(String psnname){
	this.psnname = psnname;
}
public String getPSNimage(){
	return psnimage;
}
public void setPSNimage(String psnimage){
	this.psnimage = psnimage;
}
public String getPSNlevel(){
	return psnlevel;
}
public void setPSNlevel(String psnlevel){
	this.psnlevel = psnlevel;
}
public String getPSNprogress(){
	return psnprogress;
}
public void setPSNprogress(String psnprogress){
	this.psnprogress = psnprogress;
}
public String getPSNplatinum(){
	return psnplatinum;
}
public void setPSNplatinum(String psnplatinum){
	this.psnplatinum = psnplatinum;
}
public String getPSNgold(){
	return psngold;
}
public void setPSNgold(String psngold){
	this.psngold = psngold;
}
public String getPSNsilver(){
	return psnsilver;
}
public void setPSNsilver(String psnsilver){
	this.psnsilver = psnsilver;
}
public String getPSNbronze(){
	return psnbronze;
}
public void setPSNbronze(String psnbronze){
	this.psnbronze = psnbronze;
}
public String getPSNonline(){
	return psnonline;
}
public void setPSNonline(String psnonline){
	this.psnonline = psnonline;
}
public String getPSNcurrentgame(){
	return psncurrentgame;
}
public void setPSNcurrentgame(String psncurrentgame){
	this.psncurrentgame = psncurrentgame;
}
public String getPSNgamestatus(){
	return psngamestatus;
}
public void setPSNgamestatus(String psngamestatus){
	this.psngamestatus = psngamestatus;
}
public String getPSNcomment(){
	return psncomment;
}
public void setPSNcomment(String psncomment){
	this.psncomment = psncomment;
}
public String getPSNtimediff(){
	return psntimediff;
}
public void setPSNtimediff(String psntimediff){
	this.psntimediff = psntimediff;
}
public String getPlatform(){
	return platform;
}
public void setPlatform(String plat){
	platform = plat;
}
}
