/*
 * Shows one surah's ayas in a RecyclerView on a ViewPager page and drives verse-by-verse audio
 * playback for it. onAttach stores the host Activity, which every later step needs.
 * onActivityCreated loads the list, wires the adapter and routes item taps to listOnSelected,
 * whose popup offers play, share, bookmark and last-read actions. audioPlayer's completion
 * listener chains to the next or previous aya, repeats, or hands over to another pager page by
 * setting static PlayService flags that the receiving tab's onResume consumes. State shared with
 * other tabs lives in static fields of PlayService, SettingService and ParamService.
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

public class TabSurah041 extends Fragment implements FragmentInterface {

    /**
     * Row count taken once after the first load; the completion listener compares the next index
     * against it to decide whether playback leaves this surah. Reloads in onResume and on rotation
     * do not update it.
     */
    private int lvsize;
    /**
     * Arguments for ReadJsonSurahAsyntask, assigned in onActivityCreated, so getSurahList must not
     * run before that callback.
     */
    private String surahno, surahplace, surahname, ayacount;
    private int basmallah;

    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private Activity mActivity;
    private List<Surah> data;
    /**
     * Surah and aya of the last tapped row, set by listOnSelected and read later by the popup
     * actions and by resultAfterDownload.
     */
    private int tsId;
    private int taId;
    /**
     * Image delivered with the last item click; the share action passes it to
     * SurahActivity.OnClickShare.
     */
    private Bitmap bitmap;
    /**
     * The host's pager; changing its current item is how playback moves to another tab.
     */
    private ViewPager titleIndicator;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TabSurah041(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_041, c, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_041";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Dijelaskan";
        ayacount = "54 Ayat";

        // Relies on mActivity from onAttach, which runs before this callback.
        titleIndicator = mActivity.findViewById(R.id.titles);

        data = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, data);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_041);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        lvsize = adapter.getItemCount();

        // Each click stores the row's bitmap and maps the adapter position to a surah id and aya
        // id before opening the menu.
        adapter.setOnItemClickListener((view, position, objects) -> {
            bitmap = objects;
            int surahId = adapter.getSura(position);
            int ayaId = adapter.getAya(position);

            listOnSelected(surahId, ayaId, position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView(){
        // Detaching the adapter lets the RecyclerView release its item views when the fragment's
        // view goes away.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is reread on every resume and swapped into the existing adapter instead of
        // building a new one.
        data = getSurahList();
        adapter.swap(data);

        //set current as active
        SettingService.istabCurrentTime = true;

        // istabPlaying is set by another tab's completion listener when playback ran past its last
        // aya; consuming it here starts this surah at row 0. Since istabCurrentTime was just set,
        // that first setListSelection also switches the pager once.
        if(PlayService.istabPlaying){
            PlayService.istabPlaying = false;

            setListSelection(0);
            audioPlayer(41, 0);
        }else {
            // A suraPara of 41 means a jump is pending. It is reset after the scroll so the jump
            // happens only once.
            if(ParamService.suraPara == 41){
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations reload and swap identically; any other orientation value leaves the
        // list unchanged.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            data = getSurahList();
            adapter.swap(data);
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            data = getSurahList();
            adapter.swap(data);
        }

    }

    @Override
    public void listOnSelected(int surahId, int ayaId, int position) {
        // Kept in fields so the popup listeners and a later resultAfterDownload see this
        // selection.
        tsId = surahId;
        taId = ayaId;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View menuSurah = inflater.inflate(R.layout.popup_surah, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // MATCH_PARENT in both directions makes the popup cover the screen; the background
        // drawable set below together with setOutsideTouchable lets a touch outside the content
        // close it.
        final PopupWindow popupWindow = new PopupWindow(menuSurah, width, height);

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(menuSurah, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(menuSurah);

        TextView txtTitle = menuSurah.findViewById(R.id.texttitle);
        String fileName = "Fussilat";
        // The title_surah format string is filled with the surah name and the tapped aya id, for
        // example Fussilat and 5.
        String formatter = String.format(getString(R.string.title_surah), fileName, taId);
        txtTitle.setText(formatter);

        LinearLayout playaudio = menuSurah.findViewById(R.id.ln_playmurottal);
        playaudio.setOnClickListener(v -> {
            // Position 0 is excluded, so play on the first row does nothing and the popup stays
            // open.
            if(position != 0) {
                // Current playback is released first; an active single or range repeat is also
                // switched off and its button reset, so the new play runs without repeat.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        //set repeat to false
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;

                        //set default repeat
                        SettingLayout settingLayout = new SettingLayout(mActivity);
                        settingLayout.RepeatSurahButtonDefault();
                    }
                }

                LocalAudioManager audioManager = new LocalAudioManager(mActivity);
                // Audio for the surah must be present locally; otherwise the player menu is
                // hidden, the playing flag cleared and a download popup shown with this position.
                if(audioManager.checkStatusFiles(tsId)){
                    // Aya 1 starts from row 0 instead of its own row; any other aya selects its
                    // adapter position and plays its aya id.
                    if(taId == 1){
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    }else {
                        setListSelection(position);
                        audioPlayer(tsId, taId);
                    }

                    SettingLayout menuSet = new SettingLayout(mActivity);
                    menuSet.ShowMenuMediaPlayer();
                }else {
                    SettingLayout menuSet = new SettingLayout(mActivity);
                    menuSet.HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;

                    DownloadSingleSurah dss = new DownloadSingleSurah(mActivity, tsId, position);
                    dss.showPopup();
                }

                popupWindow.dismiss();
            }
        });

        LinearLayout shareaya = menuSurah.findViewById(R.id.ln_shareaya);
        shareaya.setOnClickListener((view) -> {
            // The cast requires the host to be a SurahActivity; the last-read action below needs
            // the same.
            SurahActivity surahActivity = (SurahActivity) mActivity;
            surahActivity.OnClickShare(bitmap);

            popupWindow.dismiss();
        });

        LinearLayout addbookmark = menuSurah.findViewById(R.id.ln_tambahbookmark);
        addbookmark.setOnClickListener((view) -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            bookmarkWindow.showPopup();

            popupWindow.dismiss();
        });

        LinearLayout terakhirbaca = menuSurah.findViewById(R.id.ln_terakhirbaca);
        terakhirbaca.setOnClickListener((view) -> {
            SurahActivity surahActivity = (SurahActivity) mActivity;
            surahActivity.lastReadAction(tsId, taId);

            popupWindow.dismiss();
        });

        LinearLayout closepopup = menuSurah.findViewById(R.id.ln_closepopup);
        closepopup.setOnClickListener((view) -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position) {
        // Offset 0 places the row at the top edge of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int SuraId, int AyaId){
        audioPlayer(SuraId, AyaId);

        adapter.setSelectionMultiRepeat(AyaId);
        adapter.setSelection(AyaId);

        linearLayoutManager.scrollToPositionWithOffset(AyaId, 0);
    }

    /**
     * Highlights and scrolls to a row. On the first call after onResume it also switches the pager
     * to item 73 and clears istabCurrentTime, so later calls only move within the list; the
     * range-repeat mark is added only while range repeat is on.
     */
    private void setListSelection(int ayaid){
        if(SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(73);

            SettingService.istabCurrentTime = false;
        }

        if(PlayService.ismultiRepeatAudio){
            adapter.setSelectionMultiRepeat(ayaid);
        }

        adapter.setSelection(ayaid);
        linearLayoutManager.scrollToPositionWithOffset(ayaid, 0);
    }

    @Override
    public void resultAfterDownload(int position){
        if(mActivity != null){
            if(taId == 1){
                setListSelection(0);
                audioPlayer(tsId, 0);
            }else {
                setListSelection(position);
                audioPlayer(tsId, position);
            }

            SettingLayout menuSet = new SettingLayout(mActivity);
            menuSet.ShowMenuMediaPlayer();
        }
    }

    /**
     * Runs the JSON reader task and blocks until its result is ready; returns null when the task
     * throws or the wait is interrupted.
     */
    private List<Surah> getSurahList() {
        try {
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts one aya through PlayService and installs a completion listener that decides what
     * plays next. A failure in playAudio is only logged, and the listener is still attached to
     * PlayService.mediaPlayer.
     */
    private void audioPlayer(int surahId, int ayaId) {
        try{
            PlayService.playAudio(mActivity, surahId, ayaId);
        }catch (Exception e){
            e.printStackTrace();
        }

        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat: the same aya is released and replayed, and its row is marked as
            // repeating.
            if(PlayService.isrepeatAudio){
                PlayService.releaseMediaPlayer();

                //play again after complete
                audioPlayer(surahId, ayaId);
                if(SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(73);

                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);
            }else if(PlayService.ismultiRepeatAudio && ayaId == PlayService.endrepeat){
                PlayService.releaseMediaPlayer();

                //play again after complete
                audioPlayer(surahId, PlayService.startrepeat);
                if(SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(73);

                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            }else {
                // Playback stopped meanwhile, so completion only clears the highlight.
                if(!PlayService.isplayingAudio){
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    return;
                }else {
                    //find next play suara
                    int next;
                    if(PlayService.isprevAudio){
                        // Stepping back from row 0 sets istabprevPlaying and moves the pager to
                        // item 74 so the tab there can continue; the player menu is hidden if the
                        // previous surah's audio is missing.
                        if(ayaId == 0){
                            LocalAudioManager audioManager = new LocalAudioManager(mActivity);
                            if(!audioManager.checkStatusFiles(surahId-1)){
                                SettingLayout menuSet = new SettingLayout(mActivity);
                                menuSet.HideMenuMediaPlay();
                            }

                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(74);
                            return;
                        }else {
                            next = ayaId - 1;
                        }
                    }else {
                        next = ayaId + 1;
                    }

                    //play next next
                    if(next < lvsize){
                        PlayService.releaseMediaPlayer();

                        setListSelection(next);
                        audioPlayer(surahId, next);
                    }else {
                        //stop player here for next Surah
                        LocalAudioManager audioManager = new LocalAudioManager(mActivity);
                        if(!audioManager.checkStatusFiles(surahId+1)){
                            SettingLayout menuSet = new SettingLayout(mActivity);
                            menuSet.HideMenuMediaPlay();
                        }

                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();

                        //play next Surah
                        PlayService.istabPlaying = true;
                        // istabPlaying is set before the pager switch so the receiving tab's
                        // onResume starts its first row.
                        titleIndicator.setCurrentItem(72);
                    }
                }
            }
        });

    }

}
