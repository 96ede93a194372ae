/*
 * Shows one surah as a scrolling list of aya rows and drives recitation playback for it inside a
 * pager of surah tabs. onActivityCreated loads the rows from JSON through a blocking background
 * task and wires a row click that opens an action popup. The popup's play action hands off to
 * audioPlayer, whose completion listener chains the next aya, loops repeats, or moves the pager to
 * a neighbouring tab. Cross-tab state lives in static flags on PlayService, SettingService and
 * ParamService, so the tab the pager lands on reads, in onResume, the flags that the previous tab
 * set. mActivity must be set by onAttach before any other method runs.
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

public class TabSurah077 extends Fragment implements FragmentInterface {
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private ViewPager titleIndicator;
    private CustomLayoutManager linearLayoutManager;
    private List<Surah> mSurahList;
    private Activity mActivity;
    /**
     * lvsize caches the row count used as the forward-playback bound. tsId and taId hold the surah
     * and aya ids of the last tapped row, so the popup actions and resultAfterDownload can use
     * them after the tap.
     */
    private int lvsize, tsId, taId, basmallah;
    /**
     * Row image from the latest click, handed to the share action.
     */
    private Bitmap bitmap;
    private String surahno, ayacount, surahplace, surahname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_077, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These values are the arguments for ReadJsonSurahAsyntask, so they must be set before the
        // first getSurahList call below.
        this.surahno = "surah_077";
        this.basmallah = 1;
        this.surahplace = "Mekah";
        this.surahname = "Malaikat yang Diutus";
        this.ayacount = "50 Ayat";
        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_077);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Read once here; onResume and onConfigurationChanged swap in new lists without updating
        // it.
        lvsize = adapter.getItemCount();
        // The adapter reports the tapped row's image, and getSura and getAya give its surah and
        // aya ids. The image is stored first because the share action reads the field rather than
        // a parameter.
        adapter.setOnItemClickListener((view, position, mBitmap) -> {
            bitmap = mBitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to Activity here, and the share and last-read actions cast it further
        // to SurahActivity, so the fragment must be hosted by that activity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter so the list no longer refers to it once the view is gone;
        // onActivityCreated builds a new adapter for the next view.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the rows on every resume, blocking on the JSON task each time.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Arms setListSelection to move the pager to this tab once, on the first selection after
        // resuming.
        SettingService.istabCurrentTime = true;
        // istabPlaying is set by the previous tab's completion listener when forward playback ran
        // past its last row. Clearing it and starting at row 0 with surah id 77 carries the
        // recitation on into this surah.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(77, 0);
        } else {
            // A suraPara of 77 is a pending jump to ayaPara. It is reset so that later resumes
            // don't scroll again.
            if (ParamService.suraPara == 77) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload the list; any other orientation value leaves the current rows
        // in place.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    /**
     * Opens a full-screen, transparent, outside-touchable popup of actions for one tapped row. The
     * ids go into fields because the click lambdas and a later resultAfterDownload read them from
     * there.
     */
    @Override
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void listOnSelected(int tsId, int taId, int position) {
        this.tsId = tsId;
        this.taId = taId;

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView txtTitle = (TextView) popupView.findViewById(R.id.texttitle);
        // Fills the title_surah format with the surah's Latin name and the tapped aya id.
        txtTitle.setText(String.format(getString(R.string.title_surah), "Al-Mursalat", this.taId));

        LinearLayout lPlayMurattal = (LinearLayout) popupView.findViewById(R.id.ln_playmurottal);
        lPlayMurattal.setOnClickListener(v -> {
            // Row 0 is excluded, so tapping play for it does nothing and leaves the popup open.
            if (position != 0) {
                // Stops any current recitation first. If a repeat mode was on, both repeat flags
                // are cleared and the repeat button is reset, so the new choice plays without
                // looping.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                boolean checkfile = new LocalAudioManager(mActivity).checkStatusFiles(this.tsId);
                if (checkfile) {
                    // An aya id of 1 selects row 0 and plays index 0. Any other id selects the
                    // tapped row and plays that aya id.
                    if (this.taId == 1) {
                        setListSelection(0);
                        audioPlayer(this.tsId, 0);
                    } else {
                        setListSelection(position);
                        audioPlayer(this.tsId, this.taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    // With no local audio for the surah, the player menu is hidden, playback is
                    // marked stopped, and the download popup opens with the surah id and row
                    // position.
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, this.tsId, position).showPopup();
                }
                popupWindow.dismiss();
            }
        });

        LinearLayout lShare = (LinearLayout) popupView.findViewById(R.id.ln_shareaya);
        // Shares the bitmap captured by the item click listener; nothing is rendered here.
        lShare.setOnClickListener(v -> {
            ((SurahActivity) mActivity).OnClickShare(TabSurah077.this.bitmap);
            popupWindow.dismiss();
        });

        LinearLayout lBookmark = (LinearLayout) popupView.findViewById(R.id.ln_tambahbookmark);
        lBookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, TabSurah077.this.tsId, TabSurah077.this.taId).showPopup();
            popupWindow.dismiss();
        });

        LinearLayout lLastRead = (LinearLayout) popupView.findViewById(R.id.ln_terakhirbaca);
        lLastRead.setOnClickListener(v -> {
            ((SurahActivity) mActivity).lastReadAction(TabSurah077.this.tsId, TabSurah077.this.taId);
            popupWindow.dismiss();
        });

        LinearLayout lClose = (LinearLayout) popupView.findViewById(R.id.ln_closepopup);
        lClose.setOnClickListener(v -> popupWindow.dismiss());

    }

    @Override
    public void setScrolltoPosition(int position) {
        // Offset 0 places the target row at the top of the visible list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Used for multi-repeat: it plays aya index count, marks that row as both the repeat and the
     * current selection, and scrolls it to the top.
     */
    @Override
    public void setRepeatSelection(int tsid, int count) {
        audioPlayer(tsid, count);
        adapter.setSelectionMultiRepeat(count);
        adapter.setSelection(count);
        linearLayoutManager.scrollToPositionWithOffset(count, 0);
    }

    /**
     * Highlights and scrolls to a row. While istabCurrentTime is set, it first moves the pager to
     * index 37, the page this tab selects for itself. It then clears the flag so later selections
     * in the same visit leave the pager alone.
     */
    private void setListSelection(int position) {
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(37);
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * An aya id of 1 again maps to row 0 and index 0. Otherwise the row position serves both as
     * the selected row and as the aya index to play.
     */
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

    private List<Surah> getSurahList() {
        try {
            // execute() starts the task, and get() blocks the calling thread until its result is
            // ready.
            ReadJsonSurahAsyntask asyncTask = (ReadJsonSurahAsyntask)
                    new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute();
            return (List<Surah>) asyncTask.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // On failure or interruption the method returns null, and the callers pass that value
        // straight to the adapter.
        return null;
    }

    /**
     * Starts one aya and registers the completion listener that decides what plays next. Each
     * branch that continues releases the player and calls this method again, so the chain advances
     * one aya per completion.
     */
    private void audioPlayer(final int surahId, final int ayaId) {
        try {
            // A failure here is only printed, and execution goes on to the listener registration
            // below.
            PlayService.playAudio(mActivity, surahId, ayaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            //if repeat is on, replay the same aya
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, ayaId);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(37);
                    SettingService.istabCurrentTime = false;
                }
                // Marks the row as a single-aya repeat on top of the normal selection.
                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);
            }
            //if multi-repeat reached its last aya, start again from the first one
            else {
                // Multi-repeat loops a range: with startrepeat 3 and endrepeat 5, completing aya 5
                // restarts at 3, while completing 3 or 4 falls through to the neighbour step
                // below.
                if (PlayService.ismultiRepeatAudio && ayaId == PlayService.endrepeat) {
                    PlayService.releaseMediaPlayer();
                    audioPlayer(surahId, PlayService.startrepeat);
                    if (SettingService.istabCurrentTime) {
                        titleIndicator.setCurrentItem(37);
                        SettingService.istabCurrentTime = false;
                    }
                    setListSelection(PlayService.startrepeat);
                    //otherwise move on to the neighbouring aya
                } else {
                    if (PlayService.isplayingAudio) {
                        //if playing backwards
                        if (PlayService.isprevAudio) {
                            if (ayaId == 0) {
                                // move to the previous surah tab
                                if (!new LocalAudioManager(mActivity).checkStatusFiles(surahId - 1)) {
                                    // Hides the player menu when the previous surah has no local
                                    // audio.
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                // Flags backward playback across the tab change, then moves the
                                // pager to index 38, one above this tab's own page.
                                PlayService.istabprevPlaying = true;
                                titleIndicator.setCurrentItem(38);
                            } else {
                                // play the previous aya
                                PlayService.releaseMediaPlayer();
                                setListSelection(ayaId - 1);
                                audioPlayer(surahId, ayaId - 1);
                            }
                            //if playing forwards
                        } else {
                            // Forward bound: with an lvsize of 10, completing index 8 plays 9, and
                            // completing 9 leaves this tab.
                            if (ayaId + 1 < lvsize) {
                                PlayService.releaseMediaPlayer();
                                setListSelection(ayaId + 1);
                                audioPlayer(surahId, ayaId + 1);
                            } else {
                                if (!new LocalAudioManager(mActivity).checkStatusFiles(surahId + 1)) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.releaseMediaPlayer();
                                adapter.setClearSelected();
                                // The next tab's onResume reads this flag, clears it and starts
                                // its own surah from row 0.
                                PlayService.istabPlaying = true;
                                // Index 36 is one below this tab's own page, which is the forward
                                // direction in the pager.
                                titleIndicator.setCurrentItem(36);
                            }
                        }
                    } else {
                        // With isplayingAudio off, recitation stops after this aya and the
                        // highlight is cleared.
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                    }
                }

            }

        });
    }
}
