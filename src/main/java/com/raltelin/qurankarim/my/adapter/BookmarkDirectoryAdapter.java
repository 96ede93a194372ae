/*
 * Shows bookmark folders as rows with the folder name and an item-count line made from a format
 * string. A tap on a row passes that folder's name to the registered OnItemClickListener, looked
 * up from the backing list by the holder's position at tap time.
 */
package com.raltelin.qurankarim.my.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.FolderBookmark;

import java.util.List;

public class BookmarkDirectoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<FolderBookmark> list;
    public OnItemClickListener listener;
    private String formatdirectotoryitems;

    public interface OnItemClickListener {
        void onItemClick(View view, String filename);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public BookmarkDirectoryAdapter(Activity activity, List<FolderBookmark> list){
        this.list = list;
        // The count format is read once here and then filled with each folder's getItemfiles value
        // in onBindViewHolder.
        formatdirectotoryitems = activity.getResources().getString(R.string.directoryitems);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bookmarkdirectory,viewGroup, false);
         return new BookmarkDirectoryAdapter.ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ListViewHolder viewHold = (ListViewHolder)viewHolder;
        viewHold.text1.setText(String.valueOf(list.get(position).getFoldername()));
        viewHold.text2.setText(String.format(formatdirectotoryitems,list.get(position).getItemfiles()));
    }

    @Override
    public int getItemCount() {
        return (null == list ? 0 : list.size());
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text1,text2;

        private ListViewHolder(View v) {
            super(v);
            text1 = v.findViewById(R.id.dirname_bookmark);
            text2 = v.findViewById(R.id.dircount_bookmark);
            //events
            View.OnClickListener listenerItemclick = view -> {
                // The click listener is made once per holder. Taps are ignored when no listener is
                // set or the holder is no longer bound to a position.
                if (listener != null) {
                    int pos = getAbsoluteAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        // The folder name is read from the list at the current position, so a
                        // recycled holder reports the folder it now shows.
                        listener.onItemClick(v, list.get(pos).getFoldername());
                    }
                }
            };
            v.setOnClickListener(listenerItemclick);
        }

    }

}
