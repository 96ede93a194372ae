/*
 * Shows one surah's verses in a RecyclerView on a shared pager, opens an action popup for a tapped
 * verse, and runs verse-by-verse audio playback. onActivityCreated fixes the surah parameters,
 * loads the list by blocking on ReadJsonSurahAsyntask, and routes item clicks to listOnSelected,
 * whose popup offers play, share, bookmark, last-read and close. audioPlayer starts PlayService
 * and installs a completion listener that replays a verse, loops a range, steps to the next or
 * previous verse, or hands playback to a neighbouring pager page. Coordination runs through static
 * flags on PlayService, SettingService and ParamService, so the order in which onResume and the
 * listener set and clear them matters.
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

public class TabSurah017 extends Fragment implements FragmentInterface {

    /**
     * Assigned in onAttach and used as the context and view finder everywhere else, which relies
     * on onAttach running before onActivityCreated.
     */
    private Activity mActivity;

    private SurahRecyclerViewAdapter adapter;
    private ViewPager titleIndicator;
    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    /**
     * Passed unchanged to the JSON loader on every reload, so they must be set before the first
     * getSurahList call.
     */
    private String surahno, ayacount, surahname, surahplace;
    /**
     * tsId and taId hold the last tapped surah and verse, read later by the popup handlers and
     * resultAfterDownload; lvsize is the row count that audioPlayer uses to detect the end of the
     * surah.
     */
    private int basmallah, taId, tsId, lvsize;
    private CustomLayoutManager linearLayoutManager;
    /**
     * Last image handed over by the adapter's click callback; the popup's share action sends it.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_017, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_017";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Perjalanan Malam";
        ayacount = "111 Ayat";

        // Looked up on the activity rather than this fragment's view because the pager is shared
        // by all tabs.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_017);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Captured once from the initial load; the later swaps in onResume and
        // onConfigurationChanged do not update it.
        lvsize = adapter.getItemCount();

        // The bitmap is stored before the popup opens so that the share button sends the image of
        // the row that was tapped.
        adapter.setOnItemClickListener((view, position, bitmap1) -> {
            bitmap = bitmap1;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity; any other Context throws
        // ClassCastException here.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before super lets the RecyclerView drop its row views and its
        // adapter reference.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list on each resume, blocking until the task returns.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Raised on each resume so that the first setListSelection or completion pass moves the
        // pager once and then clears it.
        SettingService.istabCurrentTime = true;
        // A completion listener raises istabPlaying when playback runs past a surah's last row and
        // turns the pager; the tab that resumes next clears it and starts its own surah at row 0,
        // carrying playback across tabs.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(17, 0);
        } else {
            // A suraPara of 17 marks a pending jump to ayaPara. Resetting it to 0 makes the jump
            // happen on this resume only.
            if (ParamService.suraPara == 17) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload the same way; any other orientation value leaves the list as it
        // is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    /**
     * Opens a full-screen popup for the tapped row. The handlers read the tsId and taId fields,
     * while the play handler captures selectedPosition locally.
     */
    @Override
    public void listOnSelected(int surah, int aya, int postion) {
        tsId = surah;
        taId = aya;
        int selectedPosition = postion;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_surah, null);
        final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        mPopupWindow.showAsDropDown(popupView);
        TextView labeltitle = popupView.findViewById(R.id.texttitle);
        // The title combines a fixed surah name with the verse number taId.
        labeltitle.setText(String.format(getString(R.string.title_surah), "Al-Isra`", taId));

        LinearLayout lnplaymurottal = popupView.findViewById(R.id.ln_playmurottal);
        lnplaymurottal.setOnClickListener(view1 -> {
            // On row 0 the play button does nothing, and the popup stays open because the dismiss
            // is inside this check.
            if (selectedPosition != 0) {
                // Stops any current audio and switches off both repeat modes, so the new verse
                // plays without repeating.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // Playback starts only if this surah's audio is stored locally; otherwise the
                // download popup takes the row, and resultAfterDownload resumes playback later.
                boolean statusfile = new LocalAudioManager(mActivity).checkStatusFiles(tsId);
                if (statusfile) {
                    // Verse 1 maps to row and audio index 0; for example, verse 5 selects its own
                    // row and calls audioPlayer(tsId, 5).
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(selectedPosition);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, selectedPosition).showPopup();
                }

                mPopupWindow.dismiss();
            }
        });

        LinearLayout lnshareaya = popupView.findViewById(R.id.ln_shareaya);
        // Shares the bitmap kept by the click callback; the cast requires the host to be a
        // SurahActivity.
        lnshareaya.setOnClickListener(view12 -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            mPopupWindow.dismiss();
        });

        LinearLayout lntambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        lntambahbookmark.setOnClickListener(view13 -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            mPopupWindow.dismiss();
        });

        LinearLayout lnterakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca);
        // Records the tapped surah and verse as the last read position through the host activity.
        lnterakhirbaca.setOnClickListener(view14 -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            mPopupWindow.dismiss();
        });

        LinearLayout lnclosepopup = popupView.findViewById(R.id.ln_closepopup);
        lnclosepopup.setOnClickListener(view15 -> mPopupWindow.dismiss());

    }

    @Override
    public void setScrolltoPosition(int ayat) {
        // An offset of 0 places the target row at the top of the list.
        linearLayoutManager.scrollToPositionWithOffset(ayat, 0);
    }

    /**
     * Plays the given verse, marks its row for both range repeat and normal selection, and scrolls
     * it to the top.
     */
    @Override
    public void setRepeatSelection(int surah, int aya) {
        audioPlayer(surah, aya);
        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);
        linearLayoutManager.scrollToPositionWithOffset(aya, 0);
    }

    /**
     * The pager moves to page 97 only on the first call after a resume, because the flag is
     * cleared at once; the range-repeat mark is set only while that mode is on.
     */
    private void setListSelection(int postion) {
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(97);
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(postion);
        }
        adapter.setSelection(postion);
        linearLayoutManager.scrollToPositionWithOffset(postion, 0);
    }

    /**
     * Called after a download finishes; it uses tsId and taId from the last tap, applies the same
     * verse-1 rule as the play button, and does nothing if the fragment was never attached.
     */
    @Override
    public void resultAfterDownload(int ayatPosition) {
        if (mActivity != null) {
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(ayatPosition);
                audioPlayer(tsId, ayatPosition);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    /**
     * Blocks the calling thread on get() until the task finishes; on ExecutionException or
     * InterruptedException it logs the error and returns null.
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
     * A failure in playAudio is only logged. Each completion calls audioPlayer again, which
     * attaches a new listener to the player that PlayService now holds.
     */
    private void audioPlayer(int surah, int ayat) {
        try {
            PlayService.playAudio(mActivity, surah, ayat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            int newAyat;
            // Single-verse repeat wins over every other mode and replays the same index.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surah, ayat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(97);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayat);
                adapter.setSelection(ayat);
            } else if (PlayService.ismultiRepeatAudio && ayat == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surah, PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(97);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
                // When isplayingAudio is false, playback was stopped elsewhere, so the player is
                // released and the highlight cleared instead of advancing.
                if (!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else {
                    if (PlayService.isprevAudio) {
                        // Stepping back from row 0 leaves this surah: it raises istabprevPlaying,
                        // moves the pager to page 98, and returns before the bounds check.
                        if (ayat == 0) {
                            boolean statusfile = new LocalAudioManager(mActivity).checkStatusFiles(surah - 1);
                            if (!statusfile) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(98);

                            return;
                        } else {
                            newAyat = ayat - 1;
                        }
                    } else {
                        // Forward stepping: finishing row 4 plays row 5; once newAyat reaches
                        // lvsize, the else branch ends this surah.
                        newAyat = ayat + 1;
                    }

                    if (newAyat < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(newAyat);
                        audioPlayer(surah, newAyat);
                    } else {
                        // The player menu is hidden when the next surah's audio is missing;
                        // istabPlaying then makes the next tab's onResume start at row 0.
                        boolean statusfile = new LocalAudioManager(mActivity).checkStatusFiles(surah + 1);
                        if (!statusfile) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(96);
                    }
                }
            }
        });
    }
}
