/*
 * Declares one callback, backbtnBookmarkFolder, that returns a boolean to its caller.
 */
package com.raltelin.qurankarim.my.interfaces;

public interface Tab3FragmentInterface {
    boolean backbtnBookmarkFolder();
}
