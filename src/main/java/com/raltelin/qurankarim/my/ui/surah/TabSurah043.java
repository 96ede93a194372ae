/*
 * Shows surah 43 as a RecyclerView list inside a ViewPager tab and plays its recitation one row at
 * a time. onActivityCreated loads the rows with a blocking ReadJsonSurahAsyntask, and a row click
 * opens a popup whose play, share, bookmark and last-read actions use the clicked surah and aya
 * numbers. audioPlayer starts a track through PlayService and installs a completion listener that
 * picks the next track. State is shared with the other tabs through static flags on PlayService,
 * SettingService and ParamService: running off either end of the list sets istabPlaying or
 * istabprevPlaying and turns the pager, and the receiving tab's onResume reads and clears that
 * flag to carry playback on.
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

public class TabSurah043 extends Fragment implements FragmentInterface {

    private Activity mActivity;
    /**
     * Image handed over by the adapter's click callback; the share action sends whatever the most
     * recent click stored here.
     */
    private Bitmap bitmap;
    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private ViewPager titleIndicator;
    /**
     * Surah and aya numbers of the last clicked row, kept so the popup actions and
     * resultAfterDownload can use them after listOnSelected returns.
     */
    private int tsId;
    private int taId;
    /**
     * Row count taken once when the list is first built; the reloads in onResume and
     * onConfigurationChanged do not update it, and the completion listener compares track indexes
     * against it.
     */
    private int lvsize;
    private int basmallah;
    private String surahno,surahplace,surahname,ayacount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_043, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These values are only read by getSurahList, so they must be set before the first load
        // below.
        surahno="surah_043";
        basmallah=1;
        surahplace="Mekah";
        surahname="Perhiasan Emas"; 
        ayacount="89 Ayat";
        // The pager lives on the activity, not in this fragment's layout; setListSelection and the
        // completion listener turn it to change tabs.
        titleIndicator =mActivity.findViewById(R.id.titles);
        // getSurahList blocks until the JSON is read and returns null if the task fails, and that
        // null is what the adapter then receives.
        mSurahList = getSurahList();  
        adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
        linearLayoutManager=new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_043);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();
        // The adapter reports the clicked position and an image; the surah and aya numbers for
        // that position come from the adapter.
        adapter.setOnItemClickListener((view, position, v) -> {
            bitmap = v;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Every later call on mActivity relies on this cast, so nothing here works before onAttach
        // has run.
        mActivity=(Activity)context;
    }

    @Override
    public void onDestroyView(){
        // Detaches the adapter before the view goes away; onActivityCreated builds a new adapter
        // if the view is recreated.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is read again on every resume, which blocks again until the JSON is loaded.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Lets the next setListSelection turn the pager to this tab once, after which the flag is
        // cleared.
        SettingService.istabCurrentTime = true;
        // Set when forward playback in the preceding tab ran past its last row, so playback
        // continues here from row 0, one time only.
        if(PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(43,0);
        }else if(PlayService.istabprevPlaying){
            // Set by the following tab when backward playback passed its first row; playback
            // continues from this surah's last row once.
            PlayService.istabprevPlaying = false;
            setListSelection(lvsize - 1);
            audioPlayer(43,lvsize - 1);
        }else{
            // A suraPara of 43 marks a pending jump to ayaPara. It is cleared after use so the
            // jump applies one time.
            if(ParamService.suraPara==43){
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Configuration uses 2 for landscape and 1 for portrait; both reload the list, and any
        // other value leaves it as it is.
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
        // The popup title combines the surah name with the clicked aya number.
        texttitle.setText(String.format(getString(R.string.title_surah),"Az-Zukhruf",taId));  
        LinearLayout ln_playmurottal = popupView.findViewById(R.id.ln_playmurottal);  
        ln_playmurottal.setOnClickListener(view -> {
            // Row 0 does not start playback; only the other rows do.
            if (position != 0) {
                // Stops any playing track and turns off both repeat modes, resetting the repeat
                // button to match.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // When the surah's audio files are present, play at once; otherwise hide the
                // player menu, clear the playing flag and offer a download for this row.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    // For aya 1 both the highlighted row and the audio index become 0; any other
                    // aya highlights the clicked row and plays by aya number.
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
        // An offset of 0 puts the requested row at the top of the list.
        linearLayoutManager.scrollToPositionWithOffset(posisi, 0);
    }

    @Override
    public void setRepeatSelection(int surahid, int ayahid) {
        // Starts the track, then marks the row both as the multi-repeat row and as the selected
        // row before scrolling to it.
        audioPlayer(surahid, ayahid);
        adapter.setSelectionMultiRepeat(ayahid);
        adapter.setSelection(ayahid);
        linearLayoutManager.scrollToPositionWithOffset(ayahid, 0);
    }

    private void setListSelection(int DataSelect) {
        // Pager page 71 is the one this tab selects for itself; it is selected only on the first
        // selection after a resume.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(71);
            SettingService.istabCurrentTime = false;
        }
        // The multi-repeat highlight is only applied while that mode is on; the plain selection is
        // applied in every case.
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(DataSelect);
        }
        adapter.setSelection(DataSelect);
        linearLayoutManager.scrollToPositionWithOffset(DataSelect, 0);
    }
	
	@Override
    public void resultAfterDownload(final int position){
        // Skips the whole step when the fragment has no activity; otherwise it uses the same aya-1
        // fallback as the play action, but the row position is also the audio index.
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
            // execute followed by get makes the calling thread wait for the background read; on an
            // interruption or a failure in the task, the exceptions are printed and null is
            // returned.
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
     * Each call captures its surah and track index in the completion listener, so when a track
     * ends the listener knows which one finished and calls audioPlayer again for the next,
     * installing a fresh listener each time.
     */
    private void audioPlayer(final int tabsurah, final int taID) {
        try{
            PlayService.playAudio(mActivity, tabsurah, taID);
        }catch(Exception e){
            e.printStackTrace();
        }
        // The listener is set on whatever PlayService.mediaPlayer holds after playAudio, even when
        // that call threw and only printed its exception.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single-track repeat: release and replay the same index, keeping that row marked as
            // repeated and selected.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tabsurah, taID);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(71);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(taID);
                adapter.setSelection(taID);
            } else {
                if (PlayService.ismultiRepeatAudio) {
                    // Multi-repeat range: after the track at endrepeat finishes, playback jumps
                    // back to startrepeat; any other track advances as in normal playback.
                    if (taID == PlayService.endrepeat) {
                        PlayService.releaseMediaPlayer();
                        audioPlayer(tabsurah, PlayService.startrepeat);
                        if (SettingService.istabCurrentTime) {
                            titleIndicator.setCurrentItem(71);
                            SettingService.istabCurrentTime = false;
                        }
                        setListSelection(PlayService.startrepeat);
                    } else {
                        // When the playing flag was cleared, the finished track is not followed by
                        // another; the player is released and the highlight removed.
                        if (PlayService.isplayingAudio) {
                            int posisi;
                            if (PlayService.isprevAudio) {
                                // Going backward past index 0 hands playback to the previous
                                // surah: the player menu is hidden if that surah's files are
                                // missing, istabprevPlaying is set, and the pager moves to page
                                // 72, one beyond this tab's 71.
                                if (taID == 0) {
                                    boolean err = new LocalAudioManager(mActivity).checkStatusFiles(tabsurah - 1);
                                    if (!err) {
                                        new SettingLayout(mActivity).HideMenuMediaPlay();
                                    }
                                    PlayService.istabprevPlaying = true;
                                    titleIndicator.setCurrentItem(72);
                                } else {
                                    // Backward step: finishing index 5 plays index 4 and selects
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
                                        titleIndicator.setCurrentItem(70);
                                    }
                                }
                            } else {
                                // Forward step: if lvsize were 90, finishing index 88 plays 89,
                                // while finishing 89 gives 90, which fails the bound and hands off
                                // to the next surah.
                                posisi = taID + 1;
                                if (posisi < lvsize) {
                                    PlayService.releaseMediaPlayer();
                                    setListSelection(posisi);
                                    audioPlayer(tabsurah, posisi);
                                } else {
                                    // Hand-off to the next surah: hide the player menu if its
                                    // files are missing, clear this list's highlight, set
                                    // istabPlaying for the receiving tab's onResume and turn to
                                    // page 70.
                                    boolean err = new LocalAudioManager(mActivity).checkStatusFiles(tabsurah + 1);
                                    if (!err) {
                                        new SettingLayout(mActivity).HideMenuMediaPlay();
                                    }
                                    PlayService.releaseMediaPlayer();
                                    adapter.setClearSelected();
                                    PlayService.istabPlaying = true;
                                    titleIndicator.setCurrentItem(70);
                                }
                            }
                        } else {
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                        }
                    }
                } else {
                    // Same backward and forward stepping as in multi-repeat mode, used when
                    // neither repeat mode is on.
                    if (PlayService.isplayingAudio) {
                        int posisi;
                        if (PlayService.isprevAudio) {
                            if (taID == 0) {
                                boolean err = new LocalAudioManager(mActivity).checkStatusFiles(tabsurah - 1);
                                if (!err) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.istabprevPlaying = true;
                                titleIndicator.setCurrentItem(72);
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
                                    titleIndicator.setCurrentItem(70);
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
                                titleIndicator.setCurrentItem(70);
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
