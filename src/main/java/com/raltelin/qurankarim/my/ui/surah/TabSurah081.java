/*
 * Displays one surah as a verse list inside a ViewPager tab, opens an action popup for a tapped
 * verse, and plays the verses' audio one after another. onActivityCreated fixes the surah
 * parameters, loads the list synchronously through getSurahList and connects adapter and layout
 * manager; onResume and orientation changes reload and swap the list. Playback always goes through
 * audioPlayer, which starts PlayService and installs a completion listener that repeats, loops a
 * range, stops, or steps to the neighbouring item, switching the ViewPager page when the list runs
 * out. Coordination with other tabs rests on static flags in PlayService, SettingService and
 * ParamService, so where each flag is set and cleared matters.
 */
package com.raltelin.qurankarim.my.ui.surah;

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

public class TabSurah081 extends Fragment implements FragmentInterface {

    private Activity mActivity;
    /**
     * Bitmap handed over by the adapter with the last item click; the share action sends this one,
     * not a fresh capture.
     */
    private Bitmap bitmap;

    private ViewPager titleIndicator;
    private RecyclerView mRecyclerView;
    private CustomLayoutManager linearLayoutManager;
    /**
     * lvsize is the item count taken once after the first load and never refreshed by later swaps;
     * it bounds forward stepping in audioPlayer.
     */
    private int lvsize, basmallah;
    private List<Surah> mSurahList;
    private SurahRecyclerViewAdapter adapter;
    private String surahno, surahplace, surahname, ayacount;
    /**
     * Surah and verse numbers of the last tapped item, read later by the popup handlers and by
     * resultAfterDownload.
     */
    private int tsId, taId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_081, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_081";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Menggulung";
        ayacount = "29 Ayat";

        // Views are looked up on the activity rather than on this fragment's view, so they must
        // already be attached to the activity hierarchy when this runs.
        titleIndicator = mActivity.findViewById(R.id.titles);

        // Blocks until the JSON task finishes; the result is null if the task failed or was
        // interrupted.
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_081);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();

        // position is the adapter index, passed as datum; surah and verse numbers come from the
        // adapter item itself.
        adapter.setOnItemClickListener((v, position, Bitmapcopy) -> {
            this.bitmap = Bitmapcopy;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onActivityCreated, so mActivity is set by the time the views are
        // looked up.
        mActivity = (Activity) context;
    }


    @Override
    public void onDestroyView() {
        // Detaching the adapter drops the RecyclerView's link to it before the fragment's view is
        // torn down.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Marks the tab as freshly shown, so the next setListSelection switches the pager once and
        // then clears the flag.
        SettingService.istabCurrentTime = true;
        // istabPlaying is set by a completion handler that ran past the end of its list; the
        // resumed tab consumes it and continues from its own item 0.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(81, 0);
        } else if (ParamService.suraPara == 81 ) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations reload and swap the list the same way.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            List<Surah> data = mSurahList = getSurahList();
            adapter.swap(data);
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            List<Surah> data = mSurahList = getSurahList();
            adapter.swap(data);
        }
    }


    @Override
    public void listOnSelected(int sura, int aya, final int datum){
        taId = aya;
        tsId = sura;
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = inflater.inflate(R.layout.popup_surah,null);
        final PopupWindow popupWindow = new PopupWindow(layoutView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(layoutView, Gravity.CENTER,0,0);
        popupWindow.showAsDropDown(layoutView);

        TextView texttitle = layoutView.findViewById(R.id.texttitle);
        // The popup title shows the verse number, not the adapter position.
        texttitle.setText(String.format(getString(R.string.title_surah), "At-Takwir", taId));

        // bloc play murottal
        LinearLayout playmurottal = layoutView.findViewById(R.id.ln_playmurottal);
        playmurottal.setOnClickListener(v -> {
            // A play tap on adapter position 0 does nothing and leaves the popup open.
            if (datum == 0) {
            } else {
                // Any running audio is stopped and both repeat modes are switched off before the
                // new start.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // With the files present, verse 1 starts from position 0 and other verses from
                // their own position; for example, tapping verse 5 at position 5 plays verse 5 and
                // selects row 5.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    if (taId == 1){
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(datum);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    // Without local files the menu is hidden and a download popup opens;
                    // resultAfterDownload carries out the start afterwards.
                    new DownloadSingleSurah(mActivity, tsId, datum).showPopup();
                }
                popupWindow.dismiss();
            }
        });

        // bloc share, bookmark & last read
        LinearLayout shareaya = layoutView.findViewById(R.id.ln_shareaya);
        shareaya.setOnClickListener(v -> {
            // The host activity must be a SurahActivity or this cast throws.
            SurahActivity SurahAkt = (SurahActivity) mActivity;
            SurahAkt.OnClickShare(bitmap);
            popupWindow.dismiss();
        });
        LinearLayout tambahbookmark = layoutView.findViewById(R.id.ln_tambahbookmark);
        tambahbookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popupWindow.dismiss();
        });
        LinearLayout terakhirbaca = layoutView.findViewById(R.id.ln_terakhirbaca);
        terakhirbaca.setOnClickListener(v -> {
            SurahActivity SurahAkt = (SurahActivity) mActivity;
            SurahAkt.lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        // bloc close button
        LinearLayout closepopup = layoutView.findViewById(R.id.ln_closepopup);
        closepopup.setOnClickListener(v -> popupWindow.dismiss());
    }


    @Override
    public void setScrolltoPosition(int position) {
        // Offset 0 places the item at the top edge of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }


    @Override
    public void setRepeatSelection(int surah, int datum) {
        // Starts audio for the position before marking it as the range-repeat selection.
        audioPlayer(surah, datum);
        adapter.setSelectionMultiRepeat(datum);
        adapter.setSelection(datum);
        linearLayoutManager.scrollToPositionWithOffset(datum, 0);
    }


    private void setListSelection(int datum) {

        // Only the first selection after onResume switches the pager to page 33, because the flag
        // is cleared here.
        if (SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(33);
            SettingService.istabCurrentTime=false;
        }

        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(datum);
        }
        adapter.setSelection(datum);
        linearLayoutManager.scrollToPositionWithOffset(datum, 0);
    }


    @Override
    public void resultAfterDownload(int datum) {
        // Does nothing if the fragment was never attached; the else branch passes datum as the
        // verse argument.
        if (mActivity != null){
            if (taId == 1){
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(datum);
                audioPlayer(tsId, datum);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }


    private List<Surah> getSurahList() {
        List<Surah> myList = null;
        try {
            // execute().get() blocks the calling thread until the task returns; either caught
            // exception is printed and null is returned.
            myList = new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return myList;
    }

    private void audioPlayer(final int sura, final int aya) {

        try {
            // A failure inside playAudio is only printed, and the completion listener below is
            // still installed on PlayService.mediaPlayer.
            PlayService.playAudio(mActivity, sura, aya);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Checks run in fixed order: single repeat, then range repeat, then stopped playback, then
        // stepping to a neighbour.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {

            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                // Single repeat restarts the same verse, which installs a fresh listener, so it
                // loops until isrepeatAudio is cleared.
                audioPlayer(sura, aya);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(33);
                    SettingService.istabCurrentTime=false;
                }
                adapter.setSelectionRepeat(aya);
                adapter.setSelection(aya);
            }
            else if (PlayService.ismultiRepeatAudio && aya == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(sura, PlayService.startrepeat);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(33);
                    SettingService.istabCurrentTime=false;
                }
                setListSelection(PlayService.startrepeat);
            }
            else if (!PlayService.isplayingAudio) {
                // Playback was stopped elsewhere, so the player is released and the highlight
                // cleared.
                PlayService.releaseMediaPlayer();
                adapter.setClearSelected();
            }
            else {
                int num;
                if (PlayService.isprevAudio){
                    // Stepping backwards past item 0 leaves this list: the menu is hidden if the
                    // previous surah has no files, istabprevPlaying is set and the pager moves to
                    // page 34.
                    if (aya == 0){
                        // stop at last songs when tab is change
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(sura-1)){
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        PlayService.istabprevPlaying = true;
                        titleIndicator.setCurrentItem(34);
                        return;
                    } else {
                        num = aya - 1;
                    }
                } else {
                    num = aya + 1;
                }
                // With lvsize 30, finishing item 29 gives num 30, which is not below lvsize and
                // takes the end branch.
                if (num < lvsize) {
                    PlayService.releaseMediaPlayer();
                    setListSelection(num);
                    audioPlayer(sura, num);
                } else {
                    // stop at last songs when tab is change
                    if (!new LocalAudioManager(mActivity).checkStatusFiles(sura+1)){
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    // Sets istabPlaying so the tab shown next starts its item 0 from onResume,
                    // then moves the pager to page 32.
                    PlayService.istabPlaying = true;
                    titleIndicator.setCurrentItem(32);
                }
            }
        });
    }

}
