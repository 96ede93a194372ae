/*
 * Shows the aya list of the first surah in a tab fragment. It loads the rows through
 * ReadJsonSurahAsyntask with the fixed parameters set in onActivityCreated and binds them to a
 * SurahRecyclerViewAdapter. Tapping a row opens a popup whose actions play audio, share the row
 * bitmap, add a bookmark or save the last-read position. Playback runs through the static
 * PlayService: audioPlayer starts one aya and registers a completion listener that picks the next
 * row, repeats, or moves the ViewPager on with PlayService.istabPlaying set. Static flags in
 * PlayService, SettingService and ParamService are shared with the other surah tabs, and onResume
 * reads them to continue playback or to scroll to a requested aya.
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

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class TabSurah001 extends Fragment implements FragmentInterface {
    private int tsId; // Surah
    private int taId; // Aya
    /**
     * Number of adapter rows, read once in onActivityCreated; audioPlayer treats a next row equal
     * to or above this count as past the end of the surah.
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
    private Preferences mPreferences;
    /**
     * Bitmap delivered with the last row click, kept so the popup's share action can pass it to
     * SurahActivity.OnClickShare.
     */
    private Bitmap bitmap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_surah_001, container, false);
        return v;
    }

    /**
     * Runs after onAttach, so mActivity is set here; views are looked up on the activity, not on
     * the inflated fragment view. The surah parameters must be assigned before getSurahList, which
     * passes them to the loader.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPreferences = Preferences.getInstance(mActivity);
        //Collect Parameter
        surahno ="surah_001";
        basmallah=0;
        surahplace ="Mekah";
        surahname="Pembukaan";
        ayacount ="7 Ayat";

        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_001);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();
        // The stored bitmap is set before the popup opens, so the share action uses the bitmap of
        // the row that was just tapped.
        adapter.setOnItemClickListener((v, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    /**
     * The cast requires the host to be an Activity; listOnSelected also casts it to SurahActivity
     * for the share and last-read actions.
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
     * Each return to the tab reloads the list and sets istabCurrentTime, so the next
     * setListSelection moves the pager once. If PlayService.istabPlaying is set, the flag is
     * cleared and playback resumes at row 1, aya 1 of surah 1, because row 0 has no audio here.
     * Otherwise a pending ParamService.suraPara of 1 scrolls to ayaPara and is reset to 0, so the
     * jump happens only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        SettingService.istabCurrentTime=true;
        if (PlayService.istabPlaying){
            PlayService.istabPlaying=false;
            int ayat=1;
            setListSelection(ayat);
            audioPlayer(1,ayat);
        }
        else if (ParamService.suraPara == 1){
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    /**
     * Landscape and portrait both reload the list and swap it into the adapter; any other
     * orientation value leaves the list unchanged.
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
     * Saves the surah and aya in tsId and taId, which the popup actions and resultAfterDownload
     * read later, then shows a full-screen popup with a transparent background. The title is the
     * R.string.fatihah resource when the Arabic index preference is 1; otherwise it is the
     * title_surah format filled with the surah name and taId.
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
        if (mPreferences.getArabicIndex()==1){
            texttitle.setText(R.string.fatihah);
        }else {
            texttitle.setText(String.format(getString(R.string.title_surah),"Al-Fatihah",this.taId));
        }
        LinearLayout ln_playmurottal = popupView.findViewById(R.id.ln_playmurottal);
        LinearLayout ln_shareaya = popupView.findViewById(R.id.ln_shareaya);
        LinearLayout ln_tambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        LinearLayout ln_terakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca);
        LinearLayout ln_closepopup = popupView.findViewById(R.id.ln_closepopup);
        //Play Murottal
        ln_playmurottal.setOnClickListener(v -> {
            // Row 0 is skipped, so choosing play on it does nothing and the popup stays open. A
            // running player is released first, and any repeat mode is turned off with its button
            // reset, so the new aya starts in normal mode. If the surah audio is on the device,
            // playback starts at the tapped row. Otherwise the media menu is hidden and
            // DownloadSingleSurah receives the row position, which comes back through
            // resultAfterDownload.
            if (!(adpPos==0)){ //Checking for BISMILLAH
                if (PlayService.isplayingAudio){
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio=false;
                        PlayService.isrepeatAudio=false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                boolean fileExists= new LocalAudioManager(mActivity).checkStatusFiles(this.tsId);
                if (fileExists){
                    setListSelection(adpPos);
                    audioPlayer(this.tsId,this.taId);
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                }
                else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio=false;
                    new DownloadSingleSurah(mActivity,this.tsId,adpPos).showPopup();
                }
                popupWindow.dismiss();
            }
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
     * Puts the given row at the top of the list with no offset; onResume uses it for the
     * ParamService jump.
     */
    @Override
    public void setScrolltoPosition(int lastSavedTitle) {
        linearLayoutManager.scrollToPositionWithOffset(lastSavedTitle, 0);
    }

    /**
     * Starts the aya, then marks it with both the multi-repeat and the normal selection before
     * scrolling it to the top.
     */
    @Override
    public void setRepeatSelection(int surahPosition, int ayatno) {
        this.audioPlayer(surahPosition,ayatno);
        adapter.setSelectionMultiRepeat(ayatno);
        adapter.setSelection(ayatno);
        linearLayoutManager.scrollToPositionWithOffset(ayatno, 0);
    }

    /**
     * The pager switches to page 113 only on the first selection after onResume, because the flag
     * is cleared here; later selections within this tab leave the pager alone. The multi-repeat
     * highlight is added only while that mode is on, and the normal selection and scroll always
     * follow.
     */
    private void setListSelection(int position) {
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(113);
            SettingService.istabCurrentTime =false;
        }
        if (PlayService.ismultiRepeatAudio) adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position,0);
    }

    /**
     * Skips the work when no activity is attached. positionResult serves as both the row to select
     * and the aya to play, and the surah comes from tsId saved by the last listOnSelected.
     */
    @Override
    public void resultAfterDownload(int positionResult) {
        if (mActivity !=null) {
            setListSelection(positionResult);
            audioPlayer(tsId,positionResult);
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    /**
     * execute().get() waits for the loader task to finish and returns its list, so the calling
     * thread blocks until the JSON has been read. On ExecutionException or InterruptedException
     * the trace is printed and null is returned.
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
     * Exceptions from playAudio are caught and printed, and the listener is registered either way
     * on whatever PlayService.mediaPlayer holds.
     */
    private void audioPlayer(int surahPosition,int ayatno){
        try {
            PlayService.playAudio(mActivity,surahPosition,ayatno);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Each call registers a new completion listener that captures this surahPosition and
        // ayatno. Every finished aya therefore decides the next step from its own numbers, and the
        // chain goes on by calling audioPlayer again.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat is checked first: the same aya plays again and gets the repeat
            // highlight.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahPosition,ayatno);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(113);
                    SettingService.istabCurrentTime =false;
                }
                adapter.setSelectionRepeat(ayatno);
                adapter.setSelection(ayatno);
            }
            else if (PlayService.ismultiRepeatAudio && ayatno == PlayService.endrepeat) {
                // Multi-repeat loops a range. When the aya that just ended equals endrepeat,
                // playback restarts at startrepeat. For example, with startrepeat 2 and endrepeat
                // 4, the rows play 2, 3, 4, then 2 again; ayat before endrepeat go through the
                // next branch.
                PlayService.releaseMediaPlayer();
                audioPlayer(surahPosition,PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(113);
                    SettingService.istabCurrentTime =false;
                }
                setListSelection(PlayService.startrepeat);
            }
            else if (PlayService.isplayingAudio) {
                // Example with lvsize 8: after aya 3, nextAyat is 4 going forwards or 2 when
                // isprevAudio is set.
                int nextAyat = (PlayService.isprevAudio ? ayatno-1 : ayatno+1);
                // Row 0 is the header, which has no audio in surah 1, so stepping back from aya 1
                // ends playback.
                // Within the list, release before starting the next aya, so only one player is
                // active.
                if (nextAyat<1){
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }else if (nextAyat<lvsize){
                    PlayService.releaseMediaPlayer();
                    setListSelection(nextAyat);
                    audioPlayer(surahPosition,nextAyat);
                }else {
                    // Past the last row, the player is released, the selection is set to lvsize,
                    // istabPlaying is raised and the pager moves to page 112, the index
                    // TabSurah002 selects as its own, so that tab's onResume continues playback.
                    // The media menu is hidden when the next surah's audio is not on the device.
                    boolean fileExitsNext= new LocalAudioManager(mActivity).checkStatusFiles(surahPosition+1);
                    if (!fileExitsNext) new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.releaseMediaPlayer();
                    adapter.setSelection(lvsize);
                    PlayService.istabPlaying =true;
                    titleIndicator.setCurrentItem(112);
                }
            }
            else{
                // With no playback mode active, the player is released and the highlight cleared,
                // which ends the chain.
                PlayService.releaseMediaPlayer();
                adapter.setClearSelected();
            }
        });
    }
}
