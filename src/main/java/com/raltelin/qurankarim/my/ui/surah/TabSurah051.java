/*
 * Shows one surah's verses in a RecyclerView inside a ViewPager page and plays its audio verse by
 * verse. The fragment waits for a JSON-reading AsyncTask to return the verse rows, and reloads
 * them into the adapter on every resume and orientation change. Tapping a row opens a full-screen
 * popup whose buttons play audio, share the row's bitmap, add a bookmark or save the last-read
 * spot, all using the sura and aya stored by the tap. Playback state lives in static flags on
 * PlayService, SettingService and ParamService that other tabs also read. The completion listener
 * set in audioPlayer moves on to the next or previous row, or moves the pager to another page.
 * onAttach must run before onActivityCreated, because every later step uses the stored activity.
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

public class TabSurah051 extends Fragment implements FragmentInterface {

    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;

    private String surahno, surahplace, surahname, ayacount;
    private int basmallah;

    private List<Surah> mSurahList;
    private Activity mActivity;
    private ViewPager titleIndicator;

    /**
     * lvsize is the row count, read once at setup; the completion listener treats any nextId at or
     * above it as the end of the surah. taId and tsId hold the aya and sura of the last tapped
     * row, for the popup buttons and resultAfterDownload.
     */
    private int lvsize, taId, tsId;

    /**
     * Image passed by the adapter with the latest row click; the share button sends it.
     */
    private Bitmap bitmap;

    private CustomLayoutManager linearLayoutManager;

    public TabSurah051() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_051, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_051";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Angin yang Menerbangkan";
        ayacount = "60 Ayat";

        // The pager is looked up in the activity's layout, not in this fragment's view; changing
        // its page index passes playback between tabs.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_051);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // The count is read after the adapter is built and is not refreshed when onResume or
        // onConfigurationChanged swap in a new list.
        lvsize = adapter.getItemCount();
        // The bitmap is stored before the popup opens, so the share button sends this row's image.
        adapter.setOnItemClickListener ((v, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity fails this cast with ClassCastException; the popup
        // actions also cast it to SurahActivity.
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
        // Reloads the rows on each resume, blocking until the JSON task returns.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Arms the one-time pager move in setListSelection.
        SettingService.istabCurrentTime = true;
        // istabPlaying is set by the end-of-list branch of audioPlayer; if it is set here,
        // playback continues on this surah from row 0 with audio index 0.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(51, 0);
        } else {
            // A suraPara of 51 is a pending jump. It is cleared after scrolling to ayaPara, so
            // the jump fires only once.
            if (ParamService.suraPara == 51) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload the same list; an undefined orientation keeps the current rows.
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
        String getSurahVal = "Az-Zariyat";
        // The title_surah format string gets the surah name and then the tapped aya number.
        String Output_Text = String.format(getString(R.string.title_surah), getSurahVal, taId);
        texttitle.setText(Output_Text);

        LinearLayout Playmurottal = popupview.findViewById(R.id.ln_playmurottal);
        Playmurottal.setOnClickListener(v -> {
            // Tapping play on row 0 does nothing and leaves the popup open.
            if (position != 0) {

                // Any track that is playing is stopped, and single and range repeat are switched
                // off with the repeat button reset, so the new choice starts in normal mode.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false; PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // With local files present, aya 1 maps to row 0 and audio index 0; any other aya
                // selects the tapped row and plays that aya number, e.g. aya 7 plays (51, 7).
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    if (taId == 1) {
                        setListSelection(0); audioPlayer(tsId, 0);
                    } else {
                        setListSelection(position); audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    // Without local files, the media menu is hidden, isplayingAudio is cleared so
                    // the completion listener takes its stop branch, and a download popup is
                    // opened for this sura and row.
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
        // Offset 0 puts the target row at the top of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int sura, int aya) {
        // aya is used as both the audio index and the row position; the row gets the range-repeat
        // and selection highlights and is scrolled to the top.
        audioPlayer(sura, aya);
        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);
        linearLayoutManager.scrollToPositionWithOffset(aya, 0);
    }

    private void setListSelection(int position) {
        // Moves the pager to page 63 only once after each resume, then clears the flag so later
        // selections stay on the current page.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(63); SettingService.istabCurrentTime = false;
        }
        // The range-repeat highlight is applied only while range repeat is on.
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int index) {
        // Uses the sura and aya from the last popup tap. index is the row to select and also the
        // audio index when taId is not 1; nothing happens when no activity is attached.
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
            // get() blocks the caller until the task finishes; on ExecutionException or
            // InterruptedException the trace is printed and null is returned, and the adapter then
            // receives that null.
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
        // A failure to start playback is only printed; the listener below is still set on
        // PlayService.mediaPlayer.
        try {
            PlayService.playAudio(mActivity, sura, aya);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener captures this call's sura and aya; each branch that plays again calls
        // audioPlayer, which sets a new listener for that track.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat replays the same aya and refreshes its highlights.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(sura, aya);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(63); SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(aya);
                adapter.setSelection(aya);
            } else if (PlayService.ismultiRepeatAudio && aya == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(sura, PlayService.startrepeat);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(63); SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
                // If playback was stopped, the player is released and highlights are cleared.
                if (!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else {
                    int nextId;

                    // Backward play steps to aya - 1. At aya 0 it sets istabprevPlaying, hides the
                    // media menu if the previous sura has no local files, moves the pager to page
                    // 64 and returns without releasing the player.
                    if (PlayService.isprevAudio) {
                        if (aya == 0) {
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(sura - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(64); return; // Hentikan eksekusi
                        } else nextId = aya - 1;
                    } else nextId = aya + 1;

                    // Example: with lvsize 61, finishing aya 60 gives nextId 61, which is not
                    // below 61. The surah then ends: the menu is hidden if the next sura has no
                    // files, the player is released, the selection is cleared, istabPlaying is set
                    // for onResume, and the pager moves to page 62.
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
                        titleIndicator.setCurrentItem(62);
                    }
                }
            }
        });
    }
}
