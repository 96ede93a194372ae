/*
 * Declares one no-argument callback, refreshAudioMain, for implementers to supply.
 */
package com.raltelin.qurankarim.my.interfaces;

public interface AudioList_Interface {
    void refreshAudioMain();
}
