/*
 * Lists the juz in a RecyclerView, each row showing the juz number, its page name and a
 * description over an alternating background chosen from the style-theme preference. Tapping a
 * row's ln_juzmenulist layout sends the sura and aya stored on that JuzList to the listener, so
 * callers receive a place to open rather than a row index. setSelection and setClearSelected keep
 * a selected index and refresh all rows. swap refills the list given to the constructor.
 */
package com.raltelin.qurankarim.my.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.JuzList;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;

public class JuzMenuListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public, so it can also be assigned directly instead of through setOnItemClickListener.
     */
    public OnItemClickListener listener;
    private List<JuzList> list;
    private int color_listview_odd, color_listview_even;
    private static final int NOT_SELECTED = -1;
    private int selectedPos = NOT_SELECTED;

    public interface OnItemClickListener {
        void onJuzhClick(View view, int sura, int aya);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public JuzMenuListAdapter(List<JuzList> items, Activity mActivity) {
        this.list = items;
        int sizeValue = Preferences.getInstance(mActivity).getStyleTheme();
        // Themes 1, 15 and 16 each have their own pair; theme 15 and the default case use one
        // colour for both odd and even rows, so only themes 1 and 16 give alternate rows different
        // backgrounds.
        switch (sizeValue) {
            case 1:
                color_listview_odd = 0xfff8f8f0;
                color_listview_even = 0xfff8f8f8;
                break;
            case 15:
                color_listview_odd = 0xff171717;
                color_listview_even = 0xff171717;
                break;
            case 16:
                color_listview_odd = 0xff202020;
                color_listview_even = 0xff171717;
                break;
            default:
                color_listview_odd = 0xfff8f8f8;
                color_listview_even = 0xfff8f8f8;
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.juzlist, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListViewHolder listholder = (ListViewHolder) holder;
        // Converted with String.valueOf so setText receives text rather than a number that
        // setText(int) would treat as a resource id.
        listholder.text1.setText(String.valueOf(list.get(position).getJuzno()));
        listholder.text2.setText(list.get(position).getPagename());
        listholder.text3.setText(list.get(position).getDescription());
        // Position 0 gets color_listview_odd, position 1 color_listview_even, and so on; the
        // background is set on every bind so a recycled row takes the colour of its new position.
        if (position % 2 == 0) {
            listholder.lnjuzmenu.setBackgroundColor(color_listview_odd);
        } else {
            listholder.lnjuzmenu.setBackgroundColor(color_listview_even);
        }
    }

    public void swap(final List<JuzList> data_update) {
        // A null or empty update is ignored and the current rows stay.
        if (data_update == null || data_update.size() == 0) {
            return;
        } else {
            // The adapter keeps and refills the list given to the constructor, so the caller's
            // list changes too.
            if (list != null && list.size() > 0) {
                list.clear();
            }
            list.addAll(data_update);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    public int getSura(int pos) {
        return list.get(pos).getSura();
    }

    public void setSelection(int pos) {
        // Selecting the same index again clears it, so repeated calls with one index toggle.
        if (selectedPos == pos) {
            selectedPos = NOT_SELECTED;
        } else {
            selectedPos = pos;
        }
        notifyDataSetChanged();
    }

    public void setClearSelected() {
        // Resets to NOT_SELECTED whatever the current index, unlike setSelection, which toggles.
        selectedPos = NOT_SELECTED;
        notifyDataSetChanged();
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text1, text2, text3;
        LinearLayout lnjuzmenu;

        private ListViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(R.id.juz_juzlist);
            text2 = itemView.findViewById(R.id.juzname_juzlist);
            text3 = itemView.findViewById(R.id.description_juzlist);
            lnjuzmenu = itemView.findViewById(R.id.ln_juzmenulist);
            // Only the ln_juzmenulist layout is given a click handler here, not itemView itself;
            // the callback still passes itemView.
            lnjuzmenu.setOnClickListener(v -> {
                int newAbsPos;
                int pos = getAbsoluteAdapterPosition();
                if (listener != null) {
                    // A row being removed or not yet laid out yields NO_POSITION, and the tap is
                    // ignored.
                    if (pos != RecyclerView.NO_POSITION) {
                        newAbsPos = pos;
                        listener.onJuzhClick(itemView, list.get(newAbsPos).getSura(), list.get(newAbsPos).getAya());
                    }
                }
            });

        }
    }


}
