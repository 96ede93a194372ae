/*
 * Shows one surah as a scrolling list of ayat inside a tabbed pager and plays its audio one aya at
 * a time. onActivityCreated loads the list through ReadJsonSurahAsyntask, binds it to the adapter
 * and sends row taps to listOnSelected, whose popup offers play, share, bookmark and last-read
 * actions. audioPlayer's completion listener moves on to the next or previous row and handles
 * single and range repeat. At either end of the list it sets a PlayService flag and moves the
 * pager to another tab. onResume reads these static flags in PlayService, ParamService and
 * SettingService to continue playback or jump to an aya once this tab is shown.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.annotation.SuppressLint;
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

public class TabSurah083 extends Fragment implements FragmentInterface {

    private RecyclerView mRecyclerView;

    private List<Surah> mSurahList;

    /**
     * Row count of the adapter, taken once after binding; audioPlayer compares the next index
     * against it to find the end of the list, and onResume uses lvsize - 1 as the last row.
     */
    private int lvsize;
    /**
     * Pager also used by TabSurah084; calling setCurrentItem on it is how playback passes from one
     * tab to another.
     */
    private ViewPager titleIndicator;
    private String surahno;
    private int basmallah;
    private String surahplace;
    private String surahname;
    private String ayacount;
    /**
     * Host activity cached in onAttach; every view lookup, popup and helper below needs it set
     * before onActivityCreated runs.
     */
    private Activity mActivity;
    private CustomLayoutManager linearLayoutManager;
    private SurahRecyclerViewAdapter adapter;
    /**
     * Surah and aya of the last tapped row, kept in fields so the popup listeners and
     * resultAfterDownload act on that row after listOnSelected has returned.
     */
    private int tsId;
    private int taId;
    /**
     * Image of the most recently tapped row, handed to the activity's share action.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_surah_083, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments for ReadJsonSurahAsyntask in getSurahList; they must be set before the first
        // load, and onResume and onConfigurationChanged reuse them.
        surahno = "surah_083";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Golongan yang Curang";
        ayacount = "36 Ayat";

        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);

        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_083);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        
        // Set only here; reloading the list in onResume does not refresh it.
        lvsize = adapter.getItemCount();

        // On a row tap, keep the row bitmap for sharing, then open the action popup with the row's
        // surah and aya numbers from the adapter and its list position.
        adapter.setOnItemClickListener((itemView, position, aBitmap) -> {
            bitmap = aBitmap;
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
        // Detaches the adapter from the RecyclerView before the view goes away; the adapter object
        // stays in the field, and onResume swaps new data into it.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Arms a one-time pager jump: the next setListSelection or repeat step moves the pager to
        // item 31 and clears the flag.
        SettingService.istabCurrentTime = true;

        // istabPlaying is set by another tab's completion listener when forward playback runs past
        // its last row, so playback continues here from row 0; istabprevPlaying is the backward
        // case and restarts from row lvsize - 1. Otherwise a pending jump for surah 83 scrolls to
        // ParamService.ayaPara and is cleared so it runs only once.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(83, 0);
        } else if (PlayService.istabprevPlaying) {
            PlayService.istabprevPlaying = false;
            setListSelection(lvsize - 1);
            audioPlayer(83, lvsize - 1);
        } else if (ParamService.suraPara == 83) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape and portrait both reload the list and swap it in the same way.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void listOnSelected(int surahNo, int ayaNo, int position) {
        // Stored in fields because the popup listeners below run after this method has returned.
        tsId = surahNo;
        taId = ayaNo;

        final LayoutInflater aInflater = (LayoutInflater) mActivity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = aInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView txttitle = (TextView) popupView.findViewById(R.id.texttitle);
        String title = String.format(getString(R.string.title_surah), "Al-Muthaffifiin", taId);
        txttitle.setText(title);

        LinearLayout lnplaymurottal = (LinearLayout) popupView.findViewById(R.id.ln_playmurottal);
        lnplaymurottal.setOnClickListener(view -> {
            // Row 0 has no play action; the popup stays open.
            if (position == 0) return;

            // Stop any current audio first; an active single or range repeat is switched off and
            // its button reset, so the chosen aya plays normally.
            if (PlayService.isplayingAudio) {
                PlayService.releaseMediaPlayer();
                if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                    PlayService.ismultiRepeatAudio = false;
                    PlayService.isrepeatAudio = false;
                    SettingLayout settingLayout = new SettingLayout(mActivity);
                    settingLayout.RepeatSurahButtonDefault();
                }
            }

            LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
            // With this surah's audio stored locally, play at once: aya 1 maps to row 0 and audio
            // id 0, and any other aya selects its list position and plays audio id taId. Without
            // the files, the player menu is hidden, playback is marked stopped and a download
            // popup opens for this surah and position.
            if (localAudioManager.checkStatusFiles(tsId)) {
                if (taId == 1) {
                    setListSelection(0);
                    audioPlayer(tsId, 0);
                } else {
                    setListSelection(position);
                    audioPlayer(tsId, taId);
                }

                SettingLayout settingLayout = new SettingLayout(mActivity);
                settingLayout.ShowMenuMediaPlayer();
            } else {
                SettingLayout settingLayout = new SettingLayout(mActivity);
                settingLayout.HideMenuMediaPlay();
                PlayService.isplayingAudio = false;
                DownloadSingleSurah doAudio = new DownloadSingleSurah(mActivity, tsId, position);
                doAudio.showPopup();
            }

            popupWindow.dismiss();
        });

        LinearLayout lnshareaya = (LinearLayout) popupView.findViewById(R.id.ln_shareaya);
        lnshareaya.setOnClickListener(view -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout lntambahbookmark = (LinearLayout) popupView.findViewById(R.id.ln_tambahbookmark);
        lntambahbookmark.setOnClickListener(view -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            bookmarkWindow.showPopup();
            popupWindow.dismiss();
        });

        LinearLayout lnterakhirbaca = (LinearLayout) popupView.findViewById(R.id.ln_terakhirbaca);
        lnterakhirbaca.setOnClickListener(view -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        LinearLayout lnclosepopup = (LinearLayout) popupView.findViewById(R.id.ln_closepopup);
        lnclosepopup.setOnClickListener(view -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int ayano) {
        linearLayoutManager.scrollToPositionWithOffset(ayano, 0);
    }

    @Override
    public void setRepeatSelection(int suraid, int ayano) {
        audioPlayer(suraid, ayano);
        adapter.setSelectionMultiRepeat(ayano);
        adapter.setSelection(ayano);
        linearLayoutManager.scrollToPositionWithOffset(ayano, 0);
    }

    /**
     * Highlights row aId and scrolls it to the top. On the first call after onResume it also moves
     * the pager to item 31 and clears istabCurrentTime, so later calls leave the pager alone.
     * During range repeat the row is also marked as a repeat row.
     */
    private void setListSelection(int aId) {
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(31);
            SettingService.istabCurrentTime = false;
        }

        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(aId);
        }
        adapter.setSelection(aId);
        linearLayoutManager.scrollToPositionWithOffset(aId, 0);
    }

    @Override
    public void resultAfterDownload(int ayaNo) {
        if (mActivity != null) {
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(ayaNo);
                audioPlayer(tsId, ayaNo);
            }

            SettingLayout settingLayout = new SettingLayout(mActivity);
            settingLayout.ShowMenuMediaPlayer();
        }
    }

    /**
     * Loads the list by blocking on the task's get(); returns null if loading fails or the wait is
     * interrupted, and callers pass that null on to the adapter.
     */
    private List<Surah> getSurahList() {
        try {
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace,
                    surahname, ayacount)
                    .execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Plays one aya through PlayService, then attaches a completion listener to the player
     * PlayService holds at that point. Each chained call registers again on the new player, so
     * playback advances one aya per completion. Exceptions from playAudio are printed, and the
     * listener is attached anyway.
     */
    private void audioPlayer(int suraId, final int ayaId) {
        try {
            PlayService.playAudio(mActivity, suraId, ayaId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat: replay the same aya and mark it again, moving the pager once if a
            // resume is pending.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(suraId, ayaId);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(31);
                    SettingService.istabCurrentTime = false;
                }

                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);
            } else if (PlayService.ismultiRepeatAudio && ayaId == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(suraId, PlayService.startrepeat);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(31);
                    SettingService.istabCurrentTime = false;
                }

                setListSelection(PlayService.startrepeat);
            } else if (PlayService.isplayingAudio) {
                int nextId;
                // Backward mode: going past row 0 leaves this tab. istabprevPlaying tells the
                // receiving tab's onResume to start from its last row, and the player menu is
                // hidden if surah suraId - 1 has no local audio.
                if (PlayService.isprevAudio) {
                    if (ayaId == 0) {
                        LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                        if (!localAudioManager.checkStatusFiles(suraId - 1)) {
                            SettingLayout settingLayout = new SettingLayout(mActivity);
                            settingLayout.HideMenuMediaPlay();
                        }
                        PlayService.istabprevPlaying = true;
                        titleIndicator.setCurrentItem(32);
                        return;
                    }
                    nextId = ayaId - 1;
                } else {
                    nextId = ayaId + 1;
                }

                // Step within the list. If lvsize were 37, finishing row 35 plays row 36.
                // Finishing row 36 gives 37, which is not below lvsize, so the highlight is
                // cleared, istabPlaying is set for the receiving tab and the pager moves to item
                // 30; the player menu is hidden if surah suraId + 1 has no local audio.
                if (nextId < lvsize) {
                    PlayService.releaseMediaPlayer();
                    setListSelection(nextId);
                    audioPlayer(suraId, nextId);
                } else {
                    LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                    if (!localAudioManager.checkStatusFiles(suraId + 1)) {
                        SettingLayout settingLayout = new SettingLayout(mActivity);
                        settingLayout.HideMenuMediaPlay();
                    }

                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    PlayService.istabPlaying = true;
                    titleIndicator.setCurrentItem(30);
                }
            } else {
                PlayService.releaseMediaPlayer();
                adapter.setClearSelected();
            }
        });
    }
}
