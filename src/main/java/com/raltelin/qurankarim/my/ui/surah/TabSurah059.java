/*
 * Shows one surah's ayat as a RecyclerView tab inside the Activity's ViewPager and drives
 * aya-by-aya audio playback for it. onAttach keeps the Activity, and onActivityCreated sets the
 * surah metadata, loads the list through a JSON task it waits on, and wires up the adapter and the
 * item click. onResume reloads the list and acts on hand-offs left in static flags of PlayService,
 * ParamService and SettingService. Tapping an aya opens a popup that can play, share, bookmark or
 * mark it as last read. audioPlayer plays one aya and installs a completion listener that repeats
 * it, loops a range, or steps to the next aya, moving the pager at the surah's ends.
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

public class TabSurah059 extends Fragment implements FragmentInterface {

    /**
     * Surah and aya ids of the aya last tapped. listOnSelected sets them, and the popup actions
     * and resultAfterDownload read them later.
     */
    private int taId, tsId;
    private List<Surah> mSurahList;
    private CustomLayoutManager linearLayoutManager;
    /**
     * Arguments for ReadJsonSurahAsyntask. onActivityCreated assigns them before the first
     * getSurahList call, which reads them.
     */
    private String surahno, ayacount, surahplace, surahname;
    /**
     * lvsize is the adapter's item count, taken once in onActivityCreated; forward playback stops
     * when the next position reaches it. It is not updated when onResume or onConfigurationChanged
     * swap in a new list.
     */
    private int lvsize, basmallah;
    private Activity mActivity;
    private SurahRecyclerViewAdapter adapter;
    private RecyclerView mRecyclerView;
    private ViewPager titleIndicator;
    /**
     * Icon bitmap the adapter passed with the last click, kept so the popup's share action can
     * hand it to SurahActivity.
     */
    private Bitmap bitmap;

    public TabSurah059() {
        super();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity; the share and last-read actions further
        // cast it to SurahActivity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter so the RecyclerView no longer holds it once the view is destroyed.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations rebuild the list from JSON and swap it in the same way.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ////Surah metadata, then the RecyclerView with its item click listener.////

        surahno = "surah_059";
        // basmallah is 1 for this surah and goes to the JSON reader with the other metadata.
        basmallah = 1;
        surahplace = "Madinah";
        surahname = "Pengusiran";
        ayacount = "24 Ayat";

        // The pager is part of the Activity layout, not this fragment's view, so it is looked up
        // on mActivity.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_059);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        lvsize = adapter.getItemCount();

        // The adapter maps the clicked position to surah and aya numbers for the ids, while the
        // raw position is still passed on for list selection.
        adapter.setOnItemClickListener((v, position, iconBitmap) -> {
            bitmap = iconBitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_059, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ////Reload the list and swap it into the adapter////
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Records that the pager still has to be pointed at this tab. setListSelection and the
        // completion listener consume this flag once.
        SettingService.istabCurrentTime = true;
        // A completion listener sets istabPlaying when it runs past the end of a surah and moves
        // the pager. The tab shown next then starts playing from position 0, as this branch does
        // for surah 59.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(59, 0);
        } else if (ParamService.suraPara == 59) {
            // A pending jump request for surah 59 scrolls to the requested aya. suraPara is reset
            // so the request is honoured only once.
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void listOnSelected(int sura, int aya, final int selectedItemIndex) {
        // Kept in fields because the popup listeners below run after this method returns.
        tsId = sura;
        taId = aya;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_surah, null);
        // The popup covers the whole screen with a transparent background and closes on a touch
        // outside it.
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setOutsideTouchable(true);
        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
        pw.showAsDropDown(layout);

        TextView textTitle = layout.findViewById(R.id.texttitle);
        // The title combines the fixed surah name with the tapped aya number.
        String title = String.format(getString(R.string.title_surah), "Al-Hasyr", taId);
        textTitle.setText(title);

        LinearLayout LayerPlayMurottal = layout.findViewById(R.id.ln_playmurottal);
        LayerPlayMurottal.setOnClickListener(v -> {
            // The play button does nothing for position 0, and the popup stays open.
            if (!(selectedItemIndex == 0)) {
                // Any running audio is released first. An active single or range repeat is
                // switched off and its button reset, so the new playback starts without repeat.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        SettingLayout settingLayout = new SettingLayout(mActivity);
                        settingLayout.RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager lam = new LocalAudioManager(mActivity);
                // Plays only when this surah's audio files are present. Otherwise it hides the
                // player menu and shows a download popup, which later reports back through
                // resultAfterDownload with the same position.
                if (lam.checkStatusFiles(tsId)) {
                    // Aya 1 plays audio id 0 and selects row 0. Any other aya plays under its own
                    // aya number and selects the tapped row.
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(selectedItemIndex);
                        audioPlayer(tsId, taId);
                    }
                    SettingLayout settingLayout = new SettingLayout(mActivity);
                    settingLayout.ShowMenuMediaPlayer();
                } else {
                    ////Hide the button and text for media audio////
                    SettingLayout settingLayout = new SettingLayout(mActivity);
                    settingLayout.HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, tsId, selectedItemIndex);
                    downloadSingleSurah.showPopup();
                }
                pw.dismiss();
            }
        });

        LinearLayout LayerShareAya = layout.findViewById(R.id.ln_shareaya);
        LayerShareAya.setOnClickListener(v -> {
            // Share and last-read both require the host Activity to be a SurahActivity.
            SurahActivity surahActivity = (SurahActivity) mActivity;
            surahActivity.OnClickShare(bitmap);
            pw.dismiss();
        });

        LinearLayout LayerAddBookmark = layout.findViewById(R.id.ln_tambahbookmark);
        LayerAddBookmark.setOnClickListener(v -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            bookmarkWindow.showPopup();
            pw.dismiss();
        });

        LinearLayout LayerLastRead = layout.findViewById(R.id.ln_terakhirbaca);
        LayerLastRead.setOnClickListener(v -> {
            SurahActivity surahActivity = (SurahActivity) mActivity;
            surahActivity.lastReadAction(tsId, taId);
            pw.dismiss();
        });

        LinearLayout LayerClose = layout.findViewById(R.id.ln_closepopup);
        LayerClose.setOnClickListener(v -> pw.dismiss());
    }

    @Override
    public void setScrolltoPosition(int ayaId) {
        // Scrolls so the row sits at the top of the list with no offset.
        linearLayoutManager.scrollToPositionWithOffset(ayaId, 0);
    }

    @Override
    public void setRepeatSelection(int tabId, int ayaId) {
        ////Repeat for surah////
        audioPlayer(tabId, ayaId);
        // Used when a range repeat starts: the row gets both the range-repeat mark and the normal
        // selection.
        adapter.setSelectionMultiRepeat(ayaId);
        adapter.setSelection(ayaId);
        linearLayoutManager.scrollToPositionWithOffset(ayaId, 0);
    }

    private void setListSelection(final int selectedId) {
        // The first selection after onResume moves the pager to index 55 and clears the flag, so
        // later selections during the same visit leave the pager alone.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(55);
            SettingService.istabCurrentTime = false;
        }
        // The range-repeat highlight is added only while range repeat is on.
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(selectedId);
        }
        adapter.setSelection(selectedId);
        linearLayoutManager.scrollToPositionWithOffset(selectedId, 0);
    }

    @Override
    public void resultAfterDownload(int selectedId) {
        if (mActivity != null) {
            // Follows the play button's choice for aya 1. Otherwise, unlike the play button, it
            // plays the row position selectedId rather than taId.
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(selectedId);
                audioPlayer(tsId, selectedId);
            }
            SettingLayout settingLayout = new SettingLayout(mActivity);
            settingLayout.ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        // Stays null if the task fails or the wait is interrupted, and the caller then swaps in
        // null.
        List<Surah> listSurah = null;
        try {
            ReadJsonSurahAsyntask ayaSurahAsyntask = new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount);
            // get() blocks the calling thread until the task finishes, so the list is complete
            // when this returns.
            listSurah = ayaSurahAsyntask.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return listSurah;
    }

    private void audioPlayer(final int surahId, final int ayaId) {

        ////Check selected item and play it////
        try {
            // Failures of playAudio are only printed, and the listener below is still set on
            // PlayService.mediaPlayer.
            PlayService.playAudio(mActivity, surahId, ayaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each audioPlayer call registers a new listener that captures its own surahId and ayaId,
        // so chained calls move through the surah one aya per completion.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat: releases the player and replays the same aya, keeping its row marked.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, ayaId);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(55);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);
            } else if (PlayService.ismultiRepeatAudio && ayaId == PlayService.endrepeat) {
                // Range repeat: when the aya at endrepeat finishes, playback jumps back to
                // startrepeat. For example, with startrepeat 3 and endrepeat 7, finishing 7
                // restarts at 3, while finishing 5 falls through and plays 6.
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(55);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
                //change sura control
                if (!PlayService.isplayingAudio) {
                    // Playback was stopped elsewhere, so the player is released and the highlight
                    // cleared without advancing.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else if (PlayService.isprevAudio) {
                    // Backward playback at position 0 moves the pager to index 56, one above
                    // setListSelection's index, and sets istabprevPlaying. It first hides the
                    // player menu if the files for surahId - 1, for example surah 58, are missing.
                    if (ayaId == 0) {
                        ////Check file sura if exist////
                        LocalAudioManager lam = new LocalAudioManager(mActivity);
                        if (!lam.checkStatusFiles(surahId - 1)) {
                            SettingLayout settingLayout = new SettingLayout(mActivity);
                            settingLayout.HideMenuMediaPlay();
                        }
                        PlayService.istabprevPlaying = true;
                        titleIndicator.setCurrentItem(56);
                    } else {
                        // Away from position 0, it plays the position one below ayaId.
                        int nextId = ayaId - 1;
                        if (nextId < lvsize) {
                            PlayService.releaseMediaPlayer();
                            setListSelection(nextId);
                            audioPlayer(surahId, nextId);
                        } else {
                            ////Check file sura if exist////
                            LocalAudioManager lam = new LocalAudioManager(mActivity);
                            if (!lam.checkStatusFiles(surahId + 1)) {
                                SettingLayout settingLayout = new SettingLayout(mActivity);
                                settingLayout.HideMenuMediaPlay();
                            }
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                            PlayService.istabPlaying = true;
                            titleIndicator.setCurrentItem(54);
                        }
                    }
                } else {
                    // Forward playback. For example, with lvsize 25, finishing position 23 plays
                    // 24, and finishing 24 gives nextId 25, which is not below lvsize, so the
                    // surah is done.
                    int nextId = ayaId + 1;
                    if (nextId < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(nextId);
                        audioPlayer(surahId, nextId);
                    } else {
                        ////Check file sura if exist////
                        LocalAudioManager lam = new LocalAudioManager(mActivity);
                        // At the end, the player menu is hidden if the next surah's files are
                        // missing. Then istabPlaying is set and the pager moves to index 54, one
                        // below setListSelection's index, so the tab shown there can resume from
                        // its position 0.
                        if (!lam.checkStatusFiles(surahId + 1)) {
                            SettingLayout settingLayout = new SettingLayout(mActivity);
                            settingLayout.HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(54);
                    }
                }
            }
        });
    }


}
