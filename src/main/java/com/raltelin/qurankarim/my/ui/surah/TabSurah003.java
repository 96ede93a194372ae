/*
 * Shows one surah's verse list in a RecyclerView fragment, with a popup of per-verse actions and
 * audio playback that advances row by row. onActivityCreated loads the list through
 * ReadJsonSurahAsyntask, builds the adapter and routes row taps to listOnSelected. The popup's
 * play action and resultAfterDownload both go through setListSelection and audioPlayer. Playback
 * state lives in static flags on PlayService, SettingService and ParamService, shared with the
 * hosting activity, so onResume and the completion listener read and reset them to hand playback
 * across pages of the titles ViewPager. onAttach must run before onActivityCreated because every
 * later step uses mActivity.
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
import com.raltelin.qurankarim.my.lib.ParamService;
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.lib.SettingService;
import com.raltelin.qurankarim.my.readjson.ReadJsonSurahAsyntask;
import com.raltelin.qurankarim.my.ui.main.BookmarkWindow;
import com.raltelin.qurankarim.my.ui.main.DownloadSingleSurah;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The FragmentInterface methods let outside code scroll this list, start repeat playback, open the
 * verse popup or continue after a download.
 */
public class TabSurah003 extends Fragment implements FragmentInterface {
    private RecyclerView mRecyclerView;
    private List<Surah> mSurahList;
    private CustomLayoutManager linearLayoutManager;
    private SurahRecyclerViewAdapter adapter;
    /**
     * Surah and aya ids of the last tapped row, set by listOnSelected and read later by the popup
     * actions and resultAfterDownload, so a newer tap replaces them.
     */
    private int tsId,taId;
    private Activity mActivity;
    private ViewPager titleIndicator;
    /**
     * lvsize is the adapter's row count measured once in onActivityCreated; the completion
     * listener uses it as the end bound when advancing.
     */
    private int lvsize,basmallah;
    private String surahno,surahplace,surahname,ayacount;
    /**
     * Row image from the most recent item click, used by the share action.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_003, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fixed inputs for ReadJsonSurahAsyntask; they must be set before getSurahList runs below,
        // and onResume and onConfigurationChanged reuse them.
        surahno = "surah_003";
        basmallah = 1;
        surahplace = "Madinah";
        surahname = "Keluarga Imran";
        ayacount = "200 Ayat";
        // The ViewPager is looked up in the activity's layout, not in this fragment's view.
        titleIndicator=mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
        linearLayoutManager= new CustomLayoutManager(mActivity);
        mRecyclerView= mActivity.findViewById(R.id.lv_surah_003);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();
        //Setting RecyclerViewItemClickListener
        adapter.setOnItemClickListener((view, position,image) -> {
            bitmap=image;
            // Each tap stores the row image, then passes the row's surah id, aya id and adapter
            // position on.
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
    }
    
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);                                 
        // The cast fails if the host is not an Activity; every later method depends on this
        // reference.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter so the RecyclerView stops holding it once the view is torn down.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }
    
    @Override
    public void onResume() {
        super.onResume();  
        // Reloads the verse list on every resume and swaps it into the existing adapter.
        mSurahList=getSurahList();
        adapter.swap(mSurahList);
        // Arms the flag so the first setListSelection after resuming also moves the titles
        // ViewPager, once.
        SettingService.istabCurrentTime=true;
        // istabPlaying is left set by a completion listener that ran past the last row; it is
        // cleared here and surah 3 plays from row 0. Otherwise, if ParamService names surah 3, the
        // list jumps to the requested aya position and suraPara is reset so the jump happens only
        // once.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying=false;
            setListSelection(0);
            audioPlayer(3,0);
        } else if (ParamService.suraPara == 3) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload and swap the list the same way; any other orientation value
        // changes nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }
    
    @Override
    public void listOnSelected(int tsid, int taid, int position) {
        tsId=tsid;
        taId=taid;
        // Builds a full-screen popup with a transparent background that closes on outside touches;
        // each action below dismisses it after acting.
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View viewPopup=inflater.inflate(R.layout.popup_surah,null);
        final PopupWindow popupWindow = new PopupWindow(viewPopup,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(viewPopup, Gravity.CENTER,0,0);
        popupWindow.showAsDropDown(viewPopup);
		TextView mTitle=viewPopup.findViewById(R.id.texttitle);
        // The title joins the fixed surah name with the tapped aya id through the title_surah
        // format string.
        String mTitleName="Ali`Imran";
		String phraseTitle=String.format(getString(R.string.title_surah),mTitleName,taId);
		mTitle.setText(phraseTitle);
        LinearLayout playButton=viewPopup.findViewById(R.id.ln_playmurottal);
        playButton.setOnClickListener(v -> {
            // The row at position 0 ignores play. Audio already playing is released first, and
            // single or range repeat is switched off with the repeat button reset.
            if (position!=0) {
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio||PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio=false;
                        PlayService.isrepeatAudio=false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // With this surah's files present, an aya id of 1 plays from row 0; otherwise the
                // tapped position is selected while the aya id is what playAudio receives. Missing
                // files hide the player menu, clear isplayingAudio and open DownloadSingleSurah
                // with the row position.
                LocalAudioManager template=new LocalAudioManager(mActivity);
                if (template.checkStatusFiles(tsId)) {
                    if (taId==1) {
                        setListSelection(0);
                        audioPlayer(tsId,0);
                    } else {
                        setListSelection(position);
                        audioPlayer(tsId,taId);
                    }
                    
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio=false;
                    new DownloadSingleSurah(mActivity,tsId,position).showPopup();
                }
                popupWindow.dismiss();
            }
        });
        LinearLayout shareaya=viewPopup.findViewById(R.id.ln_shareaya);
        // Shares the bitmap captured from the latest row tap.
        shareaya.setOnClickListener(v ->  {
            ((SurahActivity) mActivity).OnClickShare(bitmap);            
            popupWindow.dismiss();
        });
        LinearLayout tambahbookmark=viewPopup.findViewById(R.id.ln_tambahbookmark);
        tambahbookmark.setOnClickListener(v -> {
            // Bookmark and last-read actions both use the stored tsId and taId.
            new BookmarkWindow(mActivity,tsId,taId).showPopup();
            popupWindow.dismiss();
        });
        LinearLayout lastbacaquran=viewPopup.findViewById(R.id.ln_terakhirbaca);
        lastbacaquran.setOnClickListener(v ->  {
            ((SurahActivity) mActivity).lastReadAction(tsId,taId);
            popupWindow.dismiss();
        });
        LinearLayout closePopup=viewPopup.findViewById(R.id.ln_closepopup);
        closePopup.setOnClickListener(v -> popupWindow.dismiss());
    }
    
    @Override
    public void setScrolltoPosition(int position) {
        // Offset 0 puts the given row at the top edge of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }
    
    @Override
    public void setRepeatSelection(int tsid,int position) {
        // Starts playback, marks the row in both range-repeat and normal selection states, then
        // scrolls it to the top.
        audioPlayer(tsid,position);
        adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }
    
    /**
     * Moves the titles ViewPager to a fixed item only once per resume, marks the range-repeat
     * highlight only while range repeat is on, then selects the row and scrolls it to the top.
     */
    private void setListSelection(int position) {
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(111);
            SettingService.istabCurrentTime=false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }
    
    @Override
    public void resultAfterDownload(int canId) {
        // Does nothing without an activity. canId serves both as the selected row and as the audio
        // position, except that an aya id of 1 starts at row 0.
        if (mActivity!=null) {
            if (taId==1) {
                setListSelection(0);
                audioPlayer(tsId,0);
            } else {
                setListSelection(canId);
                audioPlayer(tsId,canId);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }
    
    private List<Surah> getSurahList() {
        try {
            // execute().get() blocks the calling thread until the task returns its list; on
            // failure or interruption the stack trace is printed and null is returned.
            return new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Starts audio through PlayService, then installs a completion listener on
     * PlayService.mediaPlayer that captures surahid and position. Each call, including those the
     * listener makes, replaces the previous listener, which is how playback chains from one row to
     * the next.
     */
    private void audioPlayer(final int surahid, final int position) {
        try {
            // A failure to start is only logged; the listener is still attached afterwards.
            PlayService.playAudio(mActivity,surahid,position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat replays the same position and restores its repeat and normal
            // highlights.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahid,position);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(111);
                    SettingService.istabCurrentTime=false;
                }
                adapter.setSelectionRepeat(position);
                adapter.setSelection(position);
            } else if (PlayService.ismultiRepeatAudio && position==PlayService.endrepeat) {
                // Range repeat jumps back to startrepeat once the row equal to endrepeat finishes;
                // earlier rows fall through to normal advancing.
                PlayService.releaseMediaPlayer();
                audioPlayer(surahid,PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(111);
                    SettingService.istabCurrentTime=false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
            	// Normal advancing steps one row back when isprevAudio is set and one row forward
            	// otherwise.
            	if (PlayService.isplayingAudio) {
                    int i;
                    if (PlayService.isprevAudio) {
                        // Stepping back from row 0 leaves this list: the menu hides if the
                        // previous surah's files are absent, istabprevPlaying is set and the
                        // ViewPager switches page, with no audio started here.
                        if (position==0) {
                            LocalAudioManager template=new LocalAudioManager(mActivity);
                            if (!template.checkStatusFiles(surahid-1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying=true;
                            titleIndicator.setCurrentItem(112);
                            return;
                        } else {
                            i=position-1;
                        }
                    } else {
                        i=position+1;
                    }
                    // When position is lvsize - 1, i equals lvsize and the end branch runs:
                    // playback stops, the selection clears, the menu hides if the next surah's
                    // files are absent, and istabPlaying makes the next onResume of these
                    // fragments start from row 0.
                    if (i<lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(i);
                        audioPlayer(surahid,i);
                    } else {
                        LocalAudioManager template=new LocalAudioManager(mActivity);
                        if (!template.checkStatusFiles(surahid+1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying=true;
                        titleIndicator.setCurrentItem(110);
                    }
                } else {
                    // Playback was stopped meanwhile, so the player is released and the highlight
                    // cleared.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }    
}
