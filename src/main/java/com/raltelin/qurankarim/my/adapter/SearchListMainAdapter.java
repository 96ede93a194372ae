/*
 * Shows one row per SearchMainWord in a RecyclerView. Each row gets a title built from the surah
 * number and the name ParamService returns for it, plus a second line built from the entry's
 * count. Both lines use format strings read once in the constructor. Clicks go to an optional
 * OnItemClickListener with the row position and its sura value, which getSura reads from the same
 * list that binding uses. swap refills that list in place and redraws every row.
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
import com.raltelin.qurankarim.my.dto.SearchMainWord;
import com.raltelin.qurankarim.my.lib.ParamService;

import java.util.List;

public class SearchListMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list. swap clears and refills this same object rather than replacing it, so the list
     * passed to the constructor must be mutable and the caller's reference sees every change.
     */
    private List<SearchMainWord> list;
    private ParamService paramService;
    private OnItemClickListener listener;
    /**
     * Format strings read from resources once in the constructor. fmstrintitlesurah receives a
     * name and then a number, and formatayaitems receives the count.
     */
    private String formatayaitems,fmstrintitlesurah;

    public interface OnItemClickListener {
        void onItemClick(View view,int position,int sura);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener=listener;
    }

    public SearchListMainAdapter(Activity activity, List<SearchMainWord> list) {
        this.list=list;
        this.formatayaitems = activity.getResources().getString(R.string.ayaitems);
        this.fmstrintitlesurah = activity.getResources().getString(R.string.title_surahname_withnumber);
        this.paramService = new ParamService();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.searchwordmain,parent,false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListViewHolder listViewHolder=(ListViewHolder) holder;
        // getSura(position) is read twice: once for the name lookup and once as the number
        // argument. For example, a row with sura 2 formats the title with the name for 2 followed
        // by 2.
        listViewHolder.text1.setText(String.format(fmstrintitlesurah,paramService.getSurahName(getSura(position)),getSura(position)));
        listViewHolder.text2.setText(String.format(formatayaitems,list.get(position).getCount()));
    }

    public int getSura(int position) {
        return list.get(position).getSura();
    }

    public int getayacount(int position){
        return list.get(position).getCount();
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Null or empty input is ignored and the current rows stay on screen, so this method never
     * empties the list.
     */
    public void swap(List<SearchMainWord> newlists) {
        if (newlists == null || newlists.size() == 0)
            return;
        if (list != null && list.size() > 0)
            list.clear();
        list.addAll(newlists);
        notifyDataSetChanged();
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text1,text2;

        private ListViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(R.id.surahname_searchwordmain);
            text2 = itemView.findViewById(R.id.ayacount_searchwordmain);
            itemView.setOnClickListener(v -> {
                if (listener!=null){
                    // The position is read when the click happens rather than captured at bind
                    // time, so it stays correct after items move. NO_POSITION means the row is no
                    // longer tied to data, and the click is dropped.
                    int position=getAbsoluteAdapterPosition();
                    if (position!=RecyclerView.NO_POSITION){
                        listener.onItemClick(itemView,position,getSura(position));
                    }
                }
            });
        }
    }
}
