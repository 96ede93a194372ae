/*
 * Shows the aya list of the second surah in a tab fragment and drives its audio through the static
 * PlayService. The loader gets a basmallah flag of 1, and row 0 has audio here: playback arriving
 * through PlayService.istabPlaying starts at row 0, and choosing aya 1 also starts at row 0.
 * audioPlayer chains ayat through completion listeners. Running past the last row sets
 * PlayService.istabPlaying and moves the pager to page 111, while stepping back from row 0 sets
 * PlayService.istabprevPlaying and moves it to page 113, the index TabSurah001 selects for itself.
 * onResume reads these shared flags and ParamService to resume playback or scroll.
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

public class TabSurah002 extends Fragment implements FragmentInterface {
    private int tsId; // Surah
    private int taId; // Aya
    /**
     * Row count taken once after the adapter is built; the forward step treats any next row at or
     * above it as the end of the surah.
     */
    private int lvsize;
    private List<Surah> mSurahList;
    private SurahRecyclerViewAdapter adapter;
    private RecyclerView mRecyclerView;
    private Activity mActivity;
    private CustomLayoutManager linearLayoutManager;
    private String surahno, surahplace, surahname, ayacount;
    private int basmallah;
    private ViewPager titleIndicator;
    /**
     * Bitmap from the most recent row click, kept for the popup's share action.
     */
    private Bitmap bitmap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_surah_002, container, false);
        return v;
    }

    /**
     * mActivity comes from onAttach, which runs earlier. The loader parameters, including
     * basmallah 1, must be set before getSurahList reads them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Collect Parameter

        surahno ="surah_002";
        basmallah=1;
        surahplace ="Madinah";
        surahname="Lembu Betina";
        ayacount ="286 Ayat";

        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_002);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();
        // The bitmap is stored before listOnSelected, so sharing uses the bitmap of the row just
        // tapped.
        adapter.setOnItemClickListener((v, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    /**
     * The host must be an Activity; the share and last-read actions further require it to be a
     * SurahActivity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity)context;
    }

    @Override
    public void onDestroyView() {
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * The list is reloaded on every resume, and istabCurrentTime lets the next setListSelection
     * move the pager once. A set istabPlaying is cleared and playback continues from row 0 of
     * surah 2. Otherwise a ParamService.suraPara of 2 scrolls to ayaPara and is reset to 0, so it
     * applies once.
     */
    @Override
    public void onResume() {
        super.onResume();
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        SettingService.istabCurrentTime=true;
        if (PlayService.istabPlaying){
            PlayService.istabPlaying=false;
            int ayat=0;
            setListSelection(ayat);
            audioPlayer(2,ayat);
        }
        else if (ParamService.suraPara == 2){
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    /**
     * Both landscape and portrait reload the list into the adapter; other orientation values keep
     * the current list.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    /**
     * tsId and taId keep the tapped surah and aya for the popup actions and for
     * resultAfterDownload. The title is always the title_surah format with the name and taId, and
     * there is no Arabic index check here.
     */
    @Override
    public void listOnSelected(int chapter,int verseNumber,int adpPos) {
        this.tsId =chapter; //temporary save
        this.taId =verseNumber;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);
        TextView texttitle = popupView.findViewById(R.id.texttitle);
        texttitle.setText(String.format(getString(R.string.title_surah),"Al-Baqarah",this.taId));
        LinearLayout ln_playmurottal = popupView.findViewById(R.id.ln_playmurottal);
        LinearLayout ln_shareaya = popupView.findViewById(R.id.ln_shareaya);
        LinearLayout ln_tambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        LinearLayout ln_terakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca);
        LinearLayout ln_closepopup = popupView.findViewById(R.id.ln_closepopup);
        //Play Murottal
        ln_playmurottal.setOnClickListener(v -> {
            // There is no row-0 guard here, so any row can start playback. A running player is
            // released, and repeat modes are turned off with their button reset before the new aya
            // starts. Without the audio file on the device, the media menu is hidden and
            // DownloadSingleSurah receives the row position, which returns through
            // resultAfterDownload.
            if (PlayService.isplayingAudio){
                PlayService.releaseMediaPlayer();
                if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                    PlayService.ismultiRepeatAudio=false;
                    PlayService.isrepeatAudio=false;
                    new SettingLayout(mActivity).RepeatSurahButtonDefault();
                }
            }
            boolean fileExists= new LocalAudioManager(mActivity).checkStatusFiles(this.tsId);
            if (fileExists){
                // When the tapped aya is 1, selection and playback begin at row 0 instead, so row
                // 0 plays before aya 1. Any other aya starts at its tapped row, with taId as the
                // aya number.
                if (this.taId==1){ setListSelection(0); audioPlayer(this.tsId,0);}
                else {setListSelection(adpPos); audioPlayer(this.tsId,this.taId);}
                new SettingLayout(mActivity).ShowMenuMediaPlayer();
            }
            else {
                new SettingLayout(mActivity).HideMenuMediaPlay();
                PlayService.isplayingAudio=false;
                new DownloadSingleSurah(mActivity,this.tsId,adpPos).showPopup();
            }
            popupWindow.dismiss();
        });
        //Share Aya
        ln_shareaya.setOnClickListener(view -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });
        //TambahBookmark
        ln_tambahbookmark.setOnClickListener(view -> {
            new BookmarkWindow(mActivity,this.tsId,this.taId).showPopup();
            popupWindow.dismiss();
        });
        //SimpanTerakhiBaca
        ln_terakhirbaca.setOnClickListener(view -> {
            ((SurahActivity)mActivity).lastReadAction(this.tsId,this.taId);
            popupWindow.dismiss();
        });
        //Close Popup
        ln_closepopup.setOnClickListener(view -> popupWindow.dismiss());
    }

    /**
     * Scrolls the given row to the top with no offset, as onResume does for the ParamService jump.
     */
    @Override
    public void setScrolltoPosition(int lastSavedTitle) {
        linearLayoutManager.scrollToPositionWithOffset(lastSavedTitle, 0);
    }

    /**
     * Plays the aya, then applies the multi-repeat and normal selection to it and scrolls it to
     * the top.
     */
    @Override
    public void setRepeatSelection(int surahPosition, int ayatno) {
        this.audioPlayer(surahPosition,ayatno);
        adapter.setSelectionMultiRepeat(ayatno);
        adapter.setSelection(ayatno);
        linearLayoutManager.scrollToPositionWithOffset(ayatno, 0);
    }

    /**
     * Page 112 is chosen only on the first selection after onResume, since the flag is then
     * cleared. The multi-repeat highlight is added only while that mode is active.
     */
    private void setListSelection(int position) {
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(112);
            SettingService.istabCurrentTime =false;
        }
        if (PlayService.ismultiRepeatAudio) adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position,0);
    }

    /**
     * Mirrors the play action after a download: taId 1 starts at row 0, and any other value uses
     * positionResult as both the row and the aya, with the surah from tsId.
     */
    @Override
    public void resultAfterDownload(int positionResult) {
        if (mActivity !=null) {
            if (taId == 1){
                setListSelection(0);
                audioPlayer(tsId,0);
            }
            else {
                setListSelection(positionResult);
                audioPlayer(tsId,positionResult);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    /**
     * Blocks on execute().get() until the loader returns its list. Either checked exception is
     * printed and leaves the result null.
     */
    private List<Surah> getSurahList(){
        //Load the aya list of this surah
        List<Surah> mList = null;
        try {
            ReadJsonSurahAsyntask mAsync = new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount);
            mList = mAsync.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mList;
    }

    /**
     * A failing playAudio is only printed; the listener below is registered regardless.
     */
    private void audioPlayer(int surahPosition,int ayatno){
        try {
            PlayService.playAudio(mActivity,surahPosition,ayatno);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Every call adds a fresh listener bound to its own surahPosition and ayatno, so each
        // completion moves the chain one step.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat wins over every other mode and replays the same aya with the repeat
            // highlight.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahPosition,ayatno);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(112);
                    SettingService.istabCurrentTime =false;
                }
                adapter.setSelectionRepeat(ayatno);
                adapter.setSelection(ayatno);
            }
            else if (PlayService.ismultiRepeatAudio && ayatno == PlayService.endrepeat) {
                // With multi-repeat, reaching endrepeat jumps back to startrepeat. For example,
                // start 5 and end 7 play rows 5, 6, 7, 5, and so on.
                PlayService.releaseMediaPlayer();
                audioPlayer(surahPosition,PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(112);
                    SettingService.istabCurrentTime =false;
                }
                setListSelection(PlayService.startrepeat);
            }
            else if (PlayService.isplayingAudio) {
                // Stepping backwards from row 0 leaves this tab without releasing the player here:
                // it sets istabprevPlaying, hides the media menu if the previous surah's audio is
                // missing, and moves the pager to page 113. Example going forwards: after row 10,
                // nextAyat is 11.
                int nextAyat;
                if (PlayService.isprevAudio){
                    if (ayatno==0){
                        // Continue backwards into the previous surah tab
                        PlayService.istabprevPlaying=true;
                        boolean fileExitsPrev= new LocalAudioManager(mActivity).checkStatusFiles(surahPosition-1);
                        if (!fileExitsPrev) new SettingLayout(mActivity).HideMenuMediaPlay();
                        titleIndicator.setCurrentItem(113);
                        return;
                    }
                    nextAyat = ayatno-1;
                }
                else nextAyat = ayatno+1;
                // Inside the list, the current player is released before the next row starts, so
                // only one player is active at a time.
                if (nextAyat<lvsize){
                    PlayService.releaseMediaPlayer();
                    setListSelection(nextAyat);
                    audioPlayer(surahPosition,nextAyat);
                }else {
                    // Past the last row, the player is released, the highlight cleared,
                    // istabPlaying raised and the pager moved to page 111. The media menu is
                    // hidden when the next surah's audio is not on the device.
                    boolean fileExitsNext= new LocalAudioManager(mActivity).checkStatusFiles(surahPosition+1);
                    if (!fileExitsNext) new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    PlayService.istabPlaying =(true);
                    titleIndicator.setCurrentItem(111);
                }
            }
            else{
                // No playback mode is active, so the player is released and the selection cleared,
                // which ends the chain.
                PlayService.releaseMediaPlayer();
                adapter.setClearSelected();
            }
        });
    }
}
