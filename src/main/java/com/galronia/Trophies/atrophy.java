/*
 * Holds the details of a single trophy as strings (name, details, icon, stamp, type, hidden flag,
 * rarity and earn rate), each with a paired getter and setter. Every field starts as "", so a
 * getter returns null only after its setter was given null.
 */
package com.galronia.Trophies;

public class atrophy{
    String trophyname="";

    public String gettrophyname() {
        return trophyname;
    }

    public void settrophyname(String tname) {
        trophyname = tname;
    }

    String trophydetails="";

    public String gettrophydetails() {
        return trophydetails;
    }

    public void settrophydetails(String tdetails) {
        trophydetails = tdetails;
    }

    String trophyicon="";

    public String gettrophyicon() {
        return trophyicon;
    }

    public void settrophyicon(String ticon) {
        trophyicon = ticon;
    }

    String trophystamp = "";

    public String gettrophystamp() {
        return trophystamp;
    }

    public void settrophystamp(String tstamp) {
        trophystamp = tstamp;
    }

    String trophytype = "";

    public String gettrophytype() {
        return trophytype;
    }

    public void settrophytype(String ttype) {
        trophytype = ttype;
    }

    String trophyhidden = "";

    /**
     * The hidden flag is stored in trophyhidden, though its accessors are named getishidden and
     * setishidden.
     */
    public String getishidden() {
        return trophyhidden;
    }

    public void setishidden(String hide) {
        trophyhidden = hide;
    }

    String trophyrare="";

    public String getrare() {
        return trophyrare;
    }

    public void setrare(String rare) {
        trophyrare = rare;
    }

    String trophyearnrate="";

    public String getearnrate() {
        return trophyearnrate;
    }

    public void setearnrate(String earnrate) {
        trophyearnrate = earnrate;
    }



}
