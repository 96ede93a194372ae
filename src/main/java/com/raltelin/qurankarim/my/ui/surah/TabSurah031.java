/*
 * Shows one surah as a scrolling list of rows loaded from JSON and drives aya-by-aya audio
 * playback for it. onAttach stores the host activity. onActivityCreated loads the list, wires the
 * adapter and layout manager, and records the row count. onResume reloads the list and acts on
 * static flags in PlayService and ParamService that other pages leave behind. Tapping a row opens
 * a popup menu to play, share, bookmark or mark last-read. audioPlayer starts a clip and installs
 * a completion listener that repeats, steps to the next row, or hands playback to another
 * ViewPager page by setting a flag before switching pages.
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

public class TabSurah031 extends Fragment implements FragmentInterface{

    private Activity mActivity;
    /**
     * Surah and aya ids of the most recently tapped row. The popup's menu listeners and
     * resultAfterDownload read these fields rather than captured copies, so a later tap changes
     * what they act on.
     */
    private int taId, tsId;
    private ViewPager titleIndicator;
    private String surahno, surahplace, surahname, ayacount;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    private CustomLayoutManager linearLayoutManager;
    /**
     * lvsize is the adapter's row count, taken once in onActivityCreated; the completion listener
     * compares the next row index against it to detect the end of the surah.
     */
    private int basmallah, lvsize;
    /**
     * Bitmap passed in by the adapter's click callback for the tapped row; the popup's share
     * action sends whatever value is stored here at click time.
     */
    private Bitmap bitmap;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.tab_surah_031, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // getSurahList reads these fields, so they must be assigned before the first load below
        // and before any reload in onResume or onConfigurationChanged.
        surahno = "surah_031";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Luqman";
        ayacount = "34 Ayat";

        // The ViewPager is looked up in the host activity's layout, not in this fragment's own
        // view.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_031);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Read right after setAdapter and not updated by the adapter.swap calls in onResume or
        // onConfigurationChanged.
        lvsize = adapter.getItemCount();

        // The callback stores the row's bitmap before opening the popup so that Share has it.
        adapter.setOnItemClickListener((v, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView(){
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Each time the page becomes visible the list is reloaded. istabCurrentTime is set so that
        // the first setListSelection of this visit also moves the pager to item 83.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        SettingService.istabCurrentTime = true;
        // istabPlaying is set by a completion listener just before it switches the pager. The page
        // that resumes next clears it and continues playback from its own row 0.
        if(PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(31, 0);
        }else if(PlayService.istabprevPlaying){
            // Backward playback arriving from the following page starts at the last row.
            PlayService.istabprevPlaying = false;
            setListSelection(lvsize - 1);
            audioPlayer(31, lvsize - 1);
        }else if(ParamService.suraPara == 31){
            setScrolltoPosition(ParamService.ayaPara);
            // The scroll to ParamService.ayaPara happens only while suraPara is 31.
            // Resetting it to 0 makes this a one-shot jump.
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape and portrait both reload the list and swap it into the adapter; any other
        // orientation value leaves the list unchanged.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Called in landscape mode.
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Called in portrait mode.
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int sId, int aId, int pos){
        tsId = sId;
        taId = aId;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate popup content
        View popupView = inflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // set view
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);

        // Show popup
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        // set Title text popup_surah
        TextView title = popupView.findViewById(R.id.texttitle);
        // The title is formatted from a fixed surah name plus the tapped aya id.
        title.setText(String.format(getString(R.string.title_surah), "Luqman", taId));

        // onClick menu PlayMurottal
        LinearLayout playMurottal = popupView.findViewById(R.id.ln_playmurottal);
        playMurottal.setOnClickListener(v -> {
            // A tap on Play for row 0 does nothing, and the popup stays open.
            if(pos != 0){
                // Current playback is released first. Single or range repeat is switched off and
                // the repeat button reset, so the new clip plays in normal sequential mode.
                if(PlayService.isplayingAudio){
                    PlayService.releaseMediaPlayer();
                    if(PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // Playback runs only when this surah's audio files are present. Aya id 1 maps to
                // row 0; otherwise row pos is selected and aya taId is played (row 5 with aya 5
                // plays id 5). Without the files the player menu is hidden, playing is marked
                // false, and a download popup opens for this surah and row.
                if(new LocalAudioManager(mActivity).checkStatusFiles(tsId)){
                    if(taId == 1){
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    }else{
                        setListSelection(pos);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                }else{
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, pos).showPopup();
                }
                popupWindow.dismiss();
            }
        });

        // onClick menu ShareAya
        LinearLayout shareAya = popupView.findViewById(R.id.ln_shareaya);
        // Share uses the bitmap field as it stands when pressed, which is the one from the latest
        // row click.
        shareAya.setOnClickListener(v -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        // onClick menu TambahBookmark
        LinearLayout tambahBookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        tambahBookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popupWindow.dismiss();
        });

        // onClick menu TerakhirBaca
        LinearLayout terakhirBaca = popupView.findViewById(R.id.ln_terakhirbaca);
        terakhirBaca.setOnClickListener(v -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        LinearLayout closePopupMenu = popupView.findViewById(R.id.ln_closepopup);
        closePopupMenu.setOnClickListener(view -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position){
        // Puts the row at the top of the list with zero offset; the selection is left unchanged.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int surahId, int ayaId){
        audioPlayer(surahId, ayaId);
        adapter.setSelectionMultiRepeat(ayaId);
        adapter.setSelection(ayaId);
        linearLayoutManager.scrollToPositionWithOffset(ayaId, 0);
    }

    private void setListSelection(int position){
        // Only the first selection after onResume switches the pager to item 83; clearing the flag
        // keeps later selections in the same visit from moving it again.
        if(SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(83);
            SettingService.istabCurrentTime = false;
        }

        // In range-repeat mode the row also gets the repeat highlight before the normal selection
        // is set.
        if(PlayService.ismultiRepeatAudio){
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position){
        // mActivity is assigned in onAttach. Here position serves as both the row and the clip
        // index, while the Play menu path plays taId.
        if (mActivity != null) {
            if(taId == 1){
                setListSelection(0);
                audioPlayer(tsId, 0);
            }else{
                setListSelection(position);
                audioPlayer(tsId, position);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    // Mendapatkan Surah
    private List<Surah> getSurahList(){
        try {
            // execute().get() blocks until the background load finishes, so the list is complete
            // on return. On ExecutionException or InterruptedException the trace is printed and
            // null is returned.
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Audio Player
    private void audioPlayer(int surahId, int ayaId){
        // A failure to start playback is printed and swallowed; the completion listener below is
        // still installed on PlayService.mediaPlayer.
        try{
            PlayService.playAudio(mActivity, surahId, ayaId);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The listener captures surahId and ayaId, so each finished clip knows its row. Single
        // repeat replays the same row; range repeat at endrepeat jumps back to startrepeat;
        // otherwise, while playing, it steps one row back or forward, or hands off to another page
        // at either end.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            if (PlayService.isrepeatAudio){
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, ayaId);
                if(SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(83);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);
            }else if(PlayService.ismultiRepeatAudio && ayaId == PlayService.endrepeat){
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, PlayService.startrepeat);
                if(SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(83);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            }else{
                if(PlayService.isplayingAudio){
                    int pos;
                    if (PlayService.isprevAudio){
                        // Going backward past row 0 sets istabprevPlaying and switches the pager
                        // to item 84 for the resuming page to handle. The player menu is hidden if
                        // surah surahId - 1 has no local audio.
                        if(ayaId == 0){
                            if(!new LocalAudioManager(mActivity).checkStatusFiles(surahId - 1)){
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(84);
                        }else{
                            pos = ayaId - 1;
                            if (pos < lvsize) {
                                PlayService.releaseMediaPlayer();
                                setListSelection(pos);
                                audioPlayer(surahId, pos);
                            }else{
                                if(!new LocalAudioManager(mActivity).checkStatusFiles(surahId + 1)){
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.releaseMediaPlayer();
                                adapter.setClearSelected();
                                PlayService.istabPlaying = true;
                                titleIndicator.setCurrentItem(82);
                            }
                        }
                    }else{
                        // Example with lvsize 10: finishing row 8 plays row 9. Finishing row 9
                        // gives pos 10, which is not below 10, so the player is released, the
                        // selection cleared, istabPlaying set and the pager moved to item 82.
                        pos = ayaId + 1;
                        if (pos < lvsize) {
                            PlayService.releaseMediaPlayer();
                            setListSelection(pos);
                            audioPlayer(surahId, pos);
                        }else{
                            if(!new LocalAudioManager(mActivity).checkStatusFiles(surahId + 1)){
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                            PlayService.istabPlaying = true;
                            titleIndicator.setCurrentItem(82);
                        }
                    }
                }else{
                    // With isplayingAudio false the chain stops: the player is released and the
                    // highlight cleared.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
