package com.raltelin.qurankarim.my.dto;

/**
 * One row of the reader. Row 0 is the surah header: aya holds the basmallah flag and text1 to
 * text3 hold place, name and aya count. Verse rows hold the Arabic text, Latin, translation and
 * tajwid tokens in text1 to text4, and pageno is 0 where the row has no page label.
 */
public class Surah {
    private int sura, aya, pageno;
    private String text1, text2, text3, text4;

    public Surah(int sura, int aya, String text1, String text2, String text3, String text4, int pageno) {
        this.sura = sura;
        this.aya = aya;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.pageno = pageno;
    }

    public int getSura() {
        return sura;
    }

    public int getAya() {
        return aya;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public String getText3() {
        return text3;
    }

    public String getText4() {
        return text4;
    }

    public int getPageno() {
        return pageno;
    }
}
