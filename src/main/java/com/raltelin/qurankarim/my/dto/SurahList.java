/*
 * Mutable record of one surah row: number, suraname, artisurah, place and ayacount.
 * SurahMenuListAdapter shows all five fields. SurahSearchListAdapter shows all but artisurah and
 * also uses sura to build the SurahActivity launch index.
 */
package com.raltelin.qurankarim.my.dto;

public class SurahList {
    private int sura, ayacount;
    private String suraname, artisurah, place;

    /**
     * Arguments run as the number, then the three strings in the order suraname, artisurah, place,
     * then ayacount.
     */
    public SurahList(int sura, String suraname, String artisurah, String place, int ayacount) {
        this.sura = sura;
        this.suraname = suraname;
        this.artisurah = artisurah;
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

    public String getArtisurah() {
        return artisurah;
    }

    public void setArtisurah(String artisurah) {
        this.artisurah = artisurah;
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
