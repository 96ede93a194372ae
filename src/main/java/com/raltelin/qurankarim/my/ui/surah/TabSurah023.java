/*
 * Shows one surah's ayah list in a RecyclerView tab and drives ayah-by-ayah audio playback for it.
 * onActivityCreated fixes the surah metadata, loads the list through getSurahList and routes a tap
 * on a row to listOnSelected. That method opens a popup to play, share, bookmark or mark last
 * reading. Playback goes through audioPlayer, which starts PlayService and installs a completion
 * listener that picks the next ayah or hands over to another pager page. The hand-over uses static
 * PlayService, SettingService and ParamService flags that the sibling surah tabs share, and
 * onResume reads them to resume playback or jump to a requested ayah.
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

public class TabSurah023 extends Fragment implements FragmentInterface {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onActivityCreated, so every later
     * method can use it as the host for views, popups and services.
     */
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    /**
     * These metadata fields are the arguments getSurahList passes to ReadJsonSurahAsyntask, so
     * they must be assigned before the first load.
     */
    private String surahno;
    private int basmallah;
    private String surahplace;
    private String surahname;
    private String ayacount;
    /**
     * Sura and aya values of the last tapped row, kept so the popup buttons and
     * resultAfterDownload act on that row after listOnSelected has returned.
     */
    private int tsId;
    private int taId;
    private CustomLayoutManager linearLayoutManager;
    /**
     * Row count taken once after the first load; the completion listener compares the next index
     * against it to decide whether the surah has run out.
     */
    private int lvsize;
    /**
     * Pager owned by the activity; moving it to another item is how playback leaves this tab.
     */
    private ViewPager titleIndicator;
    /**
     * Image handed over by the last row click, sent out by the share button.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_surah_023, container,false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Metadata is filled in before getSurahList runs below, because the loader reads these
        // fields.
        surahno="surah_023";
        basmallah=1;
        surahplace="Mekah";
        surahname="Golongan Orang Beriman";
        ayacount="118 Ayat";
        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);

        // getSurahList waits for the loader and returns null if it fails, so the adapter may be
        // built with a null list.
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView=(RecyclerView) mActivity.findViewById(R.id.lv_surah_023);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize=adapter.getItemCount();

        // The click gives the row position and an image of the row; the image is kept for sharing
        // and the row's sura and aya values are looked up in the adapter by position.
        adapter.setOnItemClickListener((v, position, bitmap) -> {
            this.bitmap=bitmap;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity =(Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter before the view is torn down so the RecyclerView no longer holds
        // it.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume and swapped into the existing adapter.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Arms a one-shot flag: the next setListSelection or repeat step moves the pager and
        // clears it.
        SettingService.istabCurrentTime =true;
        // A completion listener that ran out of ayahs raises istabPlaying; here that request is
        // consumed and this surah plays from row 0. Otherwise a pending jump is honoured only when
        // suraPara names this surah, e.g. suraPara 23 with ayaPara 5 scrolls row 5 to the top,
        // then suraPara is reset to 0 so it fires once.
        if (PlayService.istabPlaying){
            PlayService.istabPlaying =false;
            setListSelection(0);
            audioPlayer(23,0);
        }else{
            if (ParamService.suraPara == 23) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload the list and swap it into the adapter.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int valueTS, int valueTA, int selectedPosition) {
        this.tsId=valueTS;
        this.taId=valueTA;
        LayoutInflater layoutInflater
                = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // A transparent background together with outside-touchable lets a tap outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView texttitle=popupView.findViewById(R.id.texttitle);
        // Title combines the fixed surah name with the tapped aya number.
        texttitle.setText(String.format(getString(R.string.title_surah),"Al-Mu'minun",this.taId));

        LinearLayout btn_playAudioLN =popupView.findViewById(R.id.ln_playmurottal);
        // The play button does nothing for row 0. For other rows, any current playback is released
        // first and an active repeat mode is switched off and its button reset, so the new start
        // does not continue an old loop.
        btn_playAudioLN.setOnClickListener((View view) -> {
            if (selectedPosition !=0) {
                if(PlayService.isplayingAudio){
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                        PlayService.ismultiRepeatAudio=false;
                        PlayService.isrepeatAudio=false;
                        SettingLayout setting_audio =new SettingLayout(mActivity);
                        setting_audio.RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager caudiomanager =new LocalAudioManager(mActivity);
                // With this surah's files present playback starts at once: aya value 1 selects row
                // 0 and plays from ayah index 0, while any other aya selects the tapped row and
                // plays that aya value. Without the files the player menu is hidden, the playing
                // flag cleared and the download popup shown for the tapped position.
                if (caudiomanager.checkStatusFiles(this.tsId)){
                    if(this.taId ==1){
                        setListSelection(0);
                        audioPlayer(this.tsId,0);
                    }else{
                        setListSelection(selectedPosition);
                        audioPlayer(this.tsId,this.taId);
                    }
                    SettingLayout showmenu =new SettingLayout(mActivity);
                    showmenu.ShowMenuMediaPlayer();
                }else{
                    SettingLayout hidemenu =new SettingLayout(mActivity);
                    hidemenu.HideMenuMediaPlay();
                    PlayService.isplayingAudio =false;
                    DownloadSingleSurah downloadSingleSurah=new DownloadSingleSurah(mActivity,this.tsId,selectedPosition);
                    downloadSingleSurah.showPopup();
                }
                popupWindow.dismiss();
            }
        });

        LinearLayout btn_shareAyaLN =popupView.findViewById(R.id.ln_shareaya);
        btn_shareAyaLN.setOnClickListener((View view) -> {
            // Share assumes the host is a SurahActivity and sends the image from the last click.
            SurahActivity csurahactivity=(SurahActivity) mActivity;
            csurahactivity.OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout btn_bookmarkLN =popupView.findViewById(R.id.ln_tambahbookmark);
        btn_bookmarkLN.setOnClickListener((View view) -> {
            // Bookmark and last-read both use the stored tsId and taId of the tapped row.
            BookmarkWindow bookmarkWindow =new BookmarkWindow(mActivity,this.tsId,this.taId);
            bookmarkWindow.showPopup();
            popupWindow.dismiss();
        });

        LinearLayout btn_lastreadingLN =popupView.findViewById(R.id.ln_terakhirbaca);
        btn_lastreadingLN.setOnClickListener((View view) -> {
            SurahActivity csurahactivity=(SurahActivity) mActivity;
            csurahactivity.lastReadAction(this.tsId,this.taId);
            popupWindow.dismiss();
        });

        LinearLayout btn_closeLN =popupView.findViewById(R.id.ln_closepopup);
        btn_closeLN.setOnClickListener((View view) -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int value) {
        // Offset 0 puts the given row at the top of the list.
        linearLayoutManager.scrollToPositionWithOffset(value,0);
    }

    @Override
    public void setRepeatSelection(int position_ts, int position_ta) {
        audioPlayer(position_ts, position_ta);
        adapter.setSelectionMultiRepeat(position_ta);
        adapter.setSelection(position_ta);
        linearLayoutManager.scrollToPositionWithOffset(position_ta,0);
    }

    private void setListSelection(int value) {
        // Only the first selection after onResume moves the pager, to item 91, and clears the
        // flag; later selections in the same visit leave the pager alone.
        if (SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(91);
            SettingService.istabCurrentTime=false;
        }
        // The multi-repeat highlight is applied only while that mode is on.
        if (PlayService.ismultiRepeatAudio) adapter.setSelectionMultiRepeat(value);
        adapter.setSelection(value);
        linearLayoutManager.scrollToPositionWithOffset(value,0);
    }

    @Override
    public void resultAfterDownload(int selectedPosition) {
        if (mActivity !=null){
            if(taId ==1){
                setListSelection(0);
                audioPlayer(tsId,0);
            }else{
                setListSelection(selectedPosition);
                audioPlayer(tsId,selectedPosition);
            }SettingLayout showmenu =new SettingLayout(mActivity);
            showmenu.ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        // Runs the loader task and waits on get(), so the calling thread blocks until the list is
        // ready. An ExecutionException or InterruptedException is printed and null is returned.
        ReadJsonSurahAsyntask chasil = new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount);
        List<Surah> clist;
        try {
            clist=chasil.execute().get();
            return clist;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(final int surahID, final int ayahID) {
        // A failure to start is only printed; the listener below is still installed on
        // PlayService.mediaPlayer.
        try {
            PlayService.playAudio(mActivity,surahID,ayahID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each time an ayah finishes, this listener chooses what plays next. Every branch that
        // continues calls audioPlayer again, which installs a fresh listener bound to the new
        // ayah.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            //cek status repeat audio
            if(PlayService.isrepeatAudio){
                // Single repeat releases the player and replays the same ayah, keeping its row
                // marked as repeated and selected.
                PlayService.releaseMediaPlayer();
                audioPlayer(surahID,ayahID);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(91);
                    SettingService.istabCurrentTime=false;
                }
                adapter.setSelectionRepeat(ayahID);
                adapter.setSelection(ayahID);
            }else if(PlayService.ismultiRepeatAudio){
                // Multi-repeat loops from startrepeat to endrepeat: with a range of 3 to 7,
                // finishing ayah 7 restarts at ayah 3 and reselects that row. Any other ayah falls
                // through to normal stepping.
                if (ayahID==PlayService.endrepeat){
                    PlayService.releaseMediaPlayer();
                    // play midaplayer again with new data start p_id in listview
                    audioPlayer(surahID,PlayService.startrepeat);
                    if (SettingService.istabCurrentTime){
                        titleIndicator.setCurrentItem(91);
                        SettingService.istabCurrentTime=false;
                    }
                    setListSelection(PlayService.startrepeat);
                }else{
                    // Stepping continues only while isplayingAudio is set; isprevAudio makes it
                    // walk backwards.
                    if(PlayService.isplayingAudio){
                        int newsrc;
                        if(PlayService.isprevAudio){
                            // Going back from row 0 leaves this surah without starting audio here.
                            // The player menu is hidden if the previous surah's files are missing,
                            // istabprevPlaying is raised and the pager moves to item 92.
                            if (ayahID==0){
                                LocalAudioManager caudiomanager =new LocalAudioManager(mActivity);
                                if (!caudiomanager.checkStatusFiles(surahID-1)){
                                    SettingLayout hidemenu =new SettingLayout(mActivity);
                                    hidemenu.HideMenuMediaPlay();
                                }PlayService.istabprevPlaying =true;
                                titleIndicator.setCurrentItem(92);
                                return;
                            }else{
                                newsrc=ayahID-1;
                            }
                        }else{
                            newsrc=ayahID+1;
                        }
                        // With lvsize 10, finishing ayah 8 forward gives 9, which is below 10 and
                        // plays. Finishing ayah 9 gives 10, which is not below 10, so this surah
                        // ends.
                        if (newsrc<lvsize){
                            PlayService.releaseMediaPlayer();
                            setListSelection(newsrc);
                            audioPlayer(surahID,newsrc);
                        }else{
                            // At the end of the list the menu is hidden if the next surah's files
                            // are missing. The player is then released, the selection cleared and
                            // istabPlaying raised before the pager moves to item 90; whichever
                            // tab's onResume sees that flag starts from row 0.
                            LocalAudioManager caudiomanager =new LocalAudioManager(mActivity);
                            if (!caudiomanager.checkStatusFiles(surahID+1)){
                                SettingLayout hidemenu =new SettingLayout(mActivity);
                                hidemenu.HideMenuMediaPlay();
                            }
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                            PlayService.istabPlaying =true;
                            titleIndicator.setCurrentItem(90);
                        }
                    }else{
                        // Playback was stopped meanwhile, so the player is released and no row
                        // stays highlighted.
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                    }
                }
            }else{
                // With no repeat mode on, the same stepping rules as the multi-repeat fall-through
                // apply.
                if(PlayService.isplayingAudio){
                    int newsrc;
                    if(PlayService.isprevAudio){
                        if (ayahID==0){
                            LocalAudioManager caudiomanager =new LocalAudioManager(mActivity);
                            if (!caudiomanager.checkStatusFiles(surahID-1)){
                                SettingLayout hidemenu =new SettingLayout(mActivity);
                                hidemenu.HideMenuMediaPlay();
                            }PlayService.istabprevPlaying =true;
                            titleIndicator.setCurrentItem(92);
                            return;
                        }else{
                            newsrc=ayahID-1;
                        }
                    }else{
                        newsrc=ayahID+1;
                    }
                    if (newsrc<lvsize){
                        PlayService.releaseMediaPlayer();
                        setListSelection(newsrc);
                        audioPlayer(surahID,newsrc);
                    }else{
                        LocalAudioManager caudiomanager =new LocalAudioManager(mActivity);
                        if (!caudiomanager.checkStatusFiles(surahID+1)){
                            SettingLayout hidemenu =new SettingLayout(mActivity);
                            hidemenu.HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying =true;
                        titleIndicator.setCurrentItem(90);
                    }
                }else{
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
