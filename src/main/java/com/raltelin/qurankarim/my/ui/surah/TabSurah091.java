/*
 * Shows one surah's ayat in a RecyclerView on a ViewPager tab, opens an action popup for a tapped
 * aya, and runs murottal playback through static flags shared in PlayService, ParamService and
 * SettingService. onAttach stores the activity, and onActivityCreated then uses it to load the
 * list, bind the adapter and find the activity's title pager. A tap reaches listOnSelected, whose
 * play action calls setListSelection and audioPlayer. audioPlayer attaches a new completion
 * listener to the shared mediaPlayer for every track, so playback repeats, advances or hands off
 * to another pager page as each track ends. onResume reloads the list and either continues a
 * handoff flagged by istabPlaying or scrolls to an aya requested through suraPara and ayaPara.
 */
package com.raltelin.qurankarim.my.ui.surah;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static com.raltelin.qurankarim.my.lib.ParamService.ayaPara;
import static com.raltelin.qurankarim.my.lib.ParamService.suraPara;
import static com.raltelin.qurankarim.my.lib.PlayService.endrepeat;
import static com.raltelin.qurankarim.my.lib.PlayService.ismultiRepeatAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isplayingAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isprevAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isrepeatAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.istabPlaying;
import static com.raltelin.qurankarim.my.lib.PlayService.istabprevPlaying;
import static com.raltelin.qurankarim.my.lib.PlayService.mediaPlayer;
import static com.raltelin.qurankarim.my.lib.PlayService.startrepeat;
import static com.raltelin.qurankarim.my.lib.SettingService.istabCurrentTime;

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
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.readjson.ReadJsonSurahAsyntask;
import com.raltelin.qurankarim.my.ui.main.BookmarkWindow;
import com.raltelin.qurankarim.my.ui.main.DownloadSingleSurah;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class TabSurah091 extends Fragment implements FragmentInterface {
    /**
     * tsId holds the surah of the last tapped row for the popup handlers and resultAfterDownload;
     * lvsize is the row count taken when the adapter is bound and is the upper bound for forward
     * playback.
     */
    private int tsId, lvsize;
    /**
     * Set in onActivityCreated and passed unchanged to ReadJsonSurahAsyntask on every reload of
     * the list.
     */
    private String surahno, surahplace, surahname, ayacount;
    /**
     * taId is the aya number of the last tapped row, kept after listOnSelected returns so that
     * later clicks and resultAfterDownload can use it.
     */
    private int basmallah, taId;
    private Activity mActivity;
    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    private CustomLayoutManager linearLayoutManager;
    private SurahRecyclerViewAdapter adapter;
    private ViewPager titleIndicator;
    /**
     * Image handed over by the adapter with the last row click, used later by the share action.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_091, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        surahno = "surah_091";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Matahari";
        ayacount = "15 Ayat";
        // The title pager is part of the activity layout, so it is found through mActivity rather
        // than through this fragment's view.
        titleIndicator = mActivity.findViewById(R.id.titles);
        // The list is loaded synchronously, so the adapter below is built with data already
        // present.
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_091);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Taken once here; audioPlayer compares each next aya index against this count.
        lvsize = adapter.getItemCount();

        // Position is the row index used for highlighting and the download resume, while sura and
        // aya come from the row's data and feed the popup title, bookmark and last-read actions.
        adapter.setOnItemClickListener((v, position, bm) -> {
            bitmap = bm;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onActivityCreated and every handler read mActivity, and onAttach runs before them in the
        // fragment lifecycle.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached before the view goes away so the destroyed RecyclerView no
        // longer holds the adapter that this fragment keeps in a field.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Arms a one-shot: the next row selection or single-repeat completion switches the title
        // pager to this surah's page and then clears the flag.
        istabCurrentTime = true;
        // istabPlaying is set when a completion listener runs past the last row of a surah;
        // consuming it here starts this surah at row 0 and audio index 0.
        if (istabPlaying) {
            istabPlaying = false;
            setListSelection(0);
            audioPlayer(91, 0);
        } else if (suraPara == 91) {
            setScrolltoPosition(ayaPara);
            suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload and swap the list the same way; any other orientation value
        // leaves the list as it is.
        if (newConfig.orientation == ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int sura, int aya, int currentpos) {
        tsId = sura;
        taId = aya;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.popup_surah, null);
        // Full-screen popup with a transparent background that closes when touched outside.
        final PopupWindow windowpop = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        windowpop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        windowpop.setOutsideTouchable(true);
        windowpop.showAtLocation(layout, Gravity.CENTER, 0, 0);
        windowpop.showAsDropDown(layout);
        TextView title = layout.findViewById(R.id.texttitle);
        title.setText(String.format(getString(R.string.title_surah), "Asy-Syams", taId));

        LinearLayout shareaya = layout.findViewById(R.id.ln_shareaya);
        LinearLayout tambahbookmark = layout.findViewById(R.id.ln_tambahbookmark);
        LinearLayout terakhirbaca = layout.findViewById(R.id.ln_terakhirbaca);
        LinearLayout playmurottal = layout.findViewById(R.id.ln_playmurottal);
        LinearLayout closepopup = layout.findViewById(R.id.ln_closepopup);

        playmurottal.setOnClickListener(v -> {
            // Row 0 is ignored by the play action: the click neither plays nor dismisses the
            // popup.
            if (currentpos != 0) {
                // Stops current playback and turns off both repeat modes so the new track starts
                // in plain sequential mode.
                if (isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (ismultiRepeatAudio || isrepeatAudio) {
                        ismultiRepeatAudio = false;
                        isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // Plays only when this surah's audio files are present locally; otherwise it hides
                // the player menu, clears isplayingAudio and offers a download, passing currentpos
                // so resultAfterDownload can start from that row.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    // Aya 1 maps to row 0 and audio index 0; any other aya highlights its row and
                    // uses its aya number as audio index, e.g. aya 5 on row 5 highlights row 5 and
                    // plays index 5.
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(currentpos);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, currentpos).showPopup();
                }
                windowpop.dismiss();
            }
        });

        // Shares the image stored by the last row click.
        shareaya.setOnClickListener(view -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            windowpop.dismiss();
        });

        tambahbookmark.setOnClickListener(view -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            windowpop.dismiss();
        });

        // Records tsId and taId as the last-read position through the activity.
        terakhirbaca.setOnClickListener(view -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            windowpop.dismiss();
        });

        closepopup.setOnClickListener(view -> windowpop.dismiss());
    }

    @Override
    public void setScrolltoPosition(int ayaPara) {
        // Puts the requested row at the top edge with no offset.
        linearLayoutManager.scrollToPositionWithOffset(ayaPara, 0);
    }

    @Override
    public void setRepeatSelection(int surah, int aya) {
        // Plays the given aya, marks it both as range-repeat and as selected, and scrolls it to
        // the top.
        audioPlayer(surah, aya);
        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);
        linearLayoutManager.scrollToPositionWithOffset(aya, 0);
    }

    private void setListSelection(int position) {
        // One-shot switch of the title pager to page 23, armed by onResume.
        if (istabCurrentTime) {
            titleIndicator.setCurrentItem(23);
            istabCurrentTime = false;
        }

        // In range-repeat mode the row is also marked as part of the repeated range.
        if (ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }

        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position) {
        // Does nothing when no activity is attached; otherwise mirrors the play action but uses
        // the row position as audio index for ayat other than 1.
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
        // Runs the task and blocks with get() until it finishes; on ExecutionException or
        // InterruptedException it prints the trace and returns null, which callers hand straight
        // to the adapter.
        try {
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(final int surah, final int aya) {
        // Errors from playAudio are only printed; the listener below is still set on whatever
        // PlayService.mediaPlayer refers to.
        try {
            PlayService.playAudio(mActivity, surah, aya);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each call replaces the listener, and the closure captures this track's surah and aya, so
        // the recursive calls chain tracks one after another. Single repeat is checked before
        // range repeat, which is checked before sequential play.
        mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat releases the player, replays the same aya, re-arms the pager switch
            // and marks the row as repeating.
            if (isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surah, aya);
                if (istabCurrentTime) {
                    titleIndicator.setCurrentItem(23);
                    istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(aya);
                adapter.setSelection(aya);
            } else if (ismultiRepeatAudio && aya == endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surah, startrepeat);
                if (istabCurrentTime) {
                    titleIndicator.setCurrentItem(23);
                    istabCurrentTime = false;
                }
                setListSelection(startrepeat);
            } else {
                if (isplayingAudio) {
                    int nextAya;
                    if (isprevAudio) {
                        // Going backward past index 0 hides the player menu if surah 90 has no
                        // local files, flags istabprevPlaying and moves the pager to page 24,
                        // returning without releasing the player.
                        if (aya == 0) {
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(surah - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            istabprevPlaying = true;
                            titleIndicator.setCurrentItem(24);
                            return;
                        }
                        nextAya = aya - 1;
                    } else {
                        // For example, aya 3 finishing gives nextAya 4 forward or 2 backward.
                        nextAya = aya + 1;
                    }
                    // Still inside the list: release, highlight and play the next index.
                    if (nextAya < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(nextAya);
                        audioPlayer(surah, nextAya);
                    } else {
                        // Past the last row it hides the menu if surah 92 lacks files, releases,
                        // clears the highlight, sets istabPlaying and moves to page 22, the page
                        // TabSurah092 selects, whose onResume then plays surah 92 from index 0.
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(surah + 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        istabPlaying = true;
                        titleIndicator.setCurrentItem(22);
                    }
                } else {
                    // Playback was stopped elsewhere: release the player and clear the highlight
                    // without advancing.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
