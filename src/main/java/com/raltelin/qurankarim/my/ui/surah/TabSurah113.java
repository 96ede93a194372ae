/*
 * Shows surah_113 as a list of verse rows read from JSON by ReadJsonSurahAsyntask, and turns a row
 * tap into a full-screen popup for playing, sharing, bookmarking or marking the verse as last
 * read. audioPlayer starts a verse through the static PlayService and installs a completion
 * listener that repeats, loops a range, steps to a neighbouring row or switches the ViewPager page
 * at either end. Static flags in PlayService, SettingService and ParamService carry requests
 * between pages, and onResume consumes them. mActivity from onAttach must exist before
 * onActivityCreated builds the adapter that onResume later refills.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class TabSurah113 extends Fragment implements FragmentInterface {

    /**
     * Set in onAttach; used as the context for every helper and to look up views in the host
     * activity rather than in this fragment's own view.
     */
    private Activity mActivity;
    private CustomLayoutManager linearLayoutManager;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    private ViewPager titleIndicator;

    /**
     * Last bitmap handed over by the adapter's item-click callback; the share action sends
     * whatever this holds at the time of the tap.
     */
    private Bitmap bitmap;

    /**
     * Fixed descriptors passed unchanged to ReadJsonSurahAsyntask on every reload.
     */
    private String surahno, surahplace, surahname, ayacount;
    /**
     * tsId and taId keep the surah and verse numbers of the last tapped row for the popup handlers
     * and resultAfterDownload; lvsize is the row count used as the upper bound when playback
     * advances.
     */
    private int basmallah, tsId, taId, lvsize;
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_113, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        surahno     = "surah_113";
        basmallah   = 1;
        surahplace  = "Mekah";
        surahname   = "Waktu Subuh";
        ayacount    = "5 Ayat";

        // The pager lives in the host activity; its item index is what the playback code switches
        // to hand control to another page.
        titleIndicator = mActivity.findViewById(R.id.titles);

        mSurahList          = getSurahList();
        adapter             = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView       = mActivity.findViewById(R.id.lv_surah_113);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Captured once here; the list swaps in onResume and onConfigurationChanged do not update
        // it.
        lvsize = adapter.getItemCount();

        // The adapter reports the row's sura and aya numbers separately from its position, so
        // listOnSelected gets both.
        adapter.setOnItemClickListener((v, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter first drops the RecyclerView's link to it before the view goes
        // away.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is read again on every resume, blocking until the task returns.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Arms a one-shot page switch: the next setListSelection moves the pager to item 1 and
        // clears this flag.
        SettingService.istabCurrentTime = true;
        // istabPlaying is raised by a completion listener that ran past its last row; this page
        // consumes it and starts from row 0. Otherwise a pending ParamService request for surah
        // 113 scrolls to ayaPara and is reset to 0 so it runs only once.
        if (PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(113,0);
        } else if (ParamService.suraPara == 113) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait do the same reload; other orientation values leave the list as
        // is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsId, int taId, int position) {
        this.tsId = tsId;
        this.taId = taId;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_surah, null);
        PopupWindow popup = new PopupWindow(
                layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A transparent background together with outside touch lets a tap outside the popup
        // dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);

        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        popup.showAsDropDown(layout);

        TextView textTitle = layout.findViewById(R.id.texttitle);
        textTitle.setText(String.format(getString(R.string.title_surah), "Al-Falaq", this.taId));

        layout.findViewById(R.id.ln_playmurottal).setOnClickListener(view -> {
            // A tap on play for row 0 does nothing, and the popup stays open.
            if (position != 0) {
                // Any current playback is released first; an active single or range repeat is also
                // turned off and its button restored, so the new verse plays normally.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager audioManager = new LocalAudioManager(mActivity);
                // With the surah's audio present, taId 1 selects row 0 and plays verse 0, while
                // any other verse selects the tapped row and plays taId. Without the audio, the
                // player menu is hidden and a download popup gets the row position, which returns
                // through resultAfterDownload.
                if (audioManager.checkStatusFiles(this.tsId)) {
                    if (this.taId == 1){
                        setListSelection(0);
                        audioPlayer(this.tsId, 0);
                    } else {
                        setListSelection(position);
                        audioPlayer(this.tsId, this.taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, this.tsId, position).showPopup();
                }
                popup.dismiss();
            }
        });

        // The host activity must be a SurahActivity for this cast and for the last-read action.
        layout.findViewById(R.id.ln_shareaya).setOnClickListener(view -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popup.dismiss();
        });
        layout.findViewById(R.id.ln_tambahbookmark).setOnClickListener(view -> {
            new BookmarkWindow(mActivity, this.tsId, this.taId).showPopup();
            popup.dismiss();
        });
        layout.findViewById(R.id.ln_terakhirbaca).setOnClickListener(view -> {
            ((SurahActivity) mActivity).lastReadAction(this.tsId, this.taId);
            popup.dismiss();
        });
        layout.findViewById(R.id.ln_closepopup).setOnClickListener(view -> popup.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position) {
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int surahId, int ayaId) {
        // Plays the given verse and marks it both as the range-repeat start and as the selected
        // row, then brings it to the top.
        audioPlayer(surahId, ayaId);
        adapter.setSelectionMultiRepeat(ayaId);
        adapter.setSelection(ayaId);
        linearLayoutManager.scrollToPositionWithOffset(ayaId, 0);
    }

    /**
     * Only the first call after a resume moves the pager to item 1, because it clears
     * istabCurrentTime. Each call highlights the row, also as the range start in multi-repeat
     * mode, and scrolls it to the top.
     */
    private void setListSelection(int position) {
        if (SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(1);
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position) {
        if (mActivity != null) {
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(position);
                audioPlayer(tsId, position);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    /**
     * execute().get() blocks the calling thread until the task finishes; either exception is
     * printed and null is returned, and that null then reaches the adapter.
     */
    private List<Surah> getSurahList() {
        ReadJsonSurahAsyntask syntask = new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount);
        try {
            return syntask.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A failure in playAudio is printed only; the completion listener is still attached to
     * PlayService.mediaPlayer.
     */
    public void audioPlayer(int surahId, int ayaId){
        try {
            PlayService.playAudio(mActivity, surahId, ayaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checked in order: single-verse repeat, then the end of a repeat range, then normal
        // stepping.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, ayaId);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(1);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);
            }else if (PlayService.ismultiRepeatAudio && ayaId == PlayService.endrepeat){
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, PlayService.startrepeat);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(1);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            }else {
                if (PlayService.isplayingAudio) {
                    int position;
                    // Stepping backwards from verse 0 leaves this page: the player menu is hidden
                    // if surah surahId - 1 has no audio files, istabprevPlaying is raised, and the
                    // pager moves to item 2.
                    if (PlayService.isprevAudio) {
                        if (ayaId == 0) {
                            LocalAudioManager audioManager = new LocalAudioManager(mActivity);
                            if (!audioManager.checkStatusFiles(surahId - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(2);
                            return;
                        } else {
                            position = ayaId - 1;
                        }
                    } else {
                        position = ayaId + 1;
                    }
                    // The next index must stay below lvsize. With lvsize 6, finishing index 5
                    // gives 6, which takes the end branch.
                    if (position < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(position);
                        audioPlayer(surahId, position);
                    } else {
                        // Past the last row playback stops and the selection clears. istabPlaying
                        // is raised for the onResume of the page at pager item 0, and the menu is
                        // hidden if surah surahId + 1 has no audio files.
                        LocalAudioManager audioManager = new LocalAudioManager(mActivity);
                        if (!audioManager.checkStatusFiles(surahId+1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        PlayService.isplayingAudio = false;
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(0);
                    }
                } else {
                    // When playback was not marked as running, the finished player is released and
                    // the highlight removed.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
