/*
 * Keeps settings on the Application object, so every activity that reads it sees the same admin
 * flag, registration id and vibrate value. The values live only in these fields, with defaults of
 * 0, an empty string and 1.
 */
package com.galronia;

import android.app.Application;

public class MyApp extends Application {
    private int isadmin = 0;
    private String regid = "";
    private int vibrate = 1;
    public int getIsAdmin() {
        return isadmin;
    }

    public void setIsAdmin(int isadmin) {
        this.isadmin = isadmin;
    }
    public String getregid() {
        return regid;
    }

    public void setregid(String regID) {
        this.regid = regID;
    }
    public int getvibr() {
        return vibrate;
    }

    public void setvibr(int vibra) {
        this.vibrate = vibra;
    }
}
