/*
 * Shows surah 44 as a RecyclerView list inside a ViewPager tab and plays its recitation one row at
 * a time. onActivityCreated loads the rows with a blocking ReadJsonSurahAsyntask; a row click
 * opens a popup offering play, share, bookmark and last-read actions for the clicked surah and
 * aya. audioPlayer starts each track through PlayService and registers a completion listener that
 * chooses what plays next. Tabs coordinate through static flags on PlayService, SettingService and
 * ParamService: reaching an end of the list sets istabPlaying or istabprevPlaying and turns the
 * pager, and the receiving tab's onResume reads and clears that flag.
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

public class TabSurah044 extends Fragment implements FragmentInterface {

    private Activity mActivity;
    /**
     * Image from the adapter's click callback, used by the share action; it holds whatever the
     * latest click produced.
     */
    private Bitmap bitmap;
    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private ViewPager titleIndicator;
    /**
     * Surah and aya numbers of the last clicked row, read later by the popup handlers and by
     * resultAfterDownload.
     */
    private int tsId;
    private int taId;
    /**
     * Assigned only once after the first load, so later list reloads leave it unchanged; the
     * completion listener bounds track indexes by it.
     */
    private int lvsize;
    private int basmallah;
    private String surahno,surahplace,surahname,ayacount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_044, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getSurahList reads these values, so they have to be assigned before it first runs below.
        surahno="surah_044";
        basmallah=1;
        surahplace="Mekah";
        surahname="Kabut"; 
        ayacount="59 Ayat";
        // The pager is found on the activity; turning it is how playback moves to another surah's
        // tab.
        titleIndicator =mActivity.findViewById(R.id.titles);
        // Blocks until the JSON has been read; a failed read yields null, which is then given to
        // the adapter.
        mSurahList = getSurahList();  
        adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
        linearLayoutManager=new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_044);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();
        // The callback supplies the row position and an image; surah and aya numbers for that row
        // are looked up on the adapter.
        adapter.setOnItemClickListener((view, position, v) -> {
            bitmap = v;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onActivityCreated and every later action use mActivity, so they depend on onAttach
        // having stored it.
        mActivity=(Activity)context;
    }

    @Override
    public void onDestroyView(){
        // Releases the adapter from the list before the view is destroyed; a recreated view gets a
        // new adapter in onActivityCreated.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on each resume, blocking until the read finishes.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Makes the next setListSelection turn the pager to this tab a single time.
        SettingService.istabCurrentTime = true;
        // The tab before this one sets istabPlaying when its forward playback ends and turns to
        // page 70, so this tab picks up at row 0 and clears the flag.
        if(PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(44,0);
        }else{
            // A suraPara of 44 means a pending scroll to ayaPara. It is reset so the scroll
            // happens once.
            if(ParamService.suraPara==44){
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // 2 and 1 are the Configuration constants for landscape and portrait; in either case the
        // list is read again, and other values are ignored.
        if(newConfig.orientation==2){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if(newConfig.orientation==1){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tID, int ptID, int position){
        tsId=tID;
        taId=ptID;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);
        TextView texttitle = popupView.findViewById(R.id.texttitle); 
        // The title is built from the surah name and the aya number of the clicked row.
        texttitle.setText(String.format(getString(R.string.title_surah),"Ad-Dukhan",taId));  
        LinearLayout ln_playmurottal = popupView.findViewById(R.id.ln_playmurottal);  
        ln_playmurottal.setOnClickListener(view -> {
            // Clicks on row 0 do nothing here.
            if (position != 0) {
                // Stops the current track; if a repeat mode was on, both modes are switched off
                // and the repeat button reset.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // With the audio files present locally, playback starts and the player menu is
                // shown; without them the menu is hidden and a download popup opens for this row.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    // Aya 1 maps to row and audio index 0; other ayas highlight the clicked row
                    // and pass the aya number as the audio index.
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
					new DownloadSingleSurah(mActivity,tsId,position).showPopup();
                }
                popupWindow.dismiss();
            }
        });

        LinearLayout ln_shareaya = popupView.findViewById(R.id.ln_shareaya); 
        ln_shareaya.setOnClickListener(view -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });
		
		LinearLayout ln_tambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark); 
        ln_tambahbookmark.setOnClickListener(view -> {
            new BookmarkWindow(mActivity,tsId,taId).showPopup();
            popupWindow.dismiss();
        });
		
		LinearLayout ln_terakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca); 
        ln_terakhirbaca.setOnClickListener(view -> {
            ((SurahActivity)mActivity).lastReadAction(tsId,taId);
            popupWindow.dismiss();
        });

        LinearLayout ln_closepopup = popupView.findViewById(R.id.ln_closepopup);
        ln_closepopup.setOnClickListener(view -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int posisi){
        // Scrolls so the given row sits at the top, with no offset.
        linearLayoutManager.scrollToPositionWithOffset(posisi, 0);
    }

    @Override
    public void setRepeatSelection(int surahid, int ayahid) {
        // Plays the given index and marks it as both the multi-repeat row and the selected row,
        // then scrolls to it.
        audioPlayer(surahid, ayahid);
        adapter.setSelectionMultiRepeat(ayahid);
        adapter.setSelection(ayahid);
        linearLayoutManager.scrollToPositionWithOffset(ayahid, 0);
    }

    private void setListSelection(int DataSelect) {
        // Page 70 is this tab's own page; it is selected once per resume, then the flag stops
        // further turns.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(70);
            SettingService.istabCurrentTime = false;
        }
        // Adds the multi-repeat highlight only while that mode is active; the normal selection and
        // scroll always happen.
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(DataSelect);
        }
        adapter.setSelection(DataSelect);
        linearLayoutManager.scrollToPositionWithOffset(DataSelect, 0);
    }
	
	@Override
    public void resultAfterDownload(final int position){
        // Does nothing without an activity; otherwise the aya-1 fallback applies and the row
        // position serves as the audio index too.
        if(mActivity!=null){
            if(taId==1){
                setListSelection(0);
                audioPlayer(tsId,0);
            }else{
                setListSelection(position);
                audioPlayer(tsId,position);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        List<Surah> data = null;
        try {
            // get waits for the background task to finish; an interruption or a failure inside the
            // task is printed and leaves the result null.
            ReadJsonSurahAsyntask task = new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount);
            task.execute();
            data=task.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Each call captures its surah and track index inside the completion listener, and the
     * listener continues playback by calling audioPlayer again, which registers a new listener for
     * the next track.
     */
    private void audioPlayer(final int tabsurah, final int taID) {
        try{
            PlayService.playAudio(mActivity, tabsurah, taID);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Registered on PlayService.mediaPlayer after playAudio even when that call threw, since
        // the exception is only printed.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat: the finished track is released and restarted, its row kept marked as
            // repeated and selected.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tabsurah, taID);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(70);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(taID);
                adapter.setSelection(taID);
            } else {
                if (PlayService.ismultiRepeatAudio) {
                    // In multi-repeat mode, finishing the track at endrepeat restarts from
                    // startrepeat; other tracks step on like normal playback.
                    if (taID == PlayService.endrepeat) {
                        PlayService.releaseMediaPlayer();
                        audioPlayer(tabsurah, PlayService.startrepeat);
                        if (SettingService.istabCurrentTime) {
                            titleIndicator.setCurrentItem(70);
                            SettingService.istabCurrentTime = false;
                        }
                        setListSelection(PlayService.startrepeat);
                    } else {
                        // With the playing flag cleared, playback stops after this track: release
                        // the player and clear the highlight.
                        if (PlayService.isplayingAudio) {
                            int posisi;
                            if (PlayService.isprevAudio) {
                                // Backward past index 0: hide the player menu if the previous
                                // surah's files are missing, set istabprevPlaying and turn to page
                                // 71, the page TabSurah043 selects for itself, whose onResume
                                // resumes from its last row.
                                if (taID == 0) {
                                    boolean err = new LocalAudioManager(mActivity).checkStatusFiles(tabsurah - 1);
                                    if (!err) {
                                        new SettingLayout(mActivity).HideMenuMediaPlay();
                                    }
                                    PlayService.istabprevPlaying = true;
                                    titleIndicator.setCurrentItem(71);
                                } else {
                                    // Backward step: finishing index 3 plays index 2 and selects
                                    // that row.
                                    posisi = taID - 1;
                                    if (posisi < lvsize) {
                                        PlayService.releaseMediaPlayer();
                                        setListSelection(posisi);
                                        audioPlayer(tabsurah, posisi);
                                    } else {
                                        boolean err = new LocalAudioManager(mActivity).checkStatusFiles(tabsurah + 1);
                                        if (!err) {
                                            new SettingLayout(mActivity).HideMenuMediaPlay();
                                        }
                                        PlayService.releaseMediaPlayer();
                                        adapter.setClearSelected();
                                        PlayService.istabPlaying = true;
                                        titleIndicator.setCurrentItem(69);
                                    }
                                }
                            } else {
                                // Forward step: if lvsize were 60, finishing index 58 plays 59,
                                // while finishing 59 gives 60, fails the bound and hands off to
                                // the next surah.
                                posisi = taID + 1;
                                if (posisi < lvsize) {
                                    PlayService.releaseMediaPlayer();
                                    setListSelection(posisi);
                                    audioPlayer(tabsurah, posisi);
                                } else {
                                    // Hand-off forward: the menu is hidden when the next surah's
                                    // files are missing, the highlight cleared, istabPlaying set
                                    // for the receiving tab, and the pager moved to page 69.
                                    boolean err = new LocalAudioManager(mActivity).checkStatusFiles(tabsurah + 1);
                                    if (!err) {
                                        new SettingLayout(mActivity).HideMenuMediaPlay();
                                    }
                                    PlayService.releaseMediaPlayer();
                                    adapter.setClearSelected();
                                    PlayService.istabPlaying = true;
                                    titleIndicator.setCurrentItem(69);
                                }
                            }
                        } else {
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                        }
                    }
                } else {
                    // Normal mode, with no repeat on, steps backward and forward exactly as the
                    // multi-repeat branch does.
                    if (PlayService.isplayingAudio) {
                        int posisi;
                        if (PlayService.isprevAudio) {
                            if (taID == 0) {
                                boolean err = new LocalAudioManager(mActivity).checkStatusFiles(tabsurah - 1);
                                if (!err) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.istabprevPlaying = true;
                                titleIndicator.setCurrentItem(71);
                            } else {
                                posisi = taID - 1;
                                if (posisi < lvsize) {
                                    PlayService.releaseMediaPlayer();
                                    setListSelection(posisi);
                                    audioPlayer(tabsurah, posisi);
                                } else {
                                    boolean err = new LocalAudioManager(mActivity).checkStatusFiles(tabsurah + 1);
                                    if (!err) {
                                        new SettingLayout(mActivity).HideMenuMediaPlay();
                                    }
                                    PlayService.releaseMediaPlayer();
                                    adapter.setClearSelected();
                                    PlayService.istabPlaying = true;
                                    titleIndicator.setCurrentItem(69);
                                }
                            }
                        } else {
                            posisi = taID + 1;
                            if (posisi < lvsize) {
                                PlayService.releaseMediaPlayer();
                                setListSelection(posisi);
                                audioPlayer(tabsurah, posisi);
                            } else {
                                boolean err = new LocalAudioManager(mActivity).checkStatusFiles(tabsurah + 1);
                                if (!err) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.releaseMediaPlayer();
                                adapter.setClearSelected();
                                PlayService.istabPlaying = true;
                                titleIndicator.setCurrentItem(69);
                            }
                        }
                    } else {
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                    }
                }
            }
        });
    }
}
