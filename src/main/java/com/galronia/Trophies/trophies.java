/*
 * Holds one game's summary from a user's trophy list, as filled in by UserPageActivity from each
 * JSON list entry and sorted there by getPSNgamename. Counts and progress stay strings, defaulting
 * to "0", so values are shown as received without number parsing. Name, image and id default to
 * "".
 */
package com.galronia.Trophies;

import java.util.ArrayList;

public class trophies{
    String psngamename="";

    public String getPSNgamename() {
        return psngamename;
    }

    public void setPSNgamename(String psngamename) {
        this.psngamename = psngamename;
    }

    /**
     * UserPageActivity stores a full URL here after prefixing "http:" to the received address.
     */
    String psngameimage="";

    public String getPSNgameimage() {
        return psngameimage;
    }

    public void setPSNgameimage(String psngameimage) {
        this.psngameimage = psngameimage;
    }

    String psngameprogress="0";

    public String getPSNgameprogress() {
        return psngameprogress;
    }

    public void setPSNgameprogress(String psngameprogress) {
        this.psngameprogress = psngameprogress;
    }

    String psngameplatinum="0";

    public String getPSNgameplatinum() {
        return psngameplatinum;
    }

    public void setPSNgameplatinum(String psngameplatinum) {
        this.psngameplatinum = psngameplatinum;
    }

    String psngamegold="0";

    public String getPSNgamegold() {
        return psngamegold;
    }

    public void setPSNgamegold(String psngamegold) {
        this.psngamegold = psngamegold;
    }

    String psngamesilver="0";

    public String getPSNgamesilver() {
        return psngamesilver;
    }

    public void setPSNgamesilver(String psngamesilver) {
        this.psngamesilver = psngamesilver;
    }

    String psngamebronze="0";

    public String getPSNgamebronze() {
        return psngamebronze;
    }

    public void setPSNgamebronze(String psngamebronze) {
        this.psngamebronze = psngamebronze;
    }

    String psngameid= "";

    public String getPSNgameid() {
        return psngameid;
    }

    public void setPSNgameid(String psngameids) {
        psngameid = psngameids;
    }

    /**
     * Per-trophy details as atrophy objects; with no initializer it is null until assigned.
     */
    ArrayList<atrophy> invtrophies;
}
