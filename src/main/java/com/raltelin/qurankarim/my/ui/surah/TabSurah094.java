/*
 * Lists the verses of one surah in a RecyclerView tab of a ViewPager and plays them verse by verse
 * using static flags shared with PlayService, ParamService and SettingService. onActivityCreated
 * loads the list and builds the adapter; onResume and orientation changes reload it. A row tap
 * opens a popup with play, share, bookmark and last-read actions. audioPlayer chains playback
 * through completion listeners that step through rows, loop for the repeat modes, or move the
 * pager to a neighbouring page after setting a shared flag. The activity cached in onAttach is
 * required by every later step.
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
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.readjson.ReadJsonSurahAsyntask;
import com.raltelin.qurankarim.my.ui.main.BookmarkWindow;
import com.raltelin.qurankarim.my.ui.main.DownloadSingleSurah;

import java.util.List;
import java.util.concurrent.ExecutionException;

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
import static com.raltelin.qurankarim.my.lib.PlayService.playAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.releaseMediaPlayer;
import static com.raltelin.qurankarim.my.lib.PlayService.startrepeat;
import static com.raltelin.qurankarim.my.lib.SettingService.istabCurrentTime;

public class TabSurah094 extends Fragment implements FragmentInterface {

    private List<Surah> mSurahList;
    /**
     * tsId and taId keep the surah and verse number of the most recent tap for the popup actions
     * and resultAfterDownload; lvsize is the item count read once after the adapter is set and
     * limits forward playback.
     */
    private int taId, tsId, basmallah, lvsize;
    /**
     * Bitmap from the adapter's click callback, given as is to the share action.
     */
    private Bitmap bitmap;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private Activity mActivity;
    private String surahno, ayacount, surahplace, surahname;
    private ViewPager titleIndicator;

    public TabSurah094() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflation only; list setup waits for onActivityCreated.
        return inflater.inflate(R.layout.tab_surah_094, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Inputs to ReadJsonSurahAsyntask, assigned before getSurahList first reads them.
        surahno = "surah_094";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Melapangkan";
        ayacount = "8 Ayat";

        // findViewById runs on the activity, so the pager id and this tab's list id must each
        // match one view in the activity.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_094);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Read once here; the later swaps do not change it.
        lvsize = adapter.getItemCount();

        // The bitmap is saved before listOnSelected opens the popup, so sharing uses the image of
        // this tap.
        adapter.setOnItemClickListener((view, position, bitm) -> {
            bitmap = bitm;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    /**
     * Stores the host for all later calls; the host must be an Activity.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Unhooks the adapter from the RecyclerView before the view goes away; the field still
        // holds the adapter.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list into the same adapter and sets istabCurrentTime so the next
        // setListSelection moves the pager here.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        istabCurrentTime = true;
        // istabPlaying is set by the tab whose playback ran past its end (surah 93 does so when it
        // moves to page 20); this tab clears it and plays surah 94 from row 0. Otherwise a pending
        // ParamService request for surah 94 scrolls to ayaPara once, and suraPara is reset to 0.
        if(istabPlaying) {
            istabPlaying = false;
            setListSelection(0);
            audioPlayer(94, 0);
        } else {
            if(suraPara == 94) {
                setScrolltoPosition(ayaPara);
                suraPara = 0;
            }
        }
    }

    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait both reload and swap the list; other orientation values change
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
    public void listOnSelected(int position, int ayasurah, final int cpos) {
        tsId = position;
        taId = ayasurah;
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View inflatedView = layoutInflater.inflate(R.layout.popup_surah, null);
        // The popup fills its parent and has a transparent background; every action dismisses it
        // when finished.
        @SuppressWarnings("deprecation")
        final PopupWindow popWindow = new PopupWindow(inflatedView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // make it outside touchable to dismiss the popup window
        popWindow.setOutsideTouchable(true);
        popWindow.showAtLocation(inflatedView, Gravity.CENTER, 0, 0);
        popWindow.showAsDropDown(inflatedView);

        TextView texttitle = inflatedView.findViewById(R.id.texttitle);
        // Formats the title_surah string with the surah name and the tapped verse number.
        texttitle.setText(String.format(getString(R.string.title_surah), "Al-Insyirah", taId));

        LinearLayout murottal = inflatedView.findViewById(R.id.ln_playmurottal);
        murottal.setOnClickListener(v -> {
            // A tap on row 0 does nothing and the popup stays. Otherwise current audio is stopped
            // and, if either repeat mode was on, both are turned off and the repeat button reset
            // before the new playback.
            if(cpos != 0) {
                if (isplayingAudio) {
                    releaseMediaPlayer();
                    if (ismultiRepeatAudio || isrepeatAudio) {
                        ismultiRepeatAudio = false;
                        isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager localaudioManager = new LocalAudioManager(mActivity);
                // Local audio present: verse 1 starts at row 0, other verses at their row with
                // taId as audio position. Absent: the media menu is hidden, playback flagged off
                // and the download popup opened with the surah and row index.
                if (localaudioManager.checkStatusFiles(tsId)) {
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(cpos);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, cpos).showPopup();
                }
                popWindow.dismiss();
            }
        });

        LinearLayout shareayat = inflatedView.findViewById(R.id.ln_shareaya);
        shareayat.setOnClickListener(v -> {
            // Requires the host to be a SurahActivity, as the last-read action does too.
            SurahActivity surahActivity = (SurahActivity) mActivity;
            surahActivity.OnClickShare(bitmap);
            popWindow.dismiss();
        });

        LinearLayout addbookmark = inflatedView.findViewById(R.id.ln_tambahbookmark);
        addbookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popWindow.dismiss();
        });

        LinearLayout terakhirbaca = inflatedView.findViewById(R.id.ln_terakhirbaca);
        terakhirbaca.setOnClickListener(v -> {
            SurahActivity surahActivity = (SurahActivity) mActivity;
            surahActivity.lastReadAction(tsId, taId);
            popWindow.dismiss();
        });

        LinearLayout closepopup = inflatedView.findViewById(R.id.ln_closepopup);
        closepopup.setOnClickListener(v -> popWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position) {
        // Moves the row to the top at zero offset; the selection is left unchanged.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int sura, int aya) {
        audioPlayer(sura, aya);
        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);
        linearLayoutManager.scrollToPositionWithOffset(aya, 0);
    }

    private void setListSelection(final int index) {
        // The pager is moved to page 20, this tab's page, only on the first selection after
        // onResume; the flag is then cleared so later selections leave the pager alone.
        if(istabCurrentTime) {
            titleIndicator.setCurrentItem(20);
            istabCurrentTime = false;
        }
        // The multi-repeat mark is set only in that mode; selection and scroll happen every time.
        if(ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(index);
        }
        adapter.setSelection(index);
        linearLayoutManager.scrollToPositionWithOffset(index, 0);
    }

    @Override
    public void resultAfterDownload(int pos) {
        // Runs only once onAttach has set mActivity. Verse 1 restarts at row 0; otherwise row pos
        // is both selected and used as the audio position.
        if (null != mActivity) {
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(pos);
                audioPlayer(tsId, pos);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        // get() returns the finished list, so callers receive it synchronously; an
        // ExecutionException or InterruptedException prints its trace and yields null, which goes
        // on to the adapter.
        try {
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(final int suraId, final int position) {
        try {
            // playAudio failures are printed only; the listener is still set on whatever
            // mediaPlayer refers to afterwards.
            playAudio(mActivity, suraId, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every call installs a fresh listener bound to its suraId and position, so each
        // completion starts the next call. The order of checks is single repeat, multi-repeat at
        // its end, normal playing, then stop.
        mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat replays the same position and marks the row as repeated.
            if (isrepeatAudio) {
                releaseMediaPlayer();
                audioPlayer(suraId, position);
                if (istabCurrentTime) {
                    titleIndicator.setCurrentItem(20);
                    istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(position);
                adapter.setSelection(position);
            } else if (ismultiRepeatAudio && position == endrepeat) {
                releaseMediaPlayer();
                audioPlayer(suraId, startrepeat);
                if (istabCurrentTime) {
                    titleIndicator.setCurrentItem(20);
                    istabCurrentTime = false;
                }
                setListSelection(startrepeat);
            } else if (isplayingAudio) {
                int tempposition;
                // Backward from row 0 flags istabprevPlaying, moves the pager to page 21 and
                // returns with the player unreleased; the media menu is hidden if surah suraId - 1
                // is not stored locally.
                if (isprevAudio) {
                    if (position == 0) {
                        LocalAudioManager localaudioManager = new LocalAudioManager(mActivity);
                        boolean localFiles = localaudioManager.checkStatusFiles(suraId - 1);
                        if (!localFiles) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        istabprevPlaying = true;
                        titleIndicator.setCurrentItem(21);
                        return;
                    } else {
                        tempposition = position - 1;
                    }
                } else {
                    // Example: with lvsize 9, finishing row 7 plays row 8, while finishing row 8
                    // gives 9, not below 9, so the handoff branch runs.
                    tempposition = position + 1;
                }
                if (tempposition < lvsize) {
                    releaseMediaPlayer();
                    setListSelection(tempposition);
                    audioPlayer(suraId, tempposition);
                } else {
                    // After the last row the media menu is hidden if surah suraId + 1 is not
                    // stored locally; the player is released, the selection cleared, istabPlaying
                    // set and the pager switched to page 19.
                    LocalAudioManager localaudioManager = new LocalAudioManager(mActivity);
                    boolean localFiles = localaudioManager.checkStatusFiles(suraId + 1);
                    if (!localFiles) {
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }
                    releaseMediaPlayer();
                    adapter.setClearSelected();
                    istabPlaying = true;
                    titleIndicator.setCurrentItem(19);
                }
            } else {
                // Playback has stopped: free the player and remove the row highlight.
                releaseMediaPlayer();
                adapter.setClearSelected();
            }
        });
    }
}
