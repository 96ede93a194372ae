/*
 * Lists one surah's verses in a RecyclerView on a ViewPager page and steps through their audio one
 * verse at a time. Rows come from a JSON-reading AsyncTask whose result the fragment waits for,
 * and they are swapped into the adapter again on each resume and orientation change. A row tap
 * stores the sura and aya and opens a full-screen popup to play, share, bookmark or mark the
 * last-read spot. Shared static flags on PlayService, SettingService and ParamService coordinate
 * playback with other tabs. The completion listener set in audioPlayer moves to the next or
 * previous row, or moves the pager to another page at either end. onAttach has to run before
 * onActivityCreated, because every later call relies on the stored activity.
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

public class TabSurah052 extends Fragment implements FragmentInterface {

    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;

    private String surahno, surahplace, surahname, ayacount;
    private int basmallah;

    private List<Surah> mSurahList;
    private Activity mActivity;
    private ViewPager titleIndicator;

    /**
     * lvsize is the row count taken at setup and is the bound for forward playback. tsId and taId
     * are the sura and aya of the last tapped row, read by the popup buttons and
     * resultAfterDownload.
     */
    private int lvsize, taId, tsId;

    /**
     * Row image from the latest adapter click, used by the share button.
     */
    private Bitmap bitmap;

    private CustomLayoutManager linearLayoutManager;

    public TabSurah052() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_052, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_052";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Bukit";
        ayacount = "49 Ayat";

        // The pager comes from the activity's layout; setting its page index passes playback to
        // another tab.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_052);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Read once here; lists swapped in later by onResume or onConfigurationChanged do not
        // update it.
        lvsize = adapter.getItemCount();
        // The bitmap is saved first, so sharing from the popup sends the tapped row's image.
        adapter.setOnItemClickListener ((v, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting a non-Activity context throws ClassCastException; the popup actions further cast
        // to SurahActivity.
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
        // Each resume reloads the rows and waits for the JSON task.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Lets the next setListSelection move the pager once.
        SettingService.istabCurrentTime = true;
        // istabPlaying comes from the end-of-list branch of audioPlayer; finding it set continues
        // playback here from row 0 with audio index 0.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(52, 0);
        } else {
            // A suraPara of 52 marks a pending jump to ayaPara. Resetting it keeps the jump from
            // repeating on later resumes.
            if (ParamService.suraPara == 52) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait reload the same list; an undefined orientation changes nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }

    }

    @Override
    public void listOnSelected(int sura, int aya, int position) {
        tsId = sura;
        taId = aya;
        View popupview = ((LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_surah, null);
        PopupWindow mpopup = new PopupWindow(popupview,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mpopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mpopup.setOutsideTouchable(true);
        mpopup.showAtLocation(popupview, Gravity.CENTER, 0, 0);
        mpopup.showAsDropDown(popupview);

        TextView texttitle = popupview.findViewById(R.id.texttitle);
        String getSurahVal = "At-Tur";
        // title_surah is filled with the surah name first and the tapped aya number second.
        String Output_Text = String.format(getString(R.string.title_surah), getSurahVal, taId);
        texttitle.setText(Output_Text);

        LinearLayout Playmurottal = popupview.findViewById(R.id.ln_playmurottal);
        Playmurottal.setOnClickListener(v -> {
            // Row 0 is ignored by the play button, and the popup stays open.
            if (position != 0) {

                // A running track is stopped first, and both repeat modes are switched off with
                // the repeat button reset.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false; PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // If this sura's audio is on the device, aya 1 selects row 0 and plays index 0;
                // otherwise the tapped row is selected and the aya number is played, e.g. aya 12
                // plays (52, 12).
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    if (taId == 1) {
                        setListSelection(0); audioPlayer(tsId, 0);
                    } else {
                        setListSelection(position); audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    // When files are missing, the media menu is hidden, isplayingAudio is cleared
                    // so the completion listener stops, and a download popup opens for this sura
                    // and row.
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, position).showPopup();
                }

                mpopup.dismiss();
            }
        });

        LinearLayout share_aya = popupview.findViewById(R.id.ln_shareaya);
        share_aya.setOnClickListener(v -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            mpopup.dismiss();
        });

        LinearLayout tambah_bookmark = popupview.findViewById(R.id.ln_tambahbookmark);
        tambah_bookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            mpopup.dismiss();
        });

        LinearLayout terakhir_baca = popupview.findViewById(R.id.ln_terakhirbaca);
        terakhir_baca.setOnClickListener(v -> {
            ((SurahActivity)mActivity).lastReadAction(tsId, taId);
            mpopup.dismiss();
        });

        LinearLayout btnclose_popup = popupview.findViewById(R.id.ln_closepopup);
        btnclose_popup.setOnClickListener(v -> mpopup.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position) {
        // A zero offset aligns the row with the top edge.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int sura, int aya) {
        // The same aya value serves as audio index and row position for both highlights and the
        // scroll.
        audioPlayer(sura, aya);
        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);
        linearLayoutManager.scrollToPositionWithOffset(aya, 0);
    }

    private void setListSelection(int position) {
        // Only the first selection after a resume moves the pager to page 62; clearing the flag
        // stops later moves.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(62); SettingService.istabCurrentTime = false;
        }
        // The range-repeat highlight is applied only while range repeat is active.
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int index) {
        // Skipped when no activity is attached. With taId 1 it selects row 0 and plays index 0;
        // otherwise index is both the row and the audio index.
        if (mActivity != null) {
            if (taId == 1) {
                setListSelection(0); audioPlayer(tsId, 0);
            } else {
                setListSelection(index); audioPlayer(tsId, index);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        try {
            // Blocks until the task ends; an ExecutionException or InterruptedException is printed
            // and null is returned to the caller.
            return new ReadJsonSurahAsyntask(
                    mActivity,
                    surahno,
                    basmallah,
                    surahplace,
                    surahname,
                    ayacount)
                    .execute()
                    .get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(int sura, int aya) {
        // Playback errors are only printed, and the listener below is still set.
        try {
            PlayService.playAudio(mActivity, sura, aya);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Captures this call's sura and aya; every replay goes back through audioPlayer, which
        // sets a fresh listener for the new track.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat plays the same aya again and re-marks it.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(sura, aya);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(62); SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(aya);
                adapter.setSelection(aya);
            } else if (PlayService.ismultiRepeatAudio && aya == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(sura, PlayService.startrepeat);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(62); SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
                // When playback has been stopped, the player is released and highlights are
                // cleared.
                if (!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else {
                    int nextId;

                    // In backward mode nextId is aya - 1. At aya 0 it flags istabprevPlaying,
                    // hides the menu if the previous sura lacks files, moves the pager to page 63
                    // and returns while the player is still held.
                    if (PlayService.isprevAudio) {
                        if (aya == 0) {
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(sura - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(63); return; // Hentikan eksekusi
                        } else nextId = aya - 1;
                    } else nextId = aya + 1;

                    // Example: with lvsize 50, finishing aya 49 gives nextId 50, so the surah
                    // ends: the menu is hidden if the next sura has no files, the player is
                    // released, the selection is cleared, istabPlaying is set for onResume, and
                    // the pager moves to page 61.
                    if (nextId < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(nextId);
                        audioPlayer(sura, nextId);
                    } else {
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(sura + 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(61);
                    }
                }
            }
        });
    }
}
