/*
 * Shows each surah as a row with its number, name, place-and-ayah-count text and an icon chosen by
 * whether LocalAudioManager.checkStatusFiles reports its audio files as present. A tap on a row's
 * download area passes the position, surah number and a fresh file status to the registered
 * OnItemClickListener. setSelection and setClearSelected change which row is marked and redraw
 * every row. The marked row gets the highlighted play icon only while PlayService.isplayingAudio
 * is true. The theme style, read once from Preferences in the constructor, picks the icon variants
 * and the alternating row background colours.
 */
package com.raltelin.qurankarim.my.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.SurahList;
import com.raltelin.qurankarim.my.lib.LocalAudioManager;
import com.raltelin.qurankarim.my.lib.PlayService;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;

public class AudioMainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private List<SurahList> list;
    public OnItemClickListener listener;
    private String formatplaceayacount;
    private LocalAudioManager localAudioManager;
    /**
     * AppthemeStyle and both colours are fixed at construction, so a theme change only shows after
     * a new adapter is built.
     */
    private int color_listview_odd,color_listview_even,AppthemeStyle;
    private static final int NOT_SELECTED = -1;
    /**
     * Holds the adapter position of the marked row, or NOT_SELECTED (-1) when no row is marked.
     */
    private int selectedPos = NOT_SELECTED;

    //interface
    public interface OnItemClickListener {
        /**
         * status is the result of checkStatusFiles for that surah at the moment of the click, not
         * the value shown when the row was bound.
         */
        void onPlayerClick(View view, int position, int sura, boolean status);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public AudioMainListAdapter(List<SurahList> list, Activity activity){
        this.activity = activity;
        this.list = list;

        Preferences preferences = Preferences.getInstance(activity);
        // The format string is filled with place and then ayacount in onBindViewHolder, in that
        // order.
        formatplaceayacount = activity.getResources().getString(R.string.placeayacount);
        AppthemeStyle = preferences.getStyleTheme();
        localAudioManager = new LocalAudioManager(this.activity);

        // alternating row colors per theme
        switch (preferences.getStyleTheme()) {
            // Theme 1 and theme 16 give even and odd rows different colours, theme 15 uses one
            // colour for both, and any other theme falls to the default single colour.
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
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.audiolist,viewGroup, false);
        return new AudioMainListAdapter.ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        String place = list.get(position).getPlace();
        int ayacount = list.get(position).getAyacount();
        // The file status is checked again on every bind, so each redraw shows the current state
        // of the local files.
        Boolean status = localAudioManager.checkStatusFiles(list.get(position).getSura());
        AudioMainListAdapter.ListViewHolder viewHold = (AudioMainListAdapter.ListViewHolder)viewHolder;
        viewHold.text1.setText(String.valueOf(this.getSura(position)));
        viewHold.text2.setText(list.get(position).getSuraname());
        viewHold.text4.setText(String.format(formatplaceayacount, place, ayacount));

        // A row can be in one of three states: downloaded and marked while audio plays, downloaded
        // but not in that state, or not downloaded and showing a download icon. Themes 15 and 16
        // use the green or dark drawables, and all others use the yellow or light ones.
        if (status) {
            viewHold.text3.setText(R.string.status_download);
            // Both conditions must hold. If playback stops without setSelection, setClearSelected
            // or another refresh, the row keeps the highlighted icon until it is bound again.
            if (position == selectedPos && PlayService.isplayingAudio) {
                switch (AppthemeStyle) {
                    case 15:
                    case 16:
                        viewHold.imgdo.setBackgroundResource(R.drawable.ic_play_green);
                        break;
                    default:
                        viewHold.imgdo.setBackgroundResource(R.drawable.ic_play_yellow);
                        break;
                }
            } else {
                switch (AppthemeStyle) {
                    case 15:
                    case 16:
                        viewHold.imgdo.setBackgroundResource(R.drawable.ic_play_dark);
                        break;
                    default:
                        viewHold.imgdo.setBackgroundResource(R.drawable.ic_play_light);
                        break;
                }
            }
        } else {
            viewHold.text3.setText(R.string.belumdownload);
            switch (AppthemeStyle) {
                case 15:
                case 16:
                    viewHold.imgdo.setBackgroundResource(R.drawable.ic_download_dark);
                    break;
                default:
                    viewHold.imgdo.setBackgroundResource(R.drawable.ic_download_light);
                    break;
            }
        }

        //warna
        if(position % 2 == 0) {
            // Positions 0, 2, 4… take color_listview_odd and positions 1, 3, 5… take
            // color_listview_even.
            viewHold.lnsurahmenu.setBackgroundColor(color_listview_odd);
        } else {
            viewHold.lnsurahmenu.setBackgroundColor(color_listview_even);
        }
    }

    /**
     * Null or empty input is ignored and the current rows stay. Otherwise the backing list passed
     * to the constructor is emptied in place and refilled, so that list must be mutable.
     */
    public void swap(List<SurahList> data) {
        if (null == data || data.size() == 0) {
            return;
        }
        if (list != null && list.size() > 0) {
            list.clear();
        }
        // A new LocalAudioManager is made before the rows are rebound by notifyDataSetChanged.
        localAudioManager = new LocalAudioManager(this.activity);
        list.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (null == list ? 0 : list.size());
    }

    //anggota
    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text1 , text2, text3,text4;
        private ImageView imgdo;
        private LinearLayout lnsurahmenu;

        private ListViewHolder(View v) {
            super(v);
            text1 = v.findViewById(R.id.sura_surahlist);
            text2 = v.findViewById(R.id.suraname_surahlist);
            text3 = v.findViewById(R.id.status_downloadlist);
            text4 = v.findViewById(R.id.placeayacount_surahlist);
            imgdo = v.findViewById(R.id.download_surahlist);
            lnsurahmenu = v.findViewById(R.id.ln_surahmenulist);
            //events
            LinearLayout lndownload = v.findViewById(R.id.ln_download_surahlist);
            // The listener is made once per holder and reads the position at click time, so it
            // stays correct after the holder is recycled for another row. A click does nothing if
            // there is no listener, the activity is finishing, the holder has no position, or the
            // row is already the marked one.
            View.OnClickListener listenerPlayer = view -> {
                if (listener != null && !activity.isFinishing()) {
                    int pos = getAbsoluteAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION && pos != selectedPos) {
                            boolean status = localAudioManager.checkStatusFiles(getSura(pos));
                            listener.onPlayerClick(v, pos, getSura(pos), status);
                        }
                 }
            };
            lndownload.setOnClickListener(listenerPlayer);
        }

    }

    public int getSura(int pos) {
        return list.get(pos).getSura();
    }

    /**
     * This toggles the mark. With selectedPos 3, setSelection(3) clears it to -1, while
     * setSelection(5) moves it to 5. The full redraw lets the previously marked row lose its
     * highlighted icon.
     */
    public void setSelection(int position) {
        if(selectedPos == position){
            selectedPos = NOT_SELECTED;
        }else
            selectedPos = position;

        notifyDataSetChanged();
    }

    public void setClearSelected () {
        selectedPos = NOT_SELECTED;
        notifyDataSetChanged();
    }
}
