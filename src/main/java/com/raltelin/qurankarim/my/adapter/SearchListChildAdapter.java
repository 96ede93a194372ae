/*
 * Shows single search hits in a RecyclerView: each row has a title built from the surah name, sura
 * number, aya number and juz category, then the matching text with the found word given a coloured
 * background. Text size comes from mPreferences.getArtiSize(), read in the constructor and again
 * on each swap. Theme 15 or 16 selects one set of row and highlight colours, every other theme the
 * other set. Taps report only the row position; the listener calls getSura and getAya to find the
 * verse.
 */
package com.raltelin.qurankarim.my.adapter;

import android.app.Activity;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.SearchChildWord;
import com.raltelin.qurankarim.my.lib.ParamService;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;

public class SearchListChildAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener listener;
    private List<SearchChildWord> list;
    /**
     * color_background is the highlight behind the matched word, not the row background.
     */
    private int color_listview_odd, color_listview_even,color_background;
    private ParamService paramService;
    private String fmstrintitlesurahjuz;
    /**
     * Size in sp for both text views; refreshed on swap so a preference change shows on the next
     * list update.
     */
    private float textsize;
    private Preferences mPreferences;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public SearchListChildAdapter(Activity mActivity,List<SearchChildWord> items) {
        this.list = items;
        mPreferences = Preferences.getInstance(mActivity);
        fmstrintitlesurahjuz = mActivity.getResources().getString(R.string.title_surahjuz);
        textsize = mPreferences.getArtiSize();

        paramService = new ParamService();
        int styleTheme = mPreferences.getStyleTheme();
        if (styleTheme == 15 || styleTheme == 16) {
            color_listview_odd  = 0xff171717;
            color_listview_even = 0xff171717;
            color_background = 0x5981C784;
        }else{
            color_listview_odd  = 0xffF8F8F8;
            color_listview_even = 0xffF8F8F8;
            color_background = 0x4000838F;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchlist_child, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int suranya = list.get(position).getSura();
        int ayatno = list.get(position).getAya();
        ListViewHolder listholder = (ListViewHolder) holder;
        // ParamService turns the sura number into its name and the sura and aya into a juz
        // category; the four values fill R.string.title_surahjuz in this order.
        listholder.text1.setText(String.format(fmstrintitlesurahjuz, paramService.getSurahName(suranya),suranya, ayatno, paramService.getCategoryJuz(suranya,ayatno)));
        // BufferType.SPANNABLE makes getText return a Spannable, which the cast before setSpan
        // relies on; each bind replaces the text, so spans from the row's previous use are
        // dropped.
        listholder.text2.setText(list.get(position).getTextword(), TextView.BufferType.SPANNABLE);
        listholder.text1.setTextSize(TypedValue.COMPLEX_UNIT_SP,textsize);
        listholder.text2.setTextSize(TypedValue.COMPLEX_UNIT_SP,textsize);

        if (position % 2 == 0){
            listholder.ln_searchlistchild.setBackgroundColor(color_listview_odd);
        }else{
            listholder.ln_searchlistchild.setBackgroundColor(color_listview_even);
        }
        // highlight the matched word range
        Spannable spannableString = (Spannable) listholder.text2.getText();
        // Start is getCount and end is getEndword, as character offsets into the text: count 4 and
        // endword 9 highlight characters 4 to 8. setSpan throws if the end is before the start or
        // past the text length.
        spannableString.setSpan(new BackgroundColorSpan(color_background),list.get(position).getCount(),list.get(position).getEndword(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );

    }

    @Override
    public int getItemCount() {
        if (list == null) {
            return 0;
        }else {
            return list.size();
        }
    }

    public int getSura(int pos) {
        return list.get(pos).getSura();
    }

    public int getAya(int pos) {
        return list.get(pos).getAya();
    }

    public void swap(final List<SearchChildWord> data_update) {
        // A null or empty update is ignored, leaving the old hits on screen.
        if (data_update == null || data_update.size() == 0){
            return;
        }else {
            if (list != null && list.size() > 0) {
                list.clear();
            }
            // Re-read here, before notifyDataSetChanged rebinds every row, so all visible rows
            // pick up the new size together.
            textsize = mPreferences.getArtiSize();
            list.addAll(data_update);

            notifyDataSetChanged();
        }
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text1, text2;
        private LinearLayout ln_searchlistchild;

        private ListViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(R.id.ayasura_searchlist_child);
            text2 = itemView.findViewById(R.id.description_searclist_child);
            ln_searchlistchild = itemView.findViewById(R.id.ln_searchlist_child);

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    int newAbsPos;
                    int pos = getAbsoluteAdapterPosition();
                    // Positions become NO_POSITION during removal or before layout, and such taps
                    // are dropped.
                    if (pos != RecyclerView.NO_POSITION) {
                        newAbsPos = pos;
                        listener.onItemClick(itemView, newAbsPos);
                    }
                }
            });
        }
    }

    /**
     * Callers get only the position; sura and aya come from getSura and getAya.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
