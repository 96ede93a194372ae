/*
 * Lists surahs for download, one checkbox row each, with file presence checked through
 * LocalAudioManager on every bind. Surahs whose files already exist show the downloaded status and
 * a hidden, disabled checkbox. Missing surahs show an enabled checkbox, which is ticked when
 * lstChk holds the surah number as a string. A tap on the row area flips the checkbox and reports
 * onItemCheck or onItemUncheck with the position. The caller owns lstChk, because the adapter only
 * reads it.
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

public class AudioMangerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DownloadList> list;
    private OnItemClickListener listener;
    private String formatplaceayacount;
    private Activity activity;
    /**
     * Holds surah numbers as strings, for example "2", shared by reference with the caller that
     * passed it in.
     */
    private ArrayList<String> lstChk;
    private LocalAudioManager localAudioManager;
    private int color_listview_odd,color_listview_even;

    //interface
    public interface OnItemClickListener {
        void onItemCheck(int pos);
        void onItemUncheck(int pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public AudioMangerListAdapter(List<DownloadList> list, ArrayList<String> chklist,Activity activity){
        this.list = list;
        this.activity = activity;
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
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.audiodownloadlist,viewGroup, false);
        return new AudioMangerListAdapter.ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        String place = list.get(position).getPlace();
        int ayacount = list.get(position).getAyacount();
        boolean status = localAudioManager.checkStatusFiles(list.get(position).getSura());
        ListViewHolder viewHold = (ListViewHolder)viewHolder;
        viewHold.text1.setText(String.valueOf(this.getSura(position)));
        viewHold.text2.setText(list.get(position).getSuraname());
        viewHold.text4.setText(String.format(formatplaceayacount, place, ayacount));

        // This branch is the reverse of the delete list: present files lock the row, and missing
        // files make it selectable.
        if (status) {
            //status file
            viewHold.text3.setText(R.string.status_download);
            // The box is set ticked but hidden and disabled, so the tap handler below skips this
            // row.
            viewHold.checkdo.setChecked(true);
            viewHold.checkdo.setEnabled(false);
            viewHold.checkdo.setVisibility(View.GONE);
        } else {
            //belum download
            if(lstChk.contains(String.valueOf(this.getSura(position)))){
                viewHold.text3.setText(R.string.belumdownload);
                viewHold.checkdo.setChecked(true);
                viewHold.checkdo.setEnabled(true);
                viewHold.checkdo.setVisibility(View.VISIBLE);
            } else {
                viewHold.text3.setText(R.string.belumdownload);
                viewHold.checkdo.setChecked(false);
                viewHold.checkdo.setEnabled(true);
                viewHold.checkdo.setVisibility(View.VISIBLE);
            }
        }

        //warna
        if(position % 2 == 0) {
            viewHold.lnsurahmenu.setBackgroundColor(color_listview_odd);
        } else {
            viewHold.lnsurahmenu.setBackgroundColor(color_listview_even);
        }

        LinearLayout lndownload = viewHold.lndownload;
        // The listener is replaced on every bind and reads the position at tap time. Only enabled
        // checkboxes, meaning surahs without local files, are toggled and reported.
        lndownload.setOnClickListener(view -> {
            int pos = viewHolder.getAbsoluteAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                ListViewHolder vh = (ListViewHolder)viewHolder;
                if (vh.checkdo.isEnabled()) {
                    // The checkbox is flipped first, and its new state then picks onItemCheck or
                    // onItemUncheck.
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
     * Null or empty input leaves the rows unchanged. Otherwise the caller's list is cleared in
     * place, refilled and fully rebound.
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
        private TextView text1,text2,text3,text4;
        private CheckBox checkdo;
        private LinearLayout lnsurahmenu;
        private LinearLayout lndownload;

        private ListViewHolder(View v) {
            super(v);
            text1 = v.findViewById(R.id.sura_downloadlist);
            text2 = v.findViewById(R.id.suraname_downloadlist);
            text3 = v.findViewById(R.id.status_downloadlist);
            text4 = v.findViewById(R.id.placeayacount_downloadlist);
            checkdo = v.findViewById(R.id.checkBox_downloadlist);
            lnsurahmenu = v.findViewById(R.id.ln_downloadmenulist);
            //events
            lndownload = v.findViewById(R.id.ln_download_downloadlist);
            // With the checkbox non-clickable, its state only changes through the row's click
            // handler.
            checkdo.setClickable(false);
            checkdo.setChecked(false);
        }

    }

    public int getSura(int pos) {
        return list.get(pos).getSura();
    }

}
