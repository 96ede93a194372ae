/*
 * Shows surah search results from SurahList records, one row each with the number, name and a
 * place and aya-count line, on a background chosen once from the stored style theme. Unlike the
 * other lists, it handles clicks itself. Tapping a row starts SurahActivity with the tapped surah
 * passed as a zero-based index under the "postab_sura" key, then finishes the hosting Activity.
 * The Activity given to the constructor is kept for that launch and for reading resources.
 */
package com.raltelin.qurankarim.my.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.SurahActivity;
import com.raltelin.qurankarim.my.dto.SurahList;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;

public class SurahSearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<SurahList> list;
    /**
     * Kept for the life of the adapter so a row click can start SurahActivity and then finish this
     * same Activity.
     */
    private Activity activity;
    private int color_listview_odd, color_listview_even;
    private String formatplaceayacount;

    public SurahSearchListAdapter(Activity activity, List<SurahList> list) {
        this.activity = activity;
        this.list=list;
        Preferences mPreferences = Preferences.getInstance(activity);
        this.formatplaceayacount = activity.getResources().getString(R.string.placeayacount);
        // Style themes 15 and 16 use the dark row color
        switch (mPreferences.getStyleTheme()) {
            case 15:
            case 16:
                color_listview_odd = -2144917721;
                color_listview_even = -2144917721;
                break;
            // Every theme id other than 15 and 16 uses this second value.
            default:
                color_listview_odd = 254955339;
                color_listview_even = 254955339;
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchsurahlist, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListViewHolder listViewHolder = (ListViewHolder) holder;
        final String mplace = list.get(position).getPlace();
        final int mayacount = list.get(position).getAyacount();
        listViewHolder.text1.setText(String.valueOf(getSura(position)));
        listViewHolder.text2.setText(list.get(position).getSuraname());
        listViewHolder.text3.setText(String.format(formatplaceayacount,mplace,mayacount));
        // Each theme branch sets both colors to the same value, so this parity check gives every
        // row the same background.
        if (position % 2 == 0)
            listViewHolder.lnsurahmenu.setBackgroundColor(color_listview_odd);
        else
            listViewHolder.lnsurahmenu.setBackgroundColor(color_listview_even);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
    public int getSura(int position) {
        return list.get(position).getSura();
    }
    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text1, text2,text3;
        private LinearLayout lnsurahmenu;

        private ListViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(R.id.sura_searchsurahlist);
            text2 = itemView.findViewById(R.id.suraname_searchsurahlist);
            text3 = itemView.findViewById(R.id.placeayacount_searchsurahlist);
            lnsurahmenu=itemView.findViewById(R.id.ln_searchsurahlist);
            itemView.setOnClickListener(v -> {
                // The position is read when the click happens. NO_POSITION means the row has been
                // detached from data, and nothing is launched.
                int position = getAbsoluteAdapterPosition();
                if (position!=RecyclerView.NO_POSITION){
                    Intent intent=new Intent(activity, SurahActivity.class);
                    Bundle bundle=new Bundle();
                    // The stored sura number is shifted down by one, so a row with sura 1 sends 0
                    // and sura 2 sends 1.
                    bundle.putInt("postab_sura", getSura(position) - 1);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    // Finishing after startActivity removes the search screen from the back stack,
                    // so Back from the surah does not return to these results.
                    activity.finish();
                }
            });
        }
    }
}
