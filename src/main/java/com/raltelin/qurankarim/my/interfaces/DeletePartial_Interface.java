/*
 * Declares two no-argument callbacks, deleteFilePartial and refreshFile, for implementers to
 * supply.
 */
package com.raltelin.qurankarim.my.interfaces;

public interface DeletePartial_Interface {
    void deleteFilePartial();
    void refreshFile();
}
