/*
 * Shows the verses of surah 10 in a pager tab and plays their recitation verse by verse. Row 0
 * holds the basmallah and counts as a playable index: handed-over playback starts there, tapping
 * verse 1 plays from there, and backward playback stops there. onAttach must run before
 * onActivityCreated, which loads the list through a blocking reader task and wires the adapter,
 * layout manager and row taps. A popup per tapped row offers play, share, bookmark and last-read
 * actions. audioPlayer's completion listener chains verses, repeats and tab switches through
 * static flags shared with the other tabs.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class TabSurah010 extends Fragment implements FragmentInterface {

    private RecyclerView mRecyclerView;
    private CustomLayoutManager linearLayoutManager;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    private String surahno, surahplace, surahname, ayacount;
    /**
     * lvsize is the row count taken once at creation, including the basmallah row; the completion
     * listener treats an index reaching it as the end of the surah.
     */
    private int basmallah, lvsize;
    /**
     * Last tapped surah and verse; the popup lambdas and resultAfterDownload read these after
     * listOnSelected returns, so a later tap replaces them.
     */
    private int tsId, taId;
    private ViewPager titleIndicator;
    private Activity mActivity;
    /**
     * Row image from the last click, used only by the share action.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_010, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        surahno = "surah_010";
        // The flag is handed to the reader; in this tab index 0 is then a playable row, and taId
        // doubles as the list position in every playback call.
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Nabi Yunus a.s";
        ayacount = "109 Ayat";
        // Found on the activity, so the pager must live in the activity layout, not in this
        // fragment's view.
        titleIndicator = mActivity.findViewById(R.id.titles);
        // May be null if the reader task fails, and that value goes straight into the adapter.
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_010);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Captured here only, so the reloads in onResume and onConfigurationChanged do not update
        // it.
        lvsize = adapter.getItemCount();

        // Keeps the clicked row's bitmap for sharing and reads the surah and verse numbers from
        // the adapter for the popup.
        adapter.setOnItemClickListener((view, position, bmp) -> {
            bitmap = bmp;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Must be set before onActivityCreated, which uses mActivity for every lookup.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter so the RecyclerView no longer holds it once the view is gone.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Re-armed on each resume so the first selection afterwards moves the pager to this tab
        // once.
        SettingService.istabCurrentTime = true;

        // Playback that ran off the end of the neighbouring surah continues here from index 0, the
        // basmallah row; the flag is cleared so later resumes do not restart it.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(10, 0);
        } else {
            // A pending request to open surah 10 at ayaPara; resetting suraPara to 0 limits the
            // scroll to this one resume.
            if (ParamService.suraPara == 10) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait both reload and swap the list; an undefined orientation changes
        // nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsId, int taId, final int position) {
        this.tsId = tsId;
        this.taId = taId;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupview = inflater.inflate(R.layout.popup_surah, null);
        final PopupWindow pw = new PopupWindow(popupview, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setOutsideTouchable(true);
        pw.showAtLocation(popupview, Gravity.CENTER, 0, 0);
        pw.showAsDropDown(popupview);
        TextView texttitle = popupview.findViewById(R.id.texttitle);
        final String soorTitle = "Yunus";
        // Title is the fixed surah name and the verse number, passed through the title_surah
        // format string.
        String suratItem = String.format(getString(R.string.title_surah), soorTitle, this.taId);
        texttitle.setText(suratItem);
        LinearLayout ln_playmurottal = popupview.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener((View v) -> {
            // Row 0 ignores the play action, and the popup then stays open.
            if (position != 0) {
                // Stops any running recitation and turns off single and range repeat, resetting
                // the repeat button, before the new verse starts.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // Without the surah's audio files, the player menu is hidden, playing is marked
                // off and a download popup opens for this surah and row.
                if (new LocalAudioManager(mActivity).checkStatusFiles(this.tsId)) {
                    // the first aya starts from the basmallah row
                    if (this.taId == 1) {
                        // Example: tapping verse 1 selects row 0 and plays index 0; when that
                        // finishes, the listener advances to index 1.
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
                pw.dismiss();
            }
        });
        LinearLayout ln_shareaya = popupview.findViewById(R.id.ln_shareaya);
        ln_shareaya.setOnClickListener((View v) -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            pw.dismiss();
        });
        LinearLayout ln_tambahbookmark = popupview.findViewById(R.id.ln_tambahbookmark);
        ln_tambahbookmark.setOnClickListener((View v) -> {
            new BookmarkWindow(mActivity, this.tsId, this.taId).showPopup();
            pw.dismiss();
        });
        LinearLayout ln_terakhirbaca = popupview.findViewById(R.id.ln_terakhirbaca);
        ln_terakhirbaca.setOnClickListener((View v) -> {
            ((SurahActivity) mActivity).lastReadAction(this.tsId, this.taId);
            pw.dismiss();

        });
        LinearLayout ln_closepopup = popupview.findViewById(R.id.ln_closepopup);
        ln_closepopup.setOnClickListener((View v) -> pw.dismiss());
    }

    @Override
    public void setScrolltoPosition(int verseNo) {
        linearLayoutManager.scrollToPositionWithOffset(verseNo, 0);
    }

    @Override
    public void setRepeatSelection(int tsId, int taId) {
        audioPlayer(tsId, taId);
        adapter.setSelectionMultiRepeat(taId);
        adapter.setSelection(taId);
        linearLayoutManager.scrollToPositionWithOffset(taId, 0);
    }

    private void setListSelection(int position) {
        // switch the pager to this surah's tab once
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(104);
            SettingService.istabCurrentTime = false;
        }
        // Range highlight only while range repeat is on; the plain selection and scroll always
        // happen.
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position) {
        if(mActivity != null){
            if(this.taId == 1){
                setListSelection(0);
                audioPlayer(tsId, 0);
            }else{
                setListSelection(position);
                audioPlayer(tsId, position);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    /**
     * Waits on get(), blocking the caller until the list is built; an interruption or task failure
     * is printed and null is returned.
     */
    private List<Surah> getSurahList() {
        try {
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every branch of the listener that keeps playing re-enters audioPlayer, which installs a new
     * listener on PlayService.mediaPlayer capturing the new index.
     */
    private void audioPlayer(int tsId, final int taId) {
        try {
            PlayService.playAudio(mActivity, tsId, taId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer.setOnCompletionListener((MediaPlayer mediaPlayer) -> {
            // Single repeat restarts the same index and refreshes its repeat highlight.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsId, taId);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(104);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(taId);
                adapter.setSelection(taId);
            } else if (PlayService.ismultiRepeatAudio && taId == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsId, PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(104);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
                // Playback was stopped meanwhile, so the player is released and the highlight
                // cleared without moving on.
                if (!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else {
                    int next_taId;
                    if (PlayService.isprevAudio) {
                        // Backward playback stops at index 0, the basmallah row, and hands over to
                        // the previous surah's tab through istabprevPlaying, hiding the menu first
                        // if that surah's files are missing.
                        if (taId == 0) {
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(tsId - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            // continue on the previous surah's tab
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(105);
                            return;
                        }
                        next_taId = taId - 1;
                    } else {
                        next_taId = taId + 1;
                    }
                    // Example: with 110 rows, finishing index 108 plays 109; finishing 109 gives
                    // 110, which is not below lvsize, so the highlight is cleared and istabPlaying
                    // hands playback to the next tab.
                    if (next_taId < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(next_taId);
                        audioPlayer(tsId, next_taId);
                    } else {
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(tsId + 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        // continue on the next surah's tab
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(103);
                    }
                }
            }
        });
    }

}
