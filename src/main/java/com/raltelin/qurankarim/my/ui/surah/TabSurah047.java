/*
 * Shows the ayat of surah 47 as a RecyclerView tab and drives ayah-by-ayah recitation from it.
 * onActivityCreated loads the list through a blocking read of ReadJsonSurahAsyntask, wires the
 * adapter and layout manager, and sends row taps to listOnSelected. That method's popup can play,
 * share, bookmark or mark the last read ayah. Playback goes through audioPlayer, whose completion
 * listener picks the next row from static flags in PlayService and SettingService. These flags,
 * with ParamService, are shared with the other surah tabs: istabPlaying and istabprevPlaying hand
 * playback over when the title pager moves to a neighbouring page.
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

public class TabSurah047 extends Fragment implements FragmentInterface {
    //surah
    private String surahno;
    /**
     * These fields and surahno are fixed in onActivityCreated and passed unchanged to
     * ReadJsonSurahAsyntask, so getSurahList must not run before that method has set them.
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
     * Image the adapter hands back with the last tapped row; the popup's share action sends it.
     */
    private Bitmap bitmap;
    /**
     * Surah and ayah of the last tapped row, stored by listOnSelected and read later by the popup
     * actions and by resultAfterDownload.
     */
    private int tsId;
    private int taId;

    //adapter
    private SurahRecyclerViewAdapter adapter;
    //layoutmanager
    private CustomLayoutManager linearLayoutManager;

    //recyclerview, viewpager
    private RecyclerView mRecyclerView;
    /**
     * Title pager of the host activity, whose page index picks the visible surah tab. In this
     * class 67 is this tab's own page, 68 is the page used when stepping back past row 0, and 66
     * is the page used when playback runs past the last row.
     */
    private ViewPager titleIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View RootView = inflater.inflate(R.layout.tab_surah_047, container, false);
        return RootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno    = "surah_047";
        basmallah  = 1;
        surahplace = "Madinah";
        surahname  = "Nabi Muhammad SAW";
        ayacount   = "38 Ayat";

        // Views are found through the activity, not the returned root, so this relies on the
        // fragment layout already being part of the activity hierarchy; mActivity is set because
        // onAttach runs before this callback.
        titleIndicator = mActivity.findViewById(R.id.titles);

        // getSurahList blocks until the read finishes, and on failure it returns null, which is
        // then handed to the adapter.
        mSurahList          = getSurahList();
        adapter             = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_047);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // lvsize is taken once here; the swaps in onResume and onConfigurationChanged do not
        // update it, yet audioPlayer uses it as the bound for stepping forward.
        lvsize = adapter.getItemCount();

        adapter.setOnItemClickListener((view, position, bitmap) -> {
            // The row bitmap is stored before the popup opens, so the share button sends the image
            // of this row.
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
        // The list is reloaded on every resume, and istabCurrentTime is raised so that the first
        // selection afterwards moves the pager to this tab only once.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        SettingService.istabCurrentTime = true;
        // istabPlaying is set when the tab before this one ran past its last row and moved the
        // pager here; playback then continues in this surah from row 0.
        if (PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(47, 0);
        }else {
            // A suraPara of 47 is a pending jump request. It is reset after one scroll so later
            // resumes keep the user's position.
            if (ParamService.suraPara == 47) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations perform the same reload and swap; any other orientation value leaves
        // the list as it is.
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
        // The format gets a fixed surah title plus the ayah number taId.
        texttitle.setText(String.format(getString(R.string.title_surah), "Muhammad", taId));

        //playmurottal
        final LinearLayout ln_playmurottal = customView.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(v -> {
            // Row 0 is ignored, so play does nothing there and the popup stays open.
            if (position != 0){
                // Current playback stops first, and an active single or range repeat is turned off
                // with its button reset, so the chosen ayah plays normally.
                if (PlayService.isplayingAudio){
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // With the surah's audio files present, ayah 1 plays from row 0 and any other ayah
                // plays from the tapped row; without them the player menu is hidden,
                // isplayingAudio is cleared and a download popup opens.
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
        // Used for range repeat: plays the ayah, marks it as multi-repeat and selected, and
        // scrolls it to the top; taId is used both as the ayah and as the row index.
        audioPlayer(tsId, taId);
        adapter.setSelectionMultiRepeat(taId);
        adapter.setSelection(taId);
        linearLayoutManager.scrollToPositionWithOffset(taId, 0);
    }

    /**
     * Selects a row and scrolls it to the top with offset 0. The first call after a resume also
     * moves the pager to page 67 and clears istabCurrentTime, so the pager is not moved again
     * until the next onResume.
     */
    private void setListSelection(int pos){
        if (SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(67);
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
     * Waits on the calling thread through get() for the JSON read; on a failed or interrupted read
     * it prints the trace and returns null.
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
     * Plays one ayah and registers a completion listener on PlayService's player. Every follow-on
     * play calls this method again, so each new player gets its own listener. A failure in
     * playAudio is only printed, and the listener is still set.
     */
    private void audioPlayer(int Surah, int Ayah){
        try {
            PlayService.playAudio(mActivity, Surah, Ayah);
        }catch (Exception e){
            e.printStackTrace();
        }

        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat restarts the same ayah and marks it repeat-selected again.
            if (PlayService.isrepeatAudio){
                PlayService.releaseMediaPlayer();
                audioPlayer(Surah, Ayah);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(67);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(Ayah);
                adapter.setSelection(Ayah);
            }else if (PlayService.ismultiRepeatAudio && Ayah == PlayService.endrepeat){
                PlayService.releaseMediaPlayer();
                audioPlayer(Surah, PlayService.startrepeat);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(67);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            }else {
                if (PlayService.isplayingAudio) {
                    int nextt;
                    if (PlayService.isprevAudio){
                        // Stepping back from row 0 flags istabprevPlaying and moves the pager to
                        // page 68, hiding the player menu first if surah Surah-1 has no local
                        // audio.
                        if (Ayah==0){
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(Surah-1)) new SettingLayout(mActivity).HideMenuMediaPlay();
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(68);
                            return;
                        }else {
                            nextt = Ayah - 1;
                        }
                    }else {
                        nextt = Ayah+1;
                    }

                    // Example: forward from Ayah 5 gives nextt 6, which plays when 6 < lvsize;
                    // from the last row, nextt equals lvsize and the else branch runs.
                    if (nextt < lvsize){
                        PlayService.releaseMediaPlayer();
                        setListSelection(nextt);
                        audioPlayer(Surah, nextt);
                    }else {
                        // Past the last row the selection is cleared, istabPlaying is set and the
                        // pager moves to page 66, which TabSurah048 uses as its own page; its
                        // onResume then plays surah 48 from row 0.
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(Surah+1)) new SettingLayout(mActivity).HideMenuMediaPlay();
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(66);
                    }
                }else {
                    // isplayingAudio false means playback was stopped, so the player is released
                    // without starting another ayah.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
