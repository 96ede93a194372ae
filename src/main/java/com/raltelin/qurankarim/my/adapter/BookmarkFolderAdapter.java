/*
 * Shows bookmark folders in a RecyclerView, one row per FolderBookmark with the folder name and a
 * formatted item count, and reports taps to one registered listener. The constructor fixes the row
 * text colours once from the style-theme preference, and onBindViewHolder alternates them by
 * position. Each ListViewHolder sets its own click and long-click handlers. These read the row's
 * current adapter position and the folder name through getFoldername before calling the listener.
 * swap refills the list object the adapter was built with, so the caller's list is changed in
 * place.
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
import com.raltelin.qurankarim.my.dto.FolderBookmark;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;

public class BookmarkFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener listener;
    private List<FolderBookmark> list;
    /**
     * Text colours for alternate rows; set only in the constructor, so a theme change needs a new
     * adapter.
     */
    private int color_listview_odd, color_listview_even;
    /**
     * Format pattern from R.string.directoryitems; onBindViewHolder fills it with the row's item
     * count.
     */
    private String formatdirectotoryitems;
    public interface OnItemClickListener {
        /**
         * state is 0 for a tap and 1 for a long press.
         */
        void onItemClick(View view, int position, String foldername, int state);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public BookmarkFolderAdapter(Activity mActivity,List<FolderBookmark> items) {
        this.list = items;
        formatdirectotoryitems = mActivity.getResources().getString(R.string.directoryitems);

        int styleTheme = Preferences.getInstance(mActivity).getStyleTheme();
        // Themes 15 and 16 share one colour pair and every other theme value gets the other pair.
        if (styleTheme == 15 || styleTheme == 16) {
            color_listview_odd  = 0xDEF8F8F1;
            color_listview_even = 0xC7F8F8F1;
        }else{
            color_listview_odd  = 0xFF004C40;
            color_listview_even = 0xFF212121;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmarkfolderlist, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListViewHolder listholder = (ListViewHolder) holder;
        listholder.text1.setText(String.valueOf(list.get(position).getFoldername()));
        listholder.text2.setText(String.format(formatdirectotoryitems,list.get(position).getItemfiles()));

        // Rows alternate by zero-based position: position 0 takes color_listview_odd, position 1
        // color_listview_even, position 2 odd again. Both text views get the same colour, and it
        // is set on every bind because a recycled holder keeps the last colour it was given.
        if (position % 2 == 0){
            listholder.text1.setTextColor(color_listview_odd);
            listholder.text2.setTextColor(color_listview_odd);
        }else{
            listholder.text1.setTextColor(color_listview_even);
            listholder.text2.setTextColor(color_listview_even);
        }
    }

    public String getFoldername(int pos) {
        return list.get(pos).getFoldername();
    }

    public int getitemfiles(int pos) {
        return list.get(pos).getItemfiles();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        if (list == null) {
            return 0;
        }else{
            return list.size();
        }
    }


    /**
     * A null update returns early and leaves the current rows on screen; an empty one empties the
     * list.
     */
    public void swap(final List<FolderBookmark> data_update) {
        if (data_update == null){
            return;
        }else {
            // The adapter keeps the constructor's list object rather than taking data_update, so
            // the caller's list is the one cleared and refilled.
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
            text1 = itemView.findViewById(R.id.dirname_bookmarkfolder);
            text2 = itemView.findViewById(R.id.dircount_bookmarkfolder);
            // The handlers are set once per holder and resolve the position at click time, because
            // a recycled holder shows different rows over its life.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    int newAbsPos;
                    int pos = getAbsoluteAdapterPosition();
                    // NO_POSITION comes back while the row is being removed or before it is laid
                    // out; the tap is then dropped.
                    if (pos != RecyclerView.NO_POSITION) {
                        newAbsPos = pos;
                        listener.onItemClick(itemView, newAbsPos, getFoldername(newAbsPos), 0);
                    }
                }
            });

            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    int newAbsPos;
                    int pos = getAbsoluteAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        newAbsPos = pos;
                        listener.onItemClick(itemView, newAbsPos, getFoldername(newAbsPos), 1);
                    }
                }
                // Returning true consumes the long press so the ordinary click listener does not
                // also fire.
                return true;
            });
        }
    }
}
