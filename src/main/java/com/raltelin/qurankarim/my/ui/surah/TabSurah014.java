/*
 * Displays one chapter's verses in a RecyclerView hosted as a tab of the activity's pager and
 * drives verse-by-verse audio through the static flags and player in PlayService. The attach,
 * activity-created and resume callbacks run in that order: the activity is stored, rows are loaded
 * synchronously and the adapter wired, then rows are reloaded and either chained playback
 * (PlayService.istabPlaying) or a pending ParamService scroll is handled. A row tap opens a popup
 * whose play, share, bookmark and last-read actions use the tsId and taId fields saved from that
 * tap. Every playback sets a completion listener that repeats, loops a range, steps one verse, or
 * turns the pager when the list runs out.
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

public class TabSurah014 extends Fragment implements FragmentInterface {

    /**
     * Set in onAttach and read by every other method, so nothing here may run before attachment.
     */
    private Activity mActivity;
    /**
     * Arguments for ReadJsonSurahAsyntask, filled in onActivityCreated; getSurahList passes nulls
     * if called before that.
     */
    private String surahno, surahname, surahplace, ayacount;
    private int basmallah;
    private List<Surah> mSurahList = null;
    private CustomLayoutManager linearLayoutManager;

    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private ViewPager titleIndicator;

    /**
     * lvsize is the row count fixed at setup and used as the forward-step bound; tsId and taId are
     * the sura and aya of the last tapped row.
     */
    private int lvsize, tsId, taId;

    /**
     * Image from the adapter's click callback, used by the share action.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rLayout = inflater.inflate(R.layout.tab_surah_014, container, false);
        return rLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        surahno = "surah_014";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Nabi Ibrahim a.s";
        ayacount = "52 Ayat";

        // Looked up through the activity because the pager is part of the activity layout, not
        // this fragment's view.
        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);

        // get() blocks the UI thread until the JSON task returns; a failure yields null, which
        // still reaches the adapter.
        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_014);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Taken once; later list swaps do not update it.
        lvsize = adapter.getItemCount();

        // Set onClickListener event
        adapter.setOnItemClickListener((view, position, bitmaps) -> {
            bitmap = bitmaps;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter releases it from the RecyclerView when the view is destroyed.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // One-shot flag: the first selection or repeat step after this moves the pager to item 100
        // and clears it.
        SettingService.istabCurrentTime = true;

        // istabPlaying, raised when a list's playback runs out, is consumed here and sura 14
        // starts playing from row 0.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(14, 0);
        } else if (ParamService.suraPara == 14) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait both reload and swap identically; any other orientation value
        // does nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int idTemp, int idPos, int position) {
        // Saved to fields since the popup callbacks and resultAfterDownload run after this method
        // returns.
        tsId = idTemp;
        taId = idPos;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        // The transparent background drawable is what makes outside touches dismiss this
        // full-screen popup.
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView texttitle = (TextView) popupView.findViewById(R.id.texttitle);
        texttitle.setText(String.format(getString(R.string.title_surah), "Ibrahim", taId));

        LinearLayout playmurottal = (LinearLayout) popupView.findViewById(R.id.ln_playmurottal);
        playmurottal.setOnClickListener(v -> {
            // Row position 0 ignores the play action and the popup stays open.
            if (position != 0) {
                // Current audio is released; any repeat mode is switched off and the repeat button
                // reset.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();

                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // Local files present means immediate playback; otherwise the menu is hidden, the
                // playing flag cleared and a download popup opened for this row position.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    // Aya 1 plays from index 0; any other aya selects its row position and asks
                    // the player for index taId, so aya 4 requests audio index 4.
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(position);
                        audioPlayer(tsId, taId);
                    }

                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();

                    PlayService.isplayingAudio = false;

                    new DownloadSingleSurah(mActivity, tsId, position).showPopup();
                }

                popupWindow.dismiss();
            }
        });

        LinearLayout shareaya = (LinearLayout) popupView.findViewById(R.id.ln_shareaya);
        shareaya.setOnClickListener(v -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout tambahbookmark = (LinearLayout) popupView.findViewById(R.id.ln_tambahbookmark);
        tambahbookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popupWindow.dismiss();
        });

        LinearLayout terakhirBaca = (LinearLayout) popupView.findViewById(R.id.ln_terakhirbaca);
        terakhirBaca.setOnClickListener(v -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        LinearLayout closepopup = (LinearLayout) popupView.findViewById(R.id.ln_closepopup);
        closepopup.setOnClickListener(v -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int pos) {
        // Scrolls so row pos sits at the top with no offset.
        linearLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    @Override
    public void setRepeatSelection(int tId, int pId) {
        // Plays pId and marks it as both the multi-repeat and the current row before scrolling it
        // into view.
        audioPlayer(tId, pId);
        adapter.setSelectionMultiRepeat(pId);
        adapter.setSelection(pId);
        linearLayoutManager.scrollToPositionWithOffset(pId, 0);
    }

    private void setListSelection(int pos) {
        // The pager moves to item 100 only on the first selection after a resume, then the flag is
        // cleared.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(100);
            SettingService.istabCurrentTime = false;
        }

        // The range-repeat highlight is set only while multi-repeat mode is active.
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(pos);
        }

        adapter.setSelection(pos);
        linearLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    @Override
    public void resultAfterDownload(int position) {
        // Skips the work when no activity is attached.
        if (mActivity != null) {
            // Aya 1 begins at index 0; otherwise position drives both the highlighted row and the
            // audio index.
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
            // Runs the task and waits for its list; an execution or interrupt exception is printed
            // and null returned.
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(final int tsId, final int taId) {
        try {
            // Any start-up exception is printed only; the completion listener is attached
            // regardless.
            PlayService.playAudio(mActivity, tsId, taId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called at the end of each track; tsId and taId are the captured parameters and shadow
        // the fields.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat replays the same index and restores its highlight.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsId, taId);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(100);
                    SettingService.istabCurrentTime = false;
                }

                adapter.setSelectionRepeat(taId);
                adapter.setSelection(taId);
            } else if (PlayService.ismultiRepeatAudio && taId == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsId, PlayService.startrepeat);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(100);
                    SettingService.istabCurrentTime = false;
                }

                setListSelection(PlayService.startrepeat);
            } else {
                // Normal playback moves one index, back when isprevAudio is set and forward
                // otherwise.
                if (PlayService.isplayingAudio) {
                    int result;

                    if (PlayService.isprevAudio) {
                        // Going back past index 0 leaves the list: the menu hides if the previous
                        // sura's files are missing, istabprevPlaying is raised, the pager moves to
                        // item 101, and the listener returns without releasing the player.
                        if (taId == 0) {
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(tsId - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }

                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(101);
                            return;
                        } else {
                            result = taId - 1;
                        }
                    } else {
                        result = taId + 1;
                    }

                    // With lvsize 6, finishing index 4 plays 5, while finishing 5 yields 6 and
                    // takes the end-of-list branch.
                    if (result < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(result);
                        audioPlayer(tsId, result);
                    } else {
                        // After the last row the menu hides if the next sura's files are missing,
                        // and istabPlaying is raised so the tab reached by moving to item 99
                        // continues at row 0 when it resumes.
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(tsId + 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }

                        PlayService.releaseMediaPlayer(); //pindah kedtempat selanjut

                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(99);
                    }
                } else {
                    // With the playing flag off, the player is released and the highlight cleared
                    // instead of advancing.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
