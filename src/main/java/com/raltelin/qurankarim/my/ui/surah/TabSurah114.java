/*
 * Shows surah_114 as a list of verse rows from ReadJsonSurahAsyntask, with a popup per tapped
 * verse for audio playback, sharing, bookmarking and recording the last read position. Playback
 * uses the static PlayService: audioPlayer starts a verse and attaches a completion listener that
 * repeats it, loops a range, or steps through rows. Stepping before verse 0 hands over to pager
 * item 1, while reaching the end of the list stops playback without handing over. Static flags set
 * on other pages are read in onResume, which starts playback or scrolls to a requested verse.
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

public class TabSurah114 extends Fragment implements FragmentInterface {

    /**
     * Assigned in onAttach and used for context, system services and view lookups in the host
     * activity.
     */
    private Activity mActivity;
    private CustomLayoutManager linearLayoutManager;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    private ViewPager titleIndicator;

    /**
     * Bitmap from the most recent row click, sent by the share action.
     */
    private Bitmap bitmap;

    private String surahno, surahplace, surahname, ayacount;
    /**
     * tsId and taId hold the surah and verse of the last tapped row for deferred handlers; lvsize
     * bounds forward stepping.
     */
    private int basmallah, tsId, taId,lvsize;
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_114, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        surahno = "surah_114";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Manusia";
        ayacount = "6 Ayat";

        // Found in the host activity; setCurrentItem on it moves playback between pages.
        titleIndicator = mActivity.findViewById(R.id.titles);

        mSurahList          = getSurahList();
        adapter             = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView       = mActivity.findViewById(R.id.lv_surah_114);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Taken right after the adapter is built; later list swaps leave it unchanged.
        lvsize = adapter.getItemCount();

        // Passes the row's sura and aya numbers together with its adapter position.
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
        // Clears the adapter before the view is torn down.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list synchronously on each resume.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Makes the next setListSelection call move the pager to item 0 once.
        SettingService.istabCurrentTime = true;
        // A pending hand-off starts this surah from row 0 and is cleared first; otherwise a
        // ParamService request for surah 114 scrolls to ayaPara and is reset.
        if (PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(114,0);
        } else if (ParamService.suraPara == 114) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload the same way.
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
        // Transparent background plus outside touch makes a tap outside close the popup.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);

        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        popup.showAsDropDown(layout);

        TextView tvTitle = layout.findViewById(R.id.texttitle);
        // The title combines a fixed surah name with the tapped verse number.
        tvTitle.setText(String.format(getString(R.string.title_surah), "An-Nas", this.taId));

        layout.findViewById(R.id.ln_playmurottal).setOnClickListener(view -> {
            // The play action ignores row 0 and leaves the popup open.
            if (position != 0) {
                // Releases current audio and cancels either repeat mode before starting the new
                // verse.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager audioManager = new LocalAudioManager(mActivity);
                // Audio present: taId 1 maps to row 0 and verse 0, any other verse to the tapped
                // row and taId. Audio absent: hide the player menu and offer a download that
                // reports back through resultAfterDownload with this position.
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

        // Requires the host activity to be a SurahActivity.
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
        // Starts the verse and marks it as the range-repeat start and the current selection, then
        // scrolls to it.
        audioPlayer(surahId, ayaId);
        adapter.setSelectionMultiRepeat(ayaId);
        adapter.setSelection(ayaId);
        linearLayoutManager.scrollToPositionWithOffset(ayaId, 0);
    }

    private void setListSelection(int position) {
        // Only the first call after a resume switches the pager, because the flag is cleared here.
        if (SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(0);
            SettingService.istabCurrentTime = false;
        }
        // The range-start mark is set only while multi-repeat is on; the plain selection and
        // scroll happen every time.
        if (PlayService.ismultiRepeatAudio) adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position) {
        // Skipped while mActivity is null; otherwise taId 1 plays verse 0, and anything else plays
        // position as the verse index.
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
     * Blocks on the task's result; on either exception it prints the trace and returns null.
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
     * Attaches the listener even when playAudio threw, since the exception is only printed.
     */
    private void audioPlayer(int surahId, int ayaId) {
        try {
            PlayService.playAudio(mActivity, surahId, ayaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, ayaId);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(0);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);
            }else if (PlayService.ismultiRepeatAudio && ayaId == PlayService.endrepeat){
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, PlayService.startrepeat);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(0);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            }
            else {
                if (PlayService.isplayingAudio) {
                    int position;
                    // At verse 0 in backward mode, control passes to pager item 1 with
                    // istabprevPlaying set; the menu is hidden if the previous surah lacks audio
                    // files.
                    if (PlayService.isprevAudio) {
                        if (ayaId == 0) {
                            LocalAudioManager audioManager = new LocalAudioManager(mActivity);
                            if (!audioManager.checkStatusFiles(surahId - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(1);
                            return;
                        } else {
                            position = ayaId - 1;
                        }
                    } else {
                        position = ayaId + 1;
                    }
                    // For lvsize 7, finishing index 6 yields 7 and ends playback.
                    if (position < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(position);
                        audioPlayer(surahId, position);
                    } else {
                        // At the end it stops, clears the selection and hides the player menu, and
                        // sets no flag for another page.
                        PlayService.releaseMediaPlayer();
                        PlayService.isplayingAudio = false;
                        adapter.setClearSelected();
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }
                } else {
                    // Not marked as playing: release the player and clear the highlight.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
