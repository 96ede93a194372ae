/*
 * Mutable record of one word match, holding a sura and aya, a count, an endword and the matched
 * textword string, each with a getter and setter.
 */
package com.raltelin.qurankarim.my.dto;

public class SearchChildWord {
    private int sura,aya,endword,count;
    private String textword;

    /**
     * count comes before endword here, the reverse of the declaration order. So (1, 2, 5, 9, s)
     * gives sura 1, aya 2, count 5 and endword 9.
     */
    public SearchChildWord(int sura, int aya, int count, int endword, String textword) {
        this.sura = sura;
        this.aya = aya;
        this.count = count;
        this.endword = endword;
        this.textword = textword;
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
