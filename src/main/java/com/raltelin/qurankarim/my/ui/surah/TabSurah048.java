/*
 * Shows the ayat of surah 48 as a RecyclerView tab and plays recitation ayah by ayah. Setup in
 * onActivityCreated reads the list synchronously, attaches adapter and layout manager, and sends
 * row taps to listOnSelected, whose popup can play, share, bookmark or mark the last read ayah.
 * audioPlayer starts each ayah and leaves behind a completion listener that picks the next row
 * from shared static flags in PlayService and SettingService. Neighbouring tabs exchange playback
 * through istabPlaying, istabprevPlaying and pager moves, and ParamService carries a pending
 * scroll request into onResume.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.SurahActivity;
import com.raltelin.qurankarim.my.adapter.SurahRecyclerViewAdapter;
import com.raltelin.qurankarim.my.dto.Surah;
import com.raltelin.qurankarim.my.interfaces.FragmentInterface;
import com.raltelin.qurankarim.my.lib.CustomLayoutManager;
import com.raltelin.qurankarim.my.lib.LocalAudioManager;
import com.raltelin.qurankarim.my.lib.ParamService;
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.lib.SettingService;
import com.raltelin.qurankarim.my.readjson.ReadJsonSurahAsyntask;
import com.raltelin.qurankarim.my.ui.main.BookmarkWindow;
import com.raltelin.qurankarim.my.ui.main.DownloadSingleSurah;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class TabSurah048 extends Fragment implements FragmentInterface {
    //surah
    private String surahno;
    /**
     * Set in onActivityCreated together with surahno and passed unchanged to
     * ReadJsonSurahAsyntask, so getSurahList needs them set first.
     */
    private int basmallah;
    private String surahplace;
    private String surahname;
    private String ayacount;

    //surah
    private List<Surah> mSurahList;

    //activity
    private Activity mActivity;

    //variable
    private int lvsize;
    /**
     * Bitmap the adapter supplies with the last tapped row; the share action sends it.
     */
    private Bitmap bitmap;
    /**
     * Surah and ayah of the most recent tap, written by listOnSelected and reused by the popup
     * actions and by resultAfterDownload.
     */
    private int tsId;
    private int taId;

    //adapter
    private SurahRecyclerViewAdapter adapter;
    //layoutmanager
    private CustomLayoutManager linearLayoutManager;

    //viewpager
    private ViewPager titleIndicator;

    //recyclerview
    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.tab_surah_048, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno    = "surah_048";
        basmallah  = 1;
        surahplace = "Madinah";
        surahname  = "Kemenangan";
        ayacount   = "29 Ayat";

        // Pager of the host activity. Here 66 is this tab's own page, 67 is TabSurah047's page,
        // used when stepping back past row 0, and 65 is used when playback runs past the last row.
        titleIndicator = mActivity.findViewById(R.id.titles);

        // The read blocks until it finishes; a failed read gives null, which goes straight into
        // the adapter.
        mSurahList = getSurahList();
        adapter             = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        // The RecyclerView is looked up through the activity, so the fragment layout must already
        // be attached; onAttach has already set mActivity.
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_048);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Taken once; later list swaps leave lvsize unchanged, and audioPlayer uses it as the
        // bound for forward stepping.
        lvsize = adapter.getItemCount();

        adapter.setOnItemClickListener((view, position, bitmap) -> {
            // The bitmap is kept before the popup opens so the share button sends this row's
            // image.
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads the list and raises istabCurrentTime, so the next selection moves
        // the pager to this tab once.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        SettingService.istabCurrentTime = true;
        // TabSurah047 sets istabPlaying and moves the pager to page 66 when its playback runs past
        // its last row; this tab then plays surah 48 from row 0.
        if (PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(48, 0);
        }else {
            // ayaPara is the row to scroll to, and setting suraPara to 0 consumes the request so
            // later resumes keep the reader's place.
            if (ParamService.suraPara == 48) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape and portrait do the same reload and swap; other orientation values change
        // nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int surahno, int ayah, int position) {
        this.tsId = surahno;
        this.taId = ayah;

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(customView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(customView);

        //get text title
        final TextView texttitle    = customView.findViewById(R.id.texttitle);
        // The title is formatted from a fixed surah name and the ayah number taId.
        texttitle.setText(String.format(getString(R.string.title_surah), "Al-Fatih", taId));

        //playmurottal
        final LinearLayout ln_playmurottal = customView.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(v -> {
            // Tapping play on row 0 does nothing and leaves the popup open.
            if (position != 0){
                // Running audio is stopped, and any single or range repeat is cancelled with its
                // button reset, before the new ayah starts.
                if (PlayService.isplayingAudio){
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // With local audio present, ayah 1 plays from row 0 and others from the tapped
                // row; with no audio the player menu is hidden, isplayingAudio is cleared and a
                // download popup is shown.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    }else {
                        setListSelection(position);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                }else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, position).showPopup();
                }
                popupWindow.dismiss();
            }
        });

        //shareaya
        final LinearLayout shareaya = customView.findViewById(R.id.ln_shareaya);
        shareaya.setOnClickListener(v -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        //bookmark
        final LinearLayout tambahbookmark = customView.findViewById(R.id.ln_tambahbookmark);
        tambahbookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popupWindow.dismiss();
        });

        //lastread
        final LinearLayout terakhirbaca = customView.findViewById(R.id.ln_terakhirbaca);
        terakhirbaca.setOnClickListener(v -> {
            ((SurahActivity)mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        //close
        final LinearLayout closepopup = customView.findViewById(R.id.ln_closepopup);
        closepopup.setOnClickListener(v -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position) {
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int tsId, int taId) {
        audioPlayer(tsId, taId);
        adapter.setSelectionMultiRepeat(taId);
        adapter.setSelection(taId);
        linearLayoutManager.scrollToPositionWithOffset(taId, 0);
    }

    /**
     * Highlights and scrolls to a row; the first call after onResume also moves the pager to page
     * 66 and clears istabCurrentTime.
     */
    private void setListSelection(int pos){
        if (SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(66);
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(pos);
        }
        adapter.setSelection(pos);
        linearLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    @Override
    public void resultAfterDownload(int ayah) {
        if (mActivity != null){
            if (taId == 1){
                setListSelection(0);
                audioPlayer(tsId, 0);
            }else {
                setListSelection(ayah);
                audioPlayer(tsId, ayah);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    /**
     * Blocks on get() for the JSON read, printing the trace and returning null when it fails or is
     * interrupted.
     */
    private List<Surah> getSurahList() {
        try {
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts one ayah and sets a completion listener on the PlayService player. Every next play
     * calls this method again and so adds a fresh listener. An exception from playAudio is
     * printed, and the listener is still registered.
     */
    private void audioPlayer(int Surah, int Ayah){
        try {
            PlayService.playAudio(mActivity, Surah, Ayah);
        }catch (Exception e){
            e.printStackTrace();
        }

        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // With single repeat on, the same ayah replays and is marked repeat-selected again.
            if (PlayService.isrepeatAudio){
                PlayService.releaseMediaPlayer();
                audioPlayer(Surah, Ayah);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(66);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(Ayah);
                adapter.setSelection(Ayah);
            }else if (PlayService.ismultiRepeatAudio && Ayah == PlayService.endrepeat){
                PlayService.releaseMediaPlayer();
                audioPlayer(Surah, PlayService.startrepeat);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(66);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            }else {
                if (PlayService.isplayingAudio) {
                    int nextt;
                    if (PlayService.isprevAudio){
                        // Going back from row 0 sets istabprevPlaying and moves the pager to page
                        // 67, hiding the player menu if surah Surah-1 lacks local audio.
                        if (Ayah==0){
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(Surah-1)) new SettingLayout(mActivity).HideMenuMediaPlay();
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(67);
                            return;
                        }else {
                            nextt = Ayah - 1;
                        }
                    }else {
                        nextt = Ayah+1;
                    }

                    // Example: moving back from Ayah 4 gives nextt 3, which plays because 3 <
                    // lvsize; moving forward from row lvsize-1 gives lvsize, which ends this
                    // surah.
                    if (nextt < lvsize){
                        PlayService.releaseMediaPlayer();
                        setListSelection(nextt);
                        audioPlayer(Surah, nextt);
                    }else {
                        // At the end the player menu is hidden if surah Surah+1 lacks local audio,
                        // the selection is cleared, istabPlaying is set and the pager moves to
                        // page 65.
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(Surah+1)) new SettingLayout(mActivity).HideMenuMediaPlay();
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(65);
                    }
                }else {
                    // Playback was stopped, so the player is released and no further ayah starts.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
