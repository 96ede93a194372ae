/*
 * Mutable record of one surah entry, holding its number, suraname, place and ayacount, with
 * getters and setters and no checks on any value.
 */
package com.raltelin.qurankarim.my.dto;

public class DownloadList {
    private int sura, ayacount;
    private String suraname, place;

    /**
     * The two strings sit between the two ints here, unlike the field declaration order, so a call
     * runs (sura, suraname, place, ayacount).
     */
    public DownloadList(int sura, String suraname, String place, int ayacount) {
        this.sura = sura;
        this.suraname = suraname;
        this.place = place;
        this.ayacount = ayacount;
    }

    public int getSura() {
        return sura;
    }

    public void setSura(int sura) {
        this.sura = sura;
    }

    public String getSuraname() {
        return suraname;
    }

    public void setSuraname(String suraname) {
        this.suraname = suraname;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public int getAyacount() {
        return ayacount;
    }

    public void setAyacount(int ayacount) {
        this.ayacount = ayacount;
    }
}
