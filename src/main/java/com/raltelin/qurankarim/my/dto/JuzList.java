package com.raltelin.qurankarim.my.dto;

/**
 * Row data for the juz menu: the surah and aya where the juz starts, and the three labels shown.
 */
public class JuzList {
    private int sura, aya;
    private String juzno, pagename, description;

    public JuzList(int sura, int aya, String juzno, String pagename, String description) {
        this.sura = sura;
        this.aya = aya;
        this.juzno = juzno;
        this.pagename = pagename;
        this.description = description;
    }

    public int getSura() {
        return sura;
    }

    public int getAya() {
        return aya;
    }

    public String getJuzno() {
        return juzno;
    }

    public String getPagename() {
        return pagename;
    }

    public String getDescription() {
        return description;
    }
}
