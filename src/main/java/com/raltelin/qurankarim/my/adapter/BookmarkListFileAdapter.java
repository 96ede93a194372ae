/*
 * Lists bookmarks in a RecyclerView, each row showing the bookmark description and, when present,
 * its update value formatted through R.string.bookmark_updatelist. Colours come from the
 * style-theme preference at construction, and row types come from each Bookmark's getType, though
 * every type inflates the same layout. Taps and long presses reach the listener only for rows
 * whose sura is above zero. A tap sends an empty filename with state 0; a long press sends the
 * bookmark's file name with state 1. The listener can then call getSura and getAya with the
 * position it receives.
 */
package com.raltelin.qurankarim.my.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.Bookmark;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;

public class BookmarkListFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener listener;
    private List<Bookmark> list;
    /**
     * text1 uses the ...1 colours and text2 the ...2 colours; the odd and even pairs are set
     * equal, so every row looks the same.
     */
    private int color_listview_odd1, color_listview_odd2, color_listview_even1, color_listview_even2;

    private String  formatbookmarkupdatelist;
    public interface OnItemClickListener {
        void onItemClick(View view, int position, String filename, int state);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public BookmarkListFileAdapter(Activity mActivity,List<Bookmark> items) {
        this.list = items;
        formatbookmarkupdatelist = mActivity.getResources().getString(R.string.bookmark_updatelist);

        int styleTheme = Preferences.getInstance(mActivity).getStyleTheme();
        // Themes 15 and 16 take the first pair of colours, all other values the second.
        if (styleTheme == 15 || styleTheme == 16) {
            color_listview_odd1  = 0xFFC4C4C4;
            color_listview_odd2  = 0xFF706F5D;
            color_listview_even1 = color_listview_odd1;
            color_listview_even2 = color_listview_odd2;
        }else{
            color_listview_odd1  = 0xFF282828;
            color_listview_odd2  = 0xFFACAB8A;
            color_listview_even1 = color_listview_odd1;
            color_listview_even2 = color_listview_odd2;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmarklist, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListViewHolder listholder = (ListViewHolder) holder;
        listholder.text1.setText(String.valueOf(list.get(position).getDescription()));
        // A null update value leaves text2 blank; clearing it explicitly matters because a
        // recycled holder would otherwise keep the previous bookmark's text.
        if (list.get(position).getTglubah() != null) {
            listholder.text2.setText(String.format(formatbookmarkupdatelist, list.get(position).getTglubah()));
        }else{
            listholder.text2.setText("");
        }

        // Position 0 takes the ...odd colours, position 1 the ...even ones, though here both pairs
        // are identical.
        if (position % 2 == 0){
            listholder.text1.setTextColor(color_listview_odd1);
            listholder.text2.setTextColor(color_listview_odd2);
        }else{
            listholder.text1.setTextColor(color_listview_even1);
            listholder.text2.setTextColor(color_listview_even2);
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

    public int getSura(int pos) {
        return list.get(pos).getSura();
    }

    public int getAya(int pos) {
        return list.get(pos).getAya();
    }

    private String getFilename(int pos) {
        return list.get(pos).getBfilename();
    }

    public void swap(final List<Bookmark> data_update) {
        // Unlike the folder adapter, an empty update is ignored as well as a null one, so the
        // current rows stay until a non-empty list arrives.
        if (data_update == null || data_update.size() == 0){
            return;
        }else {
            // The constructor's list is cleared and refilled in place, so the caller's list object
            // changes too.
            if (list != null && list.size() > 0) {
                list.clear();
            }
            list.addAll(data_update);
            notifyDataSetChanged();
        }
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text1, text2;

        private ListViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(R.id.description_bookmarklist);
            text2 = itemView.findViewById(R.id.update_bookmarklist);

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    int pos = getAbsoluteAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        // Rows whose sura is zero or negative do not respond; a bookmark with sura
                        // 0 is shown but tapping it reports nothing.
                        if (getSura(pos) > 0){
                            listener.onItemClick(itemView, pos, "", 0);
                        }
                    }
                }
            });
            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    int pos = getAbsoluteAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        if (getSura(pos) > 0){
                            // Only the long press hands over the file name, read through the
                            // private getFilename.
                            listener.onItemClick(itemView, pos, getFilename(pos), 1);
                        }
                    }
                }
                // Returned true even when nothing was reported, so the long press is always
                // consumed.
                return true;
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type only separates RecyclerView's recycling pools, because
        // onCreateViewHolder ignores viewType and inflates R.layout.bookmarklist for every type.
        return list.get(position).getType();
    }
}
