/*
 * Lists surahs from SurahList records in a RecyclerView, one row each with the number, name,
 * artisurah text and a place and aya-count line formatted from a string resource. Row backgrounds
 * alternate by position parity, using two colors chosen once in the constructor from the style
 * theme stored in Preferences. Clicks on the inner LinearLayout go to the public
 * OnItemClickListener with the adapter position. A selection index is toggled by setSelection and
 * reset by setClearSelected, and both calls redraw every row. swap refills the list in place.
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
import com.raltelin.qurankarim.my.dto.SurahList;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;

public class SurahMenuListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<SurahList> list;
    private int color_listview_odd, color_listview_even;
    /**
     * Holds the selected row index, or NOT_SELECTED (-1) when nothing is selected. Reading the
     * static constant in this initializer is legal because it is a compile-time constant.
     */
    private int selectedPos = NOT_SELECTED;
    private static final int NOT_SELECTED = -1;
    private String formatplaceayacount;

    public interface OnItemClickListener {
        void onSurahClick(View view, int position);
    }

    public OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public SurahMenuListAdapter(List<SurahList> list, Activity activity) {
        this.list = list;
        Preferences mPreferences = Preferences.getInstance(activity);
        this.formatplaceayacount = activity.getResources().getString(R.string.placeayacount);
        // Row colors depend on the selected style theme id
        switch (mPreferences.getStyleTheme()) {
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
            // Any theme id other than 1, 15 or 16 lands here and uses one color for both parities.
            default:
                color_listview_odd = -460552;
                color_listview_even = -460552;
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.surahlist, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListViewHolder listViewHolder = (ListViewHolder) holder;
        final String mplace = list.get(position).getPlace();
        final int mayacount = list.get(position).getAyacount();
        listViewHolder.text1.setText(String.valueOf(getSura(position)));
        listViewHolder.text2.setText(list.get(position).getSuraname());
        listViewHolder.text3.setText(list.get(position).getArtisurah());
        listViewHolder.text4.setText(String.format(formatplaceayacount, mplace, mayacount));
        // Even positions (0, 2, ...) take color_listview_odd and odd positions take
        // color_listview_even. For example, under theme 16 row 0 gets -14671840 and row 1 gets
        // -15263977.
        if (position % 2 == 0)
            listViewHolder.lnsurahmenu.setBackgroundColor(color_listview_odd);
        else
            listViewHolder.lnsurahmenu.setBackgroundColor(color_listview_even);
    }

    /**
     * Null or empty input keeps the current rows. Otherwise the same list object is cleared and
     * refilled, and then every row rebinds.
     */
    public void swap(List<SurahList> newlists) {
        if (newlists == null || newlists.size() == 0)
            return;
        if (list != null && list.size() > 0)
            this.list.clear();
        this.list.addAll(newlists);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public int getSura(int position) {
        return list.get(position).getSura();
    }

    /**
     * Tapping the selected position again clears it. For example, setSelection(3) twice ends at
     * NOT_SELECTED, while setSelection(3) then setSelection(5) ends at 5. A full redraw follows
     * either way.
     */
    public void setSelection(int adapterPosition) {
        if (selectedPos == adapterPosition)
            selectedPos = NOT_SELECTED;
        else
            selectedPos = adapterPosition;
        notifyDataSetChanged();
    }

    public void setClearSelected() {
        selectedPos = NOT_SELECTED;
        notifyDataSetChanged();
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text1, text2, text3, text4;
        private LinearLayout lnsurahmenu;

        private ListViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(R.id.sura_surahlist);
            text2 = itemView.findViewById(R.id.suraname_surahlist);
            text3 = itemView.findViewById(R.id.suraarti_surahlist);
            text4 = itemView.findViewById(R.id.placeayacount_surahlist);
            lnsurahmenu = itemView.findViewById(R.id.ln_surahmenulist);
            // Clicks are taken on the inner LinearLayout rather than the whole item view, but the
            // listener still receives itemView.
            lnsurahmenu.setOnClickListener(v -> {
                if (listener != null) {
                    // The position is read when the click happens, so it reflects any moves since
                    // binding. NO_POSITION skips the callback.
                    int pos = getAbsoluteAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        listener.onSurahClick(itemView, pos);
                    }
                }
            });
        }
    }
}
