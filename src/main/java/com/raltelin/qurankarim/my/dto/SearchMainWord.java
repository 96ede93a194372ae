/*
 * Pairs a sura number with a count. SearchListMainAdapter shows one row per instance, using sura
 * for the title and count for the second line.
 */
package com.raltelin.qurankarim.my.dto;

public class SearchMainWord {
    private int sura,count;

    public SearchMainWord(int sura, int count) {
        this.sura = sura;
        this.count = count;
    }

    public int getSura() {
        return sura;
    }

    public void setSura(int sura) {
        this.sura = sura;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
