/*
 * Mutable holder for one bookmark. It stores a sura and aya pair, the tglubah and description
 * strings, a bfilename string and an int type, all set by the constructor and exposed through
 * plain getters and setters.
 */
package com.raltelin.qurankarim.my.dto;

public class Bookmark {
    private int sura, aya, type;
    private String tglubah, description, bfilename;

    /**
     * The three strings come between aya and type, so a call runs (sura, aya, tglubah,
     * description, bfilename, type). No value is checked, and null strings are stored as given.
     */
    public Bookmark(int sura, int aya, String tglubah, String description, String bfilename, int type) {
        this.sura = sura;
        this.aya = aya;
        this.tglubah = tglubah;
        this.description = description;
        this.bfilename = bfilename;
        this.type = type;
    }

    public int getSura() {
        return sura;
    }

    public void setSura(int sura) {
        this.sura = sura;
    }

    public int getAya() {
        return aya;
    }

    public void setAya(int aya) {
        this.aya = aya;
    }

    public String getTglubah() {
        return tglubah;
    }

    public void setTglubah(String tglubah) {
        this.tglubah = tglubah;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBfilename() {
        return bfilename;
    }

    public void setBfilename(String bfilename) {
        this.bfilename = bfilename;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
