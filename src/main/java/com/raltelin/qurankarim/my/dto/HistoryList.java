/*
 * Wraps one searchname string, set in the constructor and replaceable through its setter, with no
 * checks for null or empty text.
 */
package com.raltelin.qurankarim.my.dto;

public class HistoryList {
    private String searchname;

    public HistoryList(String searchname) {
        this.searchname = searchname;
    }

    public String getSearchname() {
        return searchname;
    }

    public void setSearchname(String searchname) {
        this.searchname = searchname;
    }
}
