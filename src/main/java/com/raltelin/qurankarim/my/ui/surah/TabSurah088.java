/*
 * Shows one surah as a verse list and drives its recitation verse by verse. The list is read by
 * ReadJsonSurahAsyntask, waiting for the result on the calling thread, and given to
 * SurahRecyclerViewAdapter. A tap on a row opens a popup with play, share, bookmark, last-read and
 * close actions. Audio runs on the static PlayService player, and each completion callback chooses
 * the next track and re-enters audioPlayer. Coordination with neighbouring tabs goes only through
 * static flags in PlayService, SettingService and ParamService and the host's ViewPager. Fields
 * set in onAttach and onActivityCreated are required by onResume and the callbacks.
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

/**
 * One page of the host's ViewPager; the host has to be a SurahActivity, because the share and
 * last-read actions cast mActivity to it.
 */
public class TabSurah088 extends Fragment implements FragmentInterface {

    private Activity mActivity;
    private ViewPager titleIndicator;

    private String surahno,surahplace,surahname,ayacount;
    /**
     * lvsize is the item count captured once after the adapter is built; the completion handler
     * compares the next track index against it.
     */
    private int basmallah,lvsize;

    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    /**
     * tsId and taId keep the sura and aya numbers of the row last tapped, for the popup actions
     * and resultAfterDownload; bitmap is the tapped row's image for sharing.
     */
    private int tsId,taId; private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tab_surah_088, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_088";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Hari Pembalasan";
        ayacount = "26 Ayat";

        titleIndicator = mActivity.findViewById(R.id.titles);

        // Read first, since the adapter constructor below needs the list.
        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_088);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        lvsize = adapter.getItemCount();

        // Only the row position comes from the adapter; the sura and aya numbers are fetched by
        // position, and the position becomes sCount.
        adapter.setOnItemClickListener((view, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity)context;
    }

    @Override
    public void onDestroyView() {
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Reloads the list on every resume and arms istabCurrentTime, so the first later row
        // selection also moves the pager to this tab.
        SettingService.istabCurrentTime = true;
        // istabPlaying is left set by a tab whose playback ran past its last verse; TabSurah087
        // sets it before moving to page 26, the page this tab selects for itself, and it is
        // consumed here to play surah 88 from row 0.
        if (PlayService.istabPlaying == true) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(88, 0);
        } else if (ParamService.suraPara == 88) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int currentTask, int position,int sCount) {
        tsId = currentTask;
        taId = position;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_surah, null);
        PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        popup.showAsDropDown(layout);

        TextView textsurahnama = layout.findViewById(R.id.texttitle);
        String s_count = String.format(getString(R.string.title_surah), "Al-Ghasyiyah", taId);
        textsurahnama.setText(s_count);

        LinearLayout ln_playmurottal = layout.findViewById(R.id.ln_playmurottal);
        LinearLayout ln_shareaya = layout.findViewById(R.id.ln_shareaya);
        LinearLayout ln_tambahbookmark = layout.findViewById(R.id.ln_tambahbookmark);
        LinearLayout ln_terakhirbaca = layout.findViewById(R.id.ln_terakhirbaca);
        LinearLayout ln_closepopup = layout.findViewById(R.id.ln_closepopup);

        ln_playmurottal.setOnClickListener(v -> {
            // The play action ignores row position 0 and leaves the popup open.
            if (sCount != 0) {
                // Current playback is released first, and active repeat modes are switched off
                // with their button reset, so the new start is not looped.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager lam = new LocalAudioManager(mActivity);
                // With this surah's audio present, playback starts; without it, the download popup
                // is shown with the row position, and playback resumes through
                // resultAfterDownload.
                if (lam.checkStatusFiles(tsId)) {
                    // Aya 1 maps to row 0 and track 0; any other aya n selects row sCount and
                    // plays track n, so aya 9 plays track 9.
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(sCount);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, sCount).showPopup();
                }
                popup.dismiss();
            }
        });

        ln_shareaya.setOnClickListener(v -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popup.dismiss();
        });

        ln_tambahbookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popup.dismiss();
        });

        ln_terakhirbaca.setOnClickListener(v -> {
            ((SurahActivity)mActivity).lastReadAction(tsId, taId);
            popup.dismiss();
        });

        ln_closepopup.setOnClickListener(v -> popup.dismiss());

    }

    @Override
    public void setScrolltoPosition(int sCount) {
        linearLayoutManager.scrollToPositionWithOffset(sCount, 0);
    }

    @Override
    public void setRepeatSelection(int tsId, int ssCount) {
        audioPlayer(tsId, ssCount);
        adapter.setSelectionMultiRepeat(ssCount);
        adapter.setSelection(ssCount);
        linearLayoutManager.scrollToPositionWithOffset(ssCount, 0);
    }

    private void setListSelection(int currentTask) {
        if (SettingService.istabCurrentTime == true) {
            // Page 26 lies between page 27, where stepping back goes, and page 25, where running
            // past the end goes; page 27 is also the page TabSurah087 selects for itself.
            titleIndicator.setCurrentItem(26);
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(currentTask);
        }
        adapter.setSelection(currentTask);
        linearLayoutManager.scrollToPositionWithOffset(currentTask, 0);
    }

    @Override
    public void resultAfterDownload(int currentTask) {
        // Skipped while mActivity is null; otherwise it plays as the play action does, using taId
        // from the last popup and currentTask as the row.
        if (mActivity != null) {
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(currentTask);
                audioPlayer(tsId, currentTask);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    /**
     * Gives back the task result, or null if get throws either exception; the caller passes it to
     * the adapter unchecked.
     */
    private List<Surah> getSurahList(){
        List<Surah> userList = null;
        try {
            userList = new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return userList;
    }

    /**
     * Starts track sCount of surah surahIds and sets a completion listener on the shared player.
     * That listener calls audioPlayer again for the following track, so playback continues one
     * verse per callback. Exceptions from playAudio are only logged, and the listener is then set
     * on whatever PlayService.mediaPlayer holds.
     */
    private void audioPlayer(int surahIds, int sCount) {
        try {
            PlayService.playAudio(mActivity, surahIds, sCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahIds, sCount);
                if (SettingService.istabCurrentTime == true) {
                    titleIndicator.setCurrentItem(26);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(sCount);
                adapter.setSelection(sCount);

            } else if (PlayService.ismultiRepeatAudio && sCount == PlayService.endrepeat) { //ismultiRepeat

                // Multi-repeat wraps at its end: with startrepeat 2 and endrepeat 5, completing
                // track 5 restarts track 2, and tracks before 5 fall through to the normal
                // advance.
                PlayService.releaseMediaPlayer();
                audioPlayer(surahIds, PlayService.startrepeat);

                if (SettingService.istabCurrentTime == true) {
                    titleIndicator.setCurrentItem(26);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else if (!PlayService.isplayingAudio) {

                // With isplayingAudio false the chain stops here: release the player and clear the
                // highlight.
                PlayService.releaseMediaPlayer();
                adapter.setClearSelected();

            } else {
                int nextTrack;
                if (PlayService.isprevAudio) {

                    // Going backwards past track 0 hands over to the previous surah:
                    // istabprevPlaying is set and the pager moves to page 27, after hiding the
                    // menu if that surah's files are missing.
                    if (sCount == 0) {
                        int surahPrevIDs = surahIds - 1;
                        LocalAudioManager lam = new LocalAudioManager(mActivity);
                        if (lam.checkStatusFiles(surahPrevIDs) == false) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.istabprevPlaying = true;
                        int tabPrev = 27;
                        titleIndicator.setCurrentItem(tabPrev);

                        return;
                    } else {
                        nextTrack = sCount-1;
                    }

                } else {
                    nextTrack = sCount+1;
                }

                // Forward example: with lvsize 27, finishing track 25 plays 26, while finishing 26
                // gives 27, not below lvsize, so the next surah's tab takes over.
                if (nextTrack < lvsize) {
                    PlayService.releaseMediaPlayer();
                    setListSelection(nextTrack);
                    audioPlayer(surahIds, nextTrack);
                } else {
                    int surahNextIDs = surahIds + 1;
                    int tabNext = 25;

                    LocalAudioManager lam = new LocalAudioManager(mActivity);
                    if (lam.checkStatusFiles(surahNextIDs) == false) {
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    // Set before switching pages, so the onResume of the tab that resumes next
                    // plays its surah from row 0.
                    PlayService.istabPlaying  = true;
                    titleIndicator.setCurrentItem(tabNext);

                }
            }
        });
    }

}
