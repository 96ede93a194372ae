/*
 * Read-only pair of a foldername and an itemfiles count. Both are set only in the constructor,
 * since no setters exist.
 */
package com.raltelin.qurankarim.my.dto;

public class FolderBookmark {
    private String foldername;
    private int itemfiles;

    public FolderBookmark(String foldername, int itemfiles) {
        this.foldername=foldername;
        this.itemfiles=itemfiles;
    }

    public String getFoldername() {
        return foldername;
    }

    public int getItemfiles() {
        return itemfiles;
    }
}
