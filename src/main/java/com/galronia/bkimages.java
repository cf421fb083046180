/*
 * Pairs a full image path with its thumbnail path, both empty until set through their setters.
 */
package com.galronia;

public class bkimages {

	String imagepath = "";
	String imagetbnail = "";
	
	public String getimagepath(){
		return imagepath;
	}
	public void setimagepath(String imagePath){
		imagepath = imagePath;
	}
	public String getimagetbnail(){
		return imagetbnail;
	}
	public void setimagetbnail(String imageTbnail){
		imagetbnail = imageTbnail;
	}
	
}
