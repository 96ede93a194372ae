/*
 * Vertical LinearLayoutManager that replaces pixel-based scrollbar metrics with item-based ones.
 * Every adapter item counts as SMOOTH_VALUE units of range. The offset is the first visible item's
 * index in those units plus the fraction of that item scrolled off the top, and the thumb has a
 * fixed extent. The three compute overrides call one another, so the thumb position depends on
 * item index rather than on the pixel heights of items.
 */
package com.raltelin.qurankarim.my.lib;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLayoutManager extends LinearLayoutManager {
    /**
     * Units of scroll range per item; range, offset and the fixed extent of 35 are all measured in
     * these units.
     */
    private static final int SMOOTH_VALUE = 100;

    /**
     * Creates a vertical LinearLayoutManager
     *
     * @param context Current context, will be used to access resources.
     */
    public CustomLayoutManager(Context context) {
        super(context);
        // Turns off LinearLayoutManager's built-in smooth-scrollbar estimate; the overrides below
        // supply their own item-based values.
        setSmoothScrollbarEnabled(false);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        int itemCount = getChildCount();
        int offset = computeVerticalScrollOffset(state);
        int extent = computeVerticalScrollRange(state);

        // Reports no thumb extent when nothing is laid out, when at the very top (offset 0) or
        // when at the end (offset reaches the range); otherwise the thumb is a fixed 35 units,
        // about a third of one item.
        if (itemCount <= 0 || offset <= 0 || offset >= extent)
            return 0;
        return 35;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // One block per gap between items: 10 items give 9 * 100 = 900, and a list with one item
        // or none gives 0 instead of a negative value.
        return Math.max((getItemCount() - 1) * SMOOTH_VALUE, 0);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        int firstChild = findFirstVisibleItemPosition();
        int childCount = getChildCount();
        if (childCount <= 0) return 0;
        int lastCompletelyVisibleItemPosition = findLastCompletelyVisibleItemPosition();
        // Once the last item is fully visible, the offset jumps to the full range so the thumb
        // reaches the bottom, even where the first-item arithmetic would fall short.
        if (lastCompletelyVisibleItemPosition == getItemCount() - 1)
            return Math.max((getItemCount() - 1) * SMOOTH_VALUE, 0);
        if (firstChild == RecyclerView.NO_POSITION)
            return 0;
        View child = findViewByPosition(firstChild);
        if (child == null)
            return 0;
        int top = getDecoratedTop(child);
        int height = getDecoratedMeasuredHeight(child);
        int amountOfValuesForCurrentItem = 0;
        // Fraction of the first visible item hidden above the top, in SMOOTH_VALUE units: top -50
        // with height 200 gives |-50 * 100 / 200| = 25. A zero height leaves it at 0 instead of
        // dividing by zero.
        if (height > 0)
            amountOfValuesForCurrentItem = Math.abs((top * SMOOTH_VALUE) / height);
        // When the first item is exactly aligned (fraction 0) at a position past 0, the offset is
        // one unit below that item's block, so position 3 gives 299 instead of 300.
        if (amountOfValuesForCurrentItem == 0 && firstChild > 0) {
            return (firstChild * SMOOTH_VALUE) - 1;
        }
        // Example: position 3 scrolled 25 units into the item yields 300 + 25 = 325.
        return (firstChild * SMOOTH_VALUE) + amountOfValuesForCurrentItem;
    }
}
