/*
 * Mutable record of a reading position as a sura and aya pair, plus the tglubah and description
 * strings. The constructor sets all four, and each has a getter and setter.
 */
package com.raltelin.qurankarim.my.dto;

public class LastRead {
    private int sura,aya;
    private String tglubah,description;

    /**
     * Values are stored as given, with no range checks on sura or aya and no null checks on the
     * strings.
     */
    public LastRead(int sura, int aya, String tglubah, String description) {
        this.sura = sura;
        this.aya = aya;
        this.tglubah = tglubah;
        this.description = description;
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
}
