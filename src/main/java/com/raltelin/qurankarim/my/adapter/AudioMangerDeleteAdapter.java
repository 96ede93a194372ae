/*
 * Lists surahs for deletion, one checkbox row each, with file presence checked through
 * LocalAudioManager on every bind. Rows without local files hide and disable their checkbox. Rows
 * with files show an enabled checkbox, which is ticked when lstChk holds the surah number as a
 * string. A tap on the row area flips the checkbox and reports onItemCheck or onItemUncheck with
 * the position. The adapter itself never adds to or removes from lstChk, so what a rebind shows
 * depends on how the caller updates that list.
 */
package com.raltelin.qurankarim.my.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.DownloadList;
import com.raltelin.qurankarim.my.lib.LocalAudioManager;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.ArrayList;
import java.util.List;

public class AudioMangerDeleteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private List<DownloadList> list;
    private OnItemClickListener listener;
    /**
     * Holds surah numbers as strings, for example "18", and is shared by reference with the caller
     * that passed it in.
     */
    private ArrayList<String> lstChk;
    private String formatplaceayacount;
    private LocalAudioManager localAudioManager;
    private int color_listview_odd,color_listview_even;

    public interface OnItemClickListener {
        void onItemCheck(int pos);
        void onItemUncheck(int pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public AudioMangerDeleteAdapter(List<DownloadList> list, ArrayList<String> chklist,Activity activity){
        this.activity = activity;
        this.list = list;
        this.lstChk = chklist;

        Preferences preferences = Preferences.getInstance(activity);
        formatplaceayacount = activity.getResources().getString(R.string.placeayacount);
        localAudioManager = new LocalAudioManager(this.activity);

        // alternating row colors per theme
        switch (preferences.getStyleTheme()) {
            case 1:
                color_listview_odd = -460560;
                color_listview_even = -460552;
                break;
            case 15:
                color_listview_odd = -15263977;
                color_listview_even = -15263977;
                break;
            case 16:
                color_listview_odd = -14671840;
                color_listview_even = -15263977;
                break;
            default:
                color_listview_odd = -460552;
                color_listview_even = -460552;
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.audiodeletelist,viewGroup, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        String place = list.get(position).getPlace();
        int ayacount = list.get(position).getAyacount();
        boolean status = localAudioManager.checkStatusFiles(list.get(position).getSura());
        ListViewHolder viewHold = (ListViewHolder)viewHolder;
        viewHold.text1.setText(String.valueOf(this.getSura(position)));
        viewHold.text2.setText(list.get(position).getSuraname());
        viewHold.text3.setText(String.format(formatplaceayacount, place, ayacount));

        // Rows with no local files are shown unticked, disabled and GONE, so the tap handler below
        // ignores them.
        if (!status) {
            //status file dan status delete
            viewHold.text4.setText(R.string.belumdownload);
            viewHold.checkdo.setChecked(false);
            viewHold.checkdo.setEnabled(false);
            viewHold.checkdo.setVisibility(View.GONE);
        } else {
            //status file
            if(lstChk.contains(String.valueOf(this.getSura(position)))){
                viewHold.text4.setText(R.string.status_download);
                viewHold.checkdo.setChecked(true);
                viewHold.checkdo.setEnabled(true);
                viewHold.checkdo.setVisibility(View.VISIBLE);
            } else {
                viewHold.text4.setText(R.string.status_download);
                viewHold.checkdo.setChecked(false);
                viewHold.checkdo.setEnabled(true);
                viewHold.checkdo.setVisibility(View.VISIBLE);
            }
        }

        if(position % 2 == 0) {
            viewHold.lnsurahmenu.setBackgroundColor(color_listview_odd);
        } else {
            viewHold.lnsurahmenu.setBackgroundColor(color_listview_even);
        }

        LinearLayout lndownload = viewHold.lndownload;
        // The click listener is replaced on every bind and reads the holder's position when the
        // tap happens, so a recycled holder reports its current row.
        lndownload.setOnClickListener(view -> {
            int pos = viewHolder.getAbsoluteAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                ListViewHolder vh = (ListViewHolder)viewHolder;
                // A disabled checkbox marks a row with no files, so a tap on it changes nothing
                // and calls no callback.
                if (vh.checkdo.isEnabled()) {
                    // The checkbox is flipped first, and its new state then decides which callback
                    // runs.
                    vh.checkdo.setChecked(!vh.checkdo.isChecked());
                    if(vh.checkdo.isChecked()){
                        listener.onItemCheck(pos);
                    } else {
                        listener.onItemUncheck(pos);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (null == list ? 0 : list.size());
    }

    /**
     * Null or empty input is ignored. Otherwise the caller's list is cleared in place and refilled
     * before all rows are rebound.
     */
    public void swap(List<DownloadList> data) {
        if (null == data || data.size() == 0) {
            return;
        }
        if (list != null && list.size() > 0) {
            list.clear();
        }
        localAudioManager = new LocalAudioManager(this.activity);
        list.addAll(data);
        notifyDataSetChanged();
    }

    private static class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text1 , text2, text3,text4;
        private CheckBox checkdo;
        private LinearLayout lnsurahmenu;
        private LinearLayout lndownload;

        private ListViewHolder(View v) {
            super(v);
            text1 = v.findViewById(R.id.sura_deletelist);
            text2 = v.findViewById(R.id.suraname_deletelist);
            text3 = v.findViewById(R.id.placeayacount_deletelist);
            text4 = v.findViewById(R.id.status_deletelist);
            checkdo = v.findViewById(R.id.checkBox_deletelist);
            lnsurahmenu = v.findViewById(R.id.ln_deletemenulist);
            //events
            lndownload = v.findViewById(R.id.ln_deletelist);
            // Making the checkbox non-clickable leaves the row's click handler as the only way its
            // state changes during a tap.
            checkdo.setClickable(false);
            checkdo.setChecked(false);
        }

    }

    public int getSura(int pos) {
        return list.get(pos).getSura();
    }
}
