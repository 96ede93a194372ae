/*
 * Declares two no-argument callbacks, downloadPartial and refreshDownloadList, for implementers to
 * supply.
 */
package com.raltelin.qurankarim.my.interfaces;

public interface DownloadPartial_Interface {
    void downloadPartial();
    void refreshDownloadList();
}
