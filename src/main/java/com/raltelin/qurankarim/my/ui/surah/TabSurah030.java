/*
 * Shows surah 30 as a list of ayat on one pager tab and runs murottal playback for it.
 * onActivityCreated loads the verses with ReadJsonSurahAsyntask, binds them to a RecyclerView and
 * sends row taps to listOnSelected. That method opens a popup for playing, sharing, bookmarking
 * and marking the last read aya. audioPlayer starts PlayService and installs a completion listener
 * that decides between repeat, range loop, next or previous aya, and a move to a neighbouring
 * pager page. Coordination with other tabs happens only through static flags in PlayService,
 * SettingService and ParamService.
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
import android.view.WindowManager;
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

public class TabSurah030 extends Fragment implements FragmentInterface {

    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private ViewPager titleIndicator;

    /**
     * Row bitmap from the adapter's last tap, passed on by the share action.
     */
    private Bitmap bitmap;

    private List<Surah> mSurahList;
    private Activity mActivity;
    private CustomLayoutManager linearLayoutManager;

    /**
     * Loader arguments; they must be set before getSurahList first runs.
     */
    private String surahno;
    private int basmallah;
    private String surahplace;
    private String surahname;
    private String ayacount;

    /**
     * Ids of the last tapped row, read later by popup clicks and resultAfterDownload.
     */
    private int tsId;
    private int taId;
    /**
     * Row count captured at setup and used as the upper bound when stepping forward through ayat.
     */
    private int lvsize;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // View lookups happen later, through the activity, in onActivityCreated.
        return inflater.inflate(R.layout.tab_surah_030, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_030";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Bangsa Rom";
        ayacount = "60 Ayat";

        // The pager is part of the activity layout, so it is looked up on mActivity.
        titleIndicator = mActivity.findViewById(R.id.titles);

        // Blocks until the loader returns the list.
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_030);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Not refreshed when later swaps replace the list.
        lvsize = adapter.getItemCount();

        // The tapped row's bitmap is saved before the popup opens, for sharing.
        adapter.setOnItemClickListener((view, position, s_bitmap) -> {
            bitmap = s_bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Must run before onActivityCreated, which uses mActivity for all lookups.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads the list into the adapter.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Allows one pager move on the next selection or repeat restart; the flag is cleared once
        // used.
        SettingService.istabCurrentTime = true;

        // A tab that played past its last aya sets istabPlaying; this tab starts at index 0 and
        // clears it so the handoff runs once.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(30, 0);
        } else {
            // A suraPara of 30 marks a pending jump. It is reset to 0 so the scroll happens on
            // this resume only.
            if (ParamService.suraPara == 30) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape and portrait both reload the list.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            mSurahList = getSurahList();
            adapter.swap(mSurahList);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            mSurahList = getSurahList();
            adapter.swap(mSurahList);

        }
    }


    /**
     * Stores the ids of the tapped row, then builds a full-screen popup whose click handlers read
     * those fields.
     */
    public void listOnSelected(int surahId, int ayaId, int item_pos) {

        tsId = surahId;
        taId = ayaId;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView title = popupView.findViewById(R.id.texttitle);
        title.setText(String.format(getString(R.string.title_surah), "Ar-Rum", taId));

        LinearLayout ln_playmurottal = popupView.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(v -> {
            // Row 0 ignores the play action and leaves the popup open.
            if (item_pos != 0) {

                // Stops current audio and turns off single or range repeat with its button reset
                // before the new aya plays.
                if (PlayService.isplayingAudio) {

                    PlayService.releaseMediaPlayer();

                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }

                }


                // Without local files for this surah, the media menu is hidden and a download
                // popup opens; after downloading, resultAfterDownload continues with item_pos.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    // Aya 1 maps to row 0 and audio index 0; other ayat use their row and aya id.
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(item_pos);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {

                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;

                    DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, tsId, item_pos);
                    downloadSingleSurah.showPopup();
                }

                popupWindow.dismiss();
            }
        });

        LinearLayout ln_shareaya = popupView.findViewById(R.id.ln_shareaya);
        // Casts the host to SurahActivity and passes it the stored bitmap.
        ln_shareaya.setOnClickListener(v -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout ln_tambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        ln_tambahbookmark.setOnClickListener(v -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            bookmarkWindow.showPopup();
            popupWindow.dismiss();
        });

        LinearLayout ln_terakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca);
        // Saves tsId and taId as the last read position through the activity.
        ln_terakhirbaca.setOnClickListener(v -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        LinearLayout ln_closepopup = popupView.findViewById(R.id.ln_closepopup);
        ln_closepopup.setOnClickListener(v -> popupWindow.dismiss());

    }


    /**
     * Scrolls the given row index to the top, offset 0.
     */
    public void setScrolltoPosition(int nomorSurah) {
        linearLayoutManager.scrollToPositionWithOffset(nomorSurah, 0);
    }

    /**
     * FragmentInterface entry for range repeat: plays the aya, marks it as repeat and current, and
     * scrolls to it.
     */
    @Override
    public void setRepeatSelection(int surahId, int ayaId) {
        audioPlayer(surahId, ayaId);
        adapter.setSelectionMultiRepeat(ayaId);
        adapter.setSelection(ayaId);
        linearLayoutManager.scrollToPositionWithOffset(ayaId, 0);
    }

    /**
     * Moves the pager to a fixed page once per resume, controlled by istabCurrentTime, then marks
     * and scrolls to the row.
     */
    private void setListSelection(int nomorSurah) {
        if (SettingService.istabCurrentTime) {
            int gofn = Integer.parseInt("84");
            titleIndicator.setCurrentItem(gofn);
            SettingService.istabCurrentTime = false;
        }

        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(nomorSurah);
        }

        adapter.setSelection(nomorSurah);
        linearLayoutManager.scrollToPositionWithOffset(nomorSurah, 0);
    }


    /**
     * Post-download callback: aya 1 starts at row 0, otherwise item_pos drives both selection and
     * audio.
     */
    @Override
    public void resultAfterDownload(int item_pos) {
        if (mActivity != null) {
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(item_pos);
                audioPlayer(tsId, item_pos);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }


    /**
     * Waits for the loader; if it fails or is interrupted, the trace is printed and null is
     * returned.
     */
    private List<Surah> getSurahList() {
        try {
            return new ReadJsonSurahAsyntask(mActivity, this.surahno, this.basmallah,
                    this.surahplace, this.surahname, this.ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Installs a fresh completion listener on each call, capturing this surahno and ayahno;
     * follow-on plays call back into audioPlayer.
     */
    private void audioPlayer(int surahno, int ayahno) {

        try {
            // A failed start is printed, and the listener is still set.
            PlayService.playAudio(mActivity, surahno, ayahno);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pager pages run in reverse surah order: the next surah is the page before this one
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {

            // Single repeat replays the same aya and keeps it marked.
            if (PlayService.isrepeatAudio) {

                PlayService.releaseMediaPlayer();

                audioPlayer(surahno, ayahno);

                if (SettingService.istabCurrentTime) {
                    int gofn = Integer.parseInt("84");
                    titleIndicator.setCurrentItem(gofn);
                    SettingService.istabCurrentTime = false;
                }

                adapter.setSelectionRepeat(ayahno);
                adapter.setSelection(ayahno);

            } else if (PlayService.ismultiRepeatAudio && ayahno == PlayService.endrepeat) {

                // Range end reached: with startrepeat 2 and endrepeat 5, finishing aya 5 restarts
                // at 2.
                PlayService.releaseMediaPlayer();

                audioPlayer(surahno, PlayService.startrepeat);

                if (SettingService.istabCurrentTime) {
                    int gofn = Integer.parseInt("84");
                    titleIndicator.setCurrentItem(gofn);
                    SettingService.istabCurrentTime = false;
                }

                setListSelection(PlayService.startrepeat);

            } else {
                // With playback stopped, the selection is cleared and nothing more plays.
                if (PlayService.isplayingAudio) {
                    // The step is -1 when isprevAudio is set, else +1. If lvsize is 61, ayahno 59
                    // gives 60 and plays here, while ayahno 60 gives 61 and moves on to the next
                    // page.
                    int advance = (PlayService.isprevAudio) ? ayahno - 1 : ayahno + 1;
                    // Stepping back from row 0: the menu is hidden if files for surahno - 1 are
                    // missing, istabprevPlaying is set, and the pager goes one page above the one
                    // setListSelection uses.
                    if (PlayService.isprevAudio && ayahno == 0) {
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(surahno - 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.istabprevPlaying = true;
                        int goto_prev = Integer.parseInt("85");
                        titleIndicator.setCurrentItem(goto_prev);
                    } else if (advance < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(advance);
                        audioPlayer(surahno, advance);

                    } else {
                        // Past the end of the list: the menu is hidden if the next surah's files
                        // are missing, the selection is cleared, and istabPlaying is set so the
                        // receiving tab starts at index 0; the pager goes one page below.
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(surahno + 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        int goto_next = Integer.parseInt("83");
                        titleIndicator.setCurrentItem(goto_next);
                    }

                } else {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }

            }


        });


    }

}
