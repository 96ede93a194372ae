/*
 * Shows one surah's verses in a RecyclerView on a pager page and plays their audio one verse at a
 * time. onAttach keeps the activity, which onActivityCreated uses to load the list synchronously
 * through ReadJsonSurahAsyntask and to bind the adapter. Tapping a row opens a popup with play,
 * share, bookmark, last-read and close actions. Playback and navigation state is kept in static
 * flags on PlayService, SettingService and ParamService, shared with the activity and the other
 * surah tabs. Each audioPlayer call attaches a completion listener that decides whether to repeat,
 * step forward or back, or pass playback to a neighbouring pager page.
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

public class TabSurah102 extends Fragment implements FragmentInterface {

    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private Activity mActivity;
    private List<Surah> mSurahList;
    private CustomLayoutManager linearLayoutManager;
    private ViewPager titleIndicator;
    /**
     * Ids of the most recently tapped verse. The popup actions read them at click time, so they
     * reflect the newest tap.
     */
    private int tsId, taId;
    /**
     * Image delivered with the last row click and used by the share action.
     */
    private Bitmap bitmap;
    /**
     * Row count recorded once after the first load. It bounds forward stepping in the completion
     * listener and is not updated by swap.
     */
    private int lvsize;

    /**
     * Inputs for the JSON task; they must be set before getSurahList runs.
     */
    private String surahno, surahplace, surahname, ayacount;
    private int basmallah;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_102,container,false);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assigned before the first getSurahList call below, which forwards them to
        // ReadJsonSurahAsyntask.
        surahno = "surah_102";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Bermegah-megah";
        ayacount = "8 Ayat";

        // Relies on mActivity from onAttach, which precedes this callback.
        titleIndicator = mActivity.findViewById(R.id.titles);

        // The list loads on the main thread by waiting on the task; on failure, null goes to the
        // adapter.
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_102);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();
        // The adapter reports the tapped position and an image; the verse's sura and aya ids are
        // looked up from the adapter at that position.
        adapter.setOnItemClickListener((view, position, files) -> {
            bitmap = files;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });

    }

    @Override
    public void onAttach( Context context) {
        super.onAttach(context);
        mActivity = (Activity)context;
    }

    @Override
    public void onDestroyView() {
        // The adapter is unhooked before the view hierarchy is destroyed.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the rows from a fresh load.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Allows a single pager jump to page 12 on the next selection or repeat step.
        SettingService.istabCurrentTime = true;
        // When a previous tab finished its last verse and raised istabPlaying, this tab consumes
        // the flag and starts at row 0.
        if(PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(102,0);
        } else {
            // A suraPara of 102 means a pending scroll to ayaPara. It is cleared after use so
            // the scroll happens only once.
            if(ParamService.suraPara == 102) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait trigger a reload.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsId, int taId, int position) {
        this.tsId = tsId;
        this.taId = taId;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.popup_surah, null);
        PopupWindow popupWindow =
                new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(v, Gravity.CENTER,0,0);
        popupWindow.showAsDropDown(v);
        TextView textView = v.findViewById(R.id.texttitle);
        // The title text is built from the fixed surah name and the tapped aya id.
        textView.setText(String.format(getString(R.string.title_surah),"At-Takasur", this.taId));

        LinearLayout playmurottal = v.findViewById(R.id.ln_playmurottal);
        playmurottal.setOnClickListener(v12 -> {
            // Row 0 has no play action, and the popup remains open when it is tapped.
            if(position != 0) {
                // Current audio is released, and any repeat mode is switched off with its button
                // restored.
                if(PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if(PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // With audio files present, aya 1 is played as index 0 on row 0, while other
                // verses play by aya id on the tapped row; for example, aya 5 plays (102, 5).
                if(new LocalAudioManager(mActivity).checkStatusFiles(this.tsId)) {
                    if(this.taId == 1) {
                        setListSelection(0);
                        audioPlayer(this.tsId,0);
                    } else {
                        setListSelection(position);
                        audioPlayer(this.tsId,this.taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    // Missing files hide the player menu, mark playback stopped and open the
                    // single-surah download popup.
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity,this.tsId,position).showPopup();
                }
                popupWindow.dismiss();
            }
        });
        LinearLayout shareaya = v.findViewById(R.id.ln_shareaya);
        shareaya.setOnClickListener(v1 -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });
        LinearLayout tambahbookmark = v.findViewById(R.id.ln_tambahbookmark);
        tambahbookmark.setOnClickListener(v13 -> {
            // Opens the bookmark popup for the tapped verse ids.
            new BookmarkWindow(mActivity,this.tsId, this.taId).showPopup();
            popupWindow.dismiss();
        });
        LinearLayout terakhirbaca = v.findViewById(R.id.ln_terakhirbaca);
        terakhirbaca.setOnClickListener(v14 -> {
            ((SurahActivity)mActivity).lastReadAction(this.tsId, this.taId);
            popupWindow.dismiss();
        });
        LinearLayout closepopup = v.findViewById(R.id.ln_closepopup);
        closepopup.setOnClickListener(v15 -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position) {
        linearLayoutManager.scrollToPositionWithOffset(position,0);
    }

    @Override
    public void setRepeatSelection(int tsId, int taId) {
        // Starts the verse, tags its row for range repeat, highlights it and scrolls it to the
        // top.
        audioPlayer(tsId,taId);
        adapter.setSelectionMultiRepeat(taId);
        adapter.setSelection(taId);
        linearLayoutManager.scrollToPositionWithOffset(taId,0);
    }

    private void setListSelection(int position) {
        // The page-12 jump runs only while the flag armed in onResume is still set.
        if(SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(12);
            SettingService.istabCurrentTime = false;
        }
        // The repeat marker is added only in range-repeat mode.
        if(PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position,0);
    }

    @Override
    public void resultAfterDownload(int position) {
        // Skipped while mActivity has not been set by onAttach.
        if(mActivity != null) {
            // This mirrors the play action, but the audio index for verses other than aya 1 is the
            // supplied position, not taId.
            if(this.taId == 1) {
                setListSelection(0);
                audioPlayer(this.tsId,0);
            } else {
                setListSelection(position);
                audioPlayer(this.tsId,position);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        try {
            // get() blocks until the background task returns its list.
            return new ReadJsonSurahAsyntask(mActivity,surahno,basmallah, surahplace,surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Returned only when the load threw, so callers can receive null.
        return null;
    }

    //Playing Function
    private void audioPlayer(int surahId, int ayaId) {
        try {
            // Errors from playAudio are printed, and the listener is attached regardless.
            PlayService.playAudio(mActivity,surahId,ayaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new listener per call captures this verse's ids; the next verse is started by calling
        // audioPlayer again from inside it.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat restarts the same verse and refreshes its row markers.
            if(PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId,ayaId);
                if(SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(12);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);
            } else {
                // Range repeat wraps from endrepeat back to startrepeat. For example, with a range
                // of 2 to 5, finishing 5 plays 2, while finishing 3 falls through to normal
                // stepping.
                if(PlayService.ismultiRepeatAudio && (ayaId == PlayService.endrepeat)) {
                    PlayService.releaseMediaPlayer();
                    audioPlayer(surahId,PlayService.startrepeat);
                    if(SettingService.istabCurrentTime) {
                        titleIndicator.setCurrentItem(12);
                        SettingService.istabCurrentTime = false;
                    }
                    setListSelection(PlayService.startrepeat);
                } else {
                    if(PlayService.isplayingAudio) {
                        int nextAya;
                        if(PlayService.isprevAudio) {
                            // Going backward past row 0 hides the player menu when the previous
                            // surah lacks files, sets istabprevPlaying and moves the pager to page
                            // 13.
                            if(ayaId == 0) {
                                if(!new LocalAudioManager(mActivity).checkStatusFiles(surahId - 1)) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.istabprevPlaying = true;
                                titleIndicator.setCurrentItem(13);
                                return;
                            } else {
                                nextAya = ayaId - 1;
                            }
                        } else {
                            nextAya = ayaId + 1;
                        }
                        // For example, if the list held 9 rows, index 8 would still play here and
                        // index 9 would end the surah.
                        if(nextAya < lvsize) {
                            PlayService.releaseMediaPlayer();
                            setListSelection(nextAya);
                            audioPlayer(surahId,nextAya);
                        } else {
                            // At the end, the player menu is hidden if the next surah's files are
                            // absent. The highlight is cleared, and istabPlaying tells the tab
                            // resumed on page 11 to continue.
                            if(!new LocalAudioManager(mActivity).checkStatusFiles(surahId + 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                            PlayService.istabPlaying = true;
                            titleIndicator.setCurrentItem(11);
                        }
                    } else {
                        // When playback has been turned off, the listener just releases the player
                        // and clears the selection.
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                    }
                }
            }
        });
    }
}
