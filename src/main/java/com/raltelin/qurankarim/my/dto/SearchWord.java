/*
 * Mutable record of one word match that adds an int type to the sura, aya, count, endword and
 * textword fields, each with a getter and setter.
 */
package com.raltelin.qurankarim.my.dto;

public class SearchWord {
    private int type,sura,aya,endword,count;
    private String textword;

    /**
     * type leads, and count comes before endword, the reverse of the declaration order. So (0, 1,
     * 2, 5, 9, s) gives type 0, sura 1, aya 2, count 5 and endword 9.
     */
    public SearchWord(int type, int sura, int aya, int count, int endword, String textword) {
        this.type = type;
        this.sura = sura;
        this.aya = aya;
        this.count = count;
        this.endword = endword;
        this.textword = textword;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getEndword() {
        return endword;
    }

    public void setEndword(int endword) {
        this.endword = endword;
    }

    public String getTextword() {
        return textword;
    }

    public void setTextword(String textword) {
        this.textword = textword;
    }
}
