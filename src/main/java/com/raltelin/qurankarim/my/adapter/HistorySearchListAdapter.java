/*
 * Shows past search terms in a RecyclerView and keeps at most one selected row, drawn in a
 * highlight text colour while other rows keep the colours their layout inflated with. A tap or
 * long press toggles the selection through setSelection, then hands the row's search text to the
 * listener with state 0 or 1. setSelection rebinds every row so the old and new selection are
 * redrawn together. Row backgrounds and the highlight colour depend on the style-theme preference
 * read in the constructor.
 */
package com.raltelin.qurankarim.my.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.HistoryList;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;

public class HistorySearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener listener;
    private List<HistoryList> list;
    /**
     * styleTheme is kept for onBindViewHolder, which picks the selected-row colour from it.
     */
    private int color_listview_odd, color_listview_even,styleTheme;
    private static final int NOT_SELECTED = -1;
    /**
     * Index of the highlighted row, or NOT_SELECTED; it is an index, not an item, so after a swap
     * the highlight lands on whatever row now sits at that index.
     */
    private int selectedPos = NOT_SELECTED;

    public interface OnItemClickListener {
        void onItemClick(View view, int position, String data, int state);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public HistorySearchListAdapter(List<HistoryList> items, Activity mActivity) {
        this.list = items;
        Preferences preferences = Preferences.getInstance(mActivity);
        styleTheme = preferences.getStyleTheme();
        int sizeValue = preferences.getStyleTheme();
        // Both branches give odd and even rows the same background, so the striping in
        // onBindViewHolder shows no difference under either theme.
        if (sizeValue == 15 || sizeValue == 16) {
            color_listview_odd  = 0x80272727;
            color_listview_even = 0x80272727;
        }else{
            color_listview_odd  = 0x0F324F4B;
            color_listview_even = 0x0F324F4B;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.historylist, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListViewHolder listholder = (ListViewHolder) holder;
        listholder.text1.setText(list.get(position).getSearchname());
        // Theme 16 uses one highlight colour and every other theme, 15 included, uses the other.
        if (position == selectedPos) {
            if (styleTheme == 16) {
                listholder.text1.setTextColor(0xFFC5E1A5);
            }else{
                listholder.text1.setTextColor(0xFF004C40);
            }
        } else {
            // Unselected rows go back to the layout's own colours; without this a recycled holder
            // would keep the highlight from the row it showed before.
            listholder.text1.setTextColor(listholder.defaultTextColors);
        }

        if (position % 2 == 0){
            listholder.lnhistory.setBackgroundColor(color_listview_odd);
        }else{
            listholder.lnhistory.setBackgroundColor(color_listview_even);
        }
    }

    @Override
    public int getItemCount() {
        if (list == null) {
            return 0;
        }else{
            return list.size();
        }
    }

    public void swap(final List<HistoryList> data_update) {
        if (data_update == null || data_update.size() == 0){
            return;
        }else {
            if (list != null && list.size() > 0) {
                list.clear();
            }
            list.addAll(data_update);
            notifyDataSetChanged();
        }
    }

    public void setSelection(int pos) {
        // Selecting the current row again clears it: with row 3 selected, setSelection(3) sets
        // NOT_SELECTED, while setSelection(5) moves the highlight to row 5.
        if (selectedPos == pos) {
            selectedPos = NOT_SELECTED;
        } else {
            selectedPos = pos;
        }
        // A full refresh is used because both the old and the new selected rows need redrawing.
        notifyDataSetChanged();
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text1;
        private LinearLayout lnhistory;
        private final ColorStateList defaultTextColors;

        private ListViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(R.id.history_text);
            // Read right after inflation, before any bind sets a colour, so it holds the layout's
            // default ColorStateList.
            defaultTextColors = text1.getTextColors();
            lnhistory = itemView.findViewById(R.id.ln_historylist);

            itemView.setOnClickListener(v -> {
                // With no listener set, taps change nothing, not even the selection.
                if (listener != null) {
                    int newAbsPos;
                    int pos = getAbsoluteAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        // Selection is toggled before the callback, so the listener sees the
                        // adapter already updated; tapping the highlighted row unhighlights it yet
                        // still reports it.
                        setSelection(pos);
                        newAbsPos = pos;
                        listener.onItemClick(itemView, newAbsPos, list.get(newAbsPos).getSearchname(), 0);
                    }
                }
            });
            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    int newAbsPos;
                    int pos = getAbsoluteAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        setSelection(pos);
                        newAbsPos = pos;
                        listener.onItemClick(itemView, newAbsPos, list.get(newAbsPos).getSearchname(), 1);
                    }
                }
                // Consumes the long press so the tap handler does not also toggle the selection.
                return true;
            });
        }
    }

}
