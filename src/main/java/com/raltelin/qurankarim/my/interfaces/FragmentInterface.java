/*
 * Declares four int-argument callbacks: a scroll position, a sura with start and end positions, a
 * repeat range and a download result.
 */
package com.raltelin.qurankarim.my.interfaces;

public interface FragmentInterface {
    void setScrolltoPosition(int position);
    void listOnSelected(int surat, int startPosition, int endPosition);
    void setRepeatSelection(int start, int end);
    void resultAfterDownload(int param);
}
