/*
 * Shows the verses of surah 72 in a RecyclerView hosted by a ViewPager and controls verse-by-verse
 * audio for them. getSurahList reads the rows synchronously from JSON when the activity is
 * created, on each resume and on each orientation change, and the adapter receives them through
 * swap. A row tap opens a popup from listOnSelected with play, share, bookmark and last-read
 * actions. audioPlayer plays through PlayService and installs a completion listener that
 * continues, repeats or passes playback to another pager page, sharing state only through static
 * flags on PlayService, SettingService and ParamService.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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

public class TabSurah072 extends Fragment implements FragmentInterface {

    private Activity mActivity;
    /**
     * Inputs for ReadJsonSurahAsyntask; assigned in onActivityCreated, which must therefore run
     * before any getSurahList call.
     */
    private String surahno, surahplace, surahname, ayacount;
    /**
     * Image of the last tapped row, set by the item click listener and used by the share action.
     */
    private Bitmap bitmap;
    private int basmallah;
    private CustomLayoutManager linearLayoutManager;
    private SurahRecyclerViewAdapter adapter;
    private RecyclerView mRecyclerView;
    private List<Surah> mSurahList;
    private ViewPager titleIndicator;
    /**
     * Number of rows after the first load; the completion listener tests nextAya against it to see
     * whether this list still has a verse to play.
     */
    private int lvsize;

    /**
     * Ids of the row last opened in the popup; popup actions and resultAfterDownload use them, so
     * a newer tap changes what a pending download will play.
     */
    private int tsId, taId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_surah_072, viewGroup, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_072";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Jin";
        ayacount = "28 Ayat";

        // Looked up in the host activity's layout, since the pager is not part of this fragment's
        // view.
        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);

        // Waits for the JSON task; if it fails, null is handed to the adapter.
        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_072);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Computed here only; reloads in onResume or onConfigurationChanged leave it unchanged.
        lvsize = adapter.getItemCount();

        // The adapter maps the tapped position to surah and verse ids; the position itself is kept
        // for selecting the row.
        adapter.setOnItemClickListener((view, position, img) -> {
            bitmap = img;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);

        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored because later steps inflate views, find views and cast to SurahActivity through
        // it.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // The adapter is cleared so the RecyclerView unbinds its rows as the view goes away.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();

        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Enables the single pager move in setListSelection for the first selection after this
        // resume.
        SettingService.istabCurrentTime = true;
        // A completion listener sets istabPlaying before switching the pager; here it is consumed
        // and surah 72 starts from row 0 via audioPlayer(72, 0).
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(72, 0);
        } else if (ParamService.suraPara == 72) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait both reload and swap the list; other orientation values do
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
    public void listOnSelected(int surahId, int ayaId, int position) {

        // Saved in fields for the popup lambdas and for resultAfterDownload.
        this.tsId = surahId;
        this.taId = ayaId;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_surah, null);

        // Full-screen popup on a transparent background; every action below ends by dismissing it.
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        popup.showAsDropDown(layout);

        TextView text = layout.findViewById(R.id.texttitle);
        // Title uses the fixed name "Al-Jinn" with the verse id taId.
        text.setText(String.format(getString(R.string.title_surah), "Al-Jinn", taId));

        LinearLayout ln_playmurottal = layout.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(v -> {

            // The play action is ignored for row position 0, leaving the popup open.
            if (position != 0) {

                // Current playback is released first, and any repeat mode is switched off with its
                // button reset so the new start does not loop.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {

                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;

                        SettingLayout set = new SettingLayout(mActivity);
                        set.RepeatSurahButtonDefault();
                    }
                }

                LocalAudioManager audioManager = new LocalAudioManager(mActivity);

                // When checkStatusFiles is true the audio plays at once; otherwise a download
                // popup is shown.
                if (audioManager.checkStatusFiles(tsId)) {

                    // Verse id 1 plays from row 0 with audio index 0; any other id selects its own
                    // row and passes taId as the audio index.
                    if (taId == 1) {

                        setListSelection(0);
                        audioPlayer(tsId, 0);

                    } else {

                        setListSelection(position);
                        audioPlayer(tsId, taId);
                    }

                    SettingLayout set = new SettingLayout(mActivity);
                    set.ShowMenuMediaPlayer();

                } else {

                    SettingLayout set = new SettingLayout(mActivity);
                    set.HideMenuMediaPlay();

                    // Playback is flagged as stopped while the download popup is shown for this
                    // surah and row position.
                    PlayService.isplayingAudio = false;

                    DownloadSingleSurah downloadSingle = new DownloadSingleSurah(mActivity, tsId, position);
                    downloadSingle.showPopup();
                }

                popup.dismiss();
            }
        });

        LinearLayout ln_shareaya = layout.findViewById(R.id.ln_shareaya);
        // Sends the bitmap from the most recent row tap to the host's share handler.
        ln_shareaya.setOnClickListener(v -> {


            ((SurahActivity) mActivity).OnClickShare(bitmap);

            popup.dismiss();
        });


        LinearLayout ln_tambahbookmark = layout.findViewById(R.id.ln_tambahbookmark);
        ln_tambahbookmark.setOnClickListener(v -> {

            // Opens BookmarkWindow's popup for the stored ids.
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            bookmarkWindow.showPopup();

            popup.dismiss();
        });

        LinearLayout ln_terakhirbaca = layout.findViewById(R.id.ln_terakhirbaca);
        // Passes the stored ids to the host's last-read action; the host must be a SurahActivity
        // for the cast.
        ln_terakhirbaca.setOnClickListener(v -> {

            ((SurahActivity) mActivity).lastReadAction(tsId, taId);

            popup.dismiss();

        });

        LinearLayout ln_closepopup = layout.findViewById(R.id.ln_closepopup);
        ln_closepopup.setOnClickListener(v -> {

            popup.dismiss();
        });
    }

    @Override
    public void setScrolltoPosition(int position) {

        // Offset 0 aligns the row with the top of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int suraId, int ayaId) {

        // ayaId serves as the audio index and as the adapter position marked for multi-repeat and
        // normal selection.
        audioPlayer(suraId, ayaId);

        adapter.setSelectionMultiRepeat(ayaId);
        adapter.setSelection(ayaId);

        linearLayoutManager.scrollToPositionWithOffset(ayaId, 0);
    }

    private void setListSelection(int position) {

        // One-shot: set by onResume, so only the first selection after a resume moves the pager to
        // page 42 and clears the flag.
        if (SettingService.istabCurrentTime) {

            titleIndicator.setCurrentItem(42);
            SettingService.istabCurrentTime = false;
        }

        // Multi-repeat mode additionally marks the row as inside the repeat range.
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }

        adapter.setSelection(position);

        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int aya) {

        // Skipped entirely while no activity has been attached.
        if (mActivity != null) {

            // Mirrors the play action: verse id 1 starts at row 0, otherwise aya is both the row
            // and the audio index.
            if (taId == 1) {

                setListSelection(0);
                audioPlayer(tsId, 0);

            } else {

                setListSelection(aya);
                audioPlayer(tsId, aya);
            }

            SettingLayout set = new SettingLayout(mActivity);
            set.ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {

        try {

            // get() blocks the calling thread until the task returns; the cast is unchecked.
            return (List<Surah>) new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only reached after an ExecutionException or InterruptedException.
        return null;
    }

    private void audioPlayer(int suraId, int ayaId) {

        try {

            // A failing playAudio is only logged; the listener below is attached regardless, which
            // needs PlayService.mediaPlayer to exist.
            PlayService.playAudio(mActivity, suraId, ayaId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Branches are tried in order: single repeat, end of a multi-repeat range, continuous
        // play, else stop.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {

            // Single repeat replays the same verse and refreshes its repeat marking.
            if (PlayService.isrepeatAudio) {

                PlayService.releaseMediaPlayer();

                audioPlayer(suraId, ayaId);

                if (SettingService.istabCurrentTime) {

                    titleIndicator.setCurrentItem(42);
                    SettingService.istabCurrentTime = false;
                }

                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);

            } else if (PlayService.ismultiRepeatAudio && ayaId == PlayService.endrepeat) {

                // Multi-repeat with the finished verse equal to endrepeat. Example: startrepeat 2,
                // endrepeat 6; after index 6 ends, index 2 plays and is selected.
                PlayService.releaseMediaPlayer();

                audioPlayer(suraId, PlayService.startrepeat);

                if (SettingService.istabCurrentTime) {

                    titleIndicator.setCurrentItem(42);
                    SettingService.istabCurrentTime = false;
                }

                setListSelection(PlayService.startrepeat);

            } else if (PlayService.isplayingAudio) {

                // isprevAudio switches continuous play to step backwards.
                if (PlayService.isprevAudio) {

                    // Index 0 has no earlier row, so istabprevPlaying is set and the pager moves
                    // to page 43; the menu is hidden first if checkStatusFiles(suraId - 1) is
                    // false.
                    if (ayaId == 0) {

                        LocalAudioManager audioManager = new LocalAudioManager(mActivity);

                        if (!audioManager.checkStatusFiles(suraId - 1)) {

                            SettingLayout set = new SettingLayout(mActivity);
                            set.HideMenuMediaPlay();
                        }

                        PlayService.istabprevPlaying = true;
                        titleIndicator.setCurrentItem(43);

                    } else {

                        // Example: after index 8 finishes, prevAya is 7 and that row is selected
                        // and played.
                        int prevAya = ayaId - 1;

                        if (prevAya < lvsize) {

                            PlayService.releaseMediaPlayer();

                            setListSelection(prevAya);
                            audioPlayer(suraId, prevAya);

                        } else {

                            LocalAudioManager audioManager = new LocalAudioManager(mActivity);

                            if (!audioManager.checkStatusFiles(suraId + 1)) {

                                SettingLayout set = new SettingLayout(mActivity);
                                set.HideMenuMediaPlay();
                            }

                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();

                            PlayService.istabPlaying = true;
                            titleIndicator.setCurrentItem(41);
                        }
                    }
                } else {

                    // Example: with lvsize 29, finishing index 27 plays 28; after 28, nextAya 29
                    // fails the check and the end-of-list branch runs.
                    int nextAya = ayaId + 1;

                    if (nextAya < lvsize) {

                        PlayService.releaseMediaPlayer();

                        setListSelection(nextAya);
                        audioPlayer(suraId, nextAya);

                    } else {

                        // At the end the menu is hidden if checkStatusFiles(suraId + 1) is false,
                        // the selection is cleared and istabPlaying is set before moving to page
                        // 41, so the next onResume that sees it plays from row 0.
                        LocalAudioManager audioManager = new LocalAudioManager(mActivity);

                        if (!audioManager.checkStatusFiles(suraId + 1)) {

                            SettingLayout set = new SettingLayout(mActivity);
                            set.HideMenuMediaPlay();
                        }

                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();

                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(41);
                    }
                }

            } else {

                // Playback flag off: the player is released and the row highlight removed.
                PlayService.releaseMediaPlayer();

                adapter.setClearSelected();
            }
        });
    }
}
