/*
 * Loads surah 50 from JSON into a RecyclerView on its own ViewPager page and plays its audio one
 * ayah at a time. Coordination with other pages happens only through static flags in PlayService,
 * SettingService and ParamService. The lifecycle methods set up and refresh the adapter. onResume
 * also picks up a playback handoff or a pending scroll. Row taps open an action popup. audioPlayer
 * chains clips through completion listeners until a repeat, a stop, or the end of the list changes
 * the pager page.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
 * Reached through FragmentInterface for selection, scrolling, range repeat and post-download
 * playback, as well as through its own lifecycle.
 */
public class TabSurah050 extends Fragment implements FragmentInterface {

    private RecyclerView                mRecyclerView;
    private List<Surah>                 mSurahList;
    private CustomLayoutManager         linearLayoutManager;
    private SurahRecyclerViewAdapter    adapter;

    /**
     * Inputs for ReadJsonSurahAsyntask. onActivityCreated assigns them before the first
     * getSurahList call.
     */
    private String surahname;
    private String ayacount;
    private String surahno;
    private String surahplace;
    /**
     * Bitmap of the last clicked row, which the share action hands to SurahActivity.
     */
    private Bitmap bitmap;

    private int basmallah;
    /**
     * Row count, read once after the first load. The forward-advance check compares the next index
     * against it, and later swaps do not refresh it.
     */
    private int lvsize;
    /**
     * Ids of the tapped row, saved for popup lambdas and resultAfterDownload that run later.
     */
    private int tsId;
    private int taId;
    private ViewPager titleIndicator;
    /**
     * Assigned in onAttach and used everywhere else without a null check, except in
     * resultAfterDownload.
     */
    private Activity mActivity;

    // Required empty public constructor
    public TabSurah050() {}

    @Override
    public @NonNull View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container, because the fragment system adds the view itself.
        return inflater.inflate(R.layout.tab_surah_050, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pass values as parameter
        surahno     = "surah_050";
        basmallah   = 1;
        surahplace  = "Mekah";
        surahname   = "Qaaf";
        ayacount    = "45 Ayat";

        titleIndicator          = mActivity.findViewById(R.id.titles);

        // getSurahList returns null if the JSON task fails, and the adapter receives that null.
        mSurahList              = getSurahList();
        adapter                 = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager     = new CustomLayoutManager(mActivity);
        mRecyclerView           = mActivity.findViewById(R.id.lv_surah_050);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Measured once here, so it reflects only the first loaded list.
        lvsize                  = adapter.getItemCount();

        // Saves the row bitmap for the share action, then opens the popup for that row.
        adapter.setOnItemClickListener((View v, int position, Bitmap bit) -> {
            bitmap = bit;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context makes this cast throw ClassCastException.
        mActivity           =(Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Clears the adapter so the discarded RecyclerView no longer references it.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        mSurahList  =  getSurahList();

        adapter.swap(mSurahList);
        // Allows the next selection to switch the pager one time.
        SettingService.istabCurrentTime = true;

        // Another page sets istabPlaying when its list runs out. This page clears it and plays
        // from row 0, audio index 0.
        if (PlayService.istabPlaying) { //Check if playback continues into this tab
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(50 , 0);

        }else if(ParamService.suraPara == 50){
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait and landscape both reload the list. Other orientation values are ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList  =  getSurahList();
            adapter.swap(mSurahList);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList  =  getSurahList();
            adapter.swap(mSurahList);
        }
    }

    //Listener on Item Selected
    @Override
    public void listOnSelected(int surahId, int ayaId, int rv_position) {
        // Kept in fields because the popup actions read them after this method returns.
        this.tsId  = surahId;
        this.taId  = ayaId;

        LayoutInflater layoutInflater   = (LayoutInflater)mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No parent view exists for the popup content, so the root is null.
        final View popupView      = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(popupView,
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView title = popupView.findViewById(R.id.texttitle);
        title.setText(String.format(getString(R.string.title_surah), "Qaf", taId));

        LinearLayout mLayout;   //PLAY
        mLayout = popupView.findViewById(R.id.ln_playmurottal);
        mLayout.setOnClickListener((View v) -> {

            // On row 0 the Play action is ignored and the popup remains shown.
            if (rv_position != 0){  // 0 adalah Basmallah

                // Stops the current clip and resets any repeat mode before the new start.
                if (PlayService.isplayingAudio) { //Stop current playback

                    PlayService.releaseMediaPlayer();

                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio  = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // Plays if surah 50's audio is present. Otherwise it hides the controls, clears
                // the playing flag and opens the download popup for this row.
                if(new LocalAudioManager(mActivity).checkStatusFiles(tsId)) { // Check if media file is downloaded

                        // Ayah 1 is played as row 0, audio index 0. Tapping ayah 10 on row 10
                        // instead selects row 10 and plays (50, 10).
                        if (taId == 1) { //Abaikan Basmallah
                            setListSelection(0);
                            audioPlayer(tsId, 0);
                        } else {
                            setListSelection(rv_position);
                            audioPlayer(tsId, taId);
                        }

                        new SettingLayout(mActivity).ShowMenuMediaPlayer();

                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, rv_position).showPopup();
                }

                popupWindow.dismiss();
            }

        });

        mLayout = popupView.findViewById(R.id.ln_shareaya);
        mLayout.setOnClickListener((View v) -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        mLayout = popupView.findViewById(R.id.ln_tambahbookmark);
        mLayout.setOnClickListener((View v) -> {
            BookmarkWindow BookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            BookmarkWindow.showPopup();
            popupWindow.dismiss();
        });

        mLayout = popupView.findViewById(R.id.ln_terakhirbaca);
        mLayout.setOnClickListener((View v) -> {
            ((SurahActivity)mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        mLayout = popupView.findViewById(R.id.ln_closepopup);
        mLayout.setOnClickListener((View v) ->
                popupWindow.dismiss());

    }

    @Override
    public void setScrolltoPosition(int position) {
        // Scrolls the row to the top edge, with no offset.
        linearLayoutManager.scrollToPositionWithOffset(position,0);
    }

    @Override
    public void setRepeatSelection(int surahId, int AyaId) {
        // One index serves as the audio ayah, the multi-repeat mark, the selection and the scroll
        // target.
        audioPlayer(surahId, AyaId);
        adapter.setSelectionMultiRepeat(AyaId);
        adapter.setSelection(AyaId);
        linearLayoutManager.scrollToPositionWithOffset(AyaId,0);
    }

    /**
     * Moves the pager to page 64 only on the first selection after onResume, adds the multi-repeat
     * mark only in that mode, then selects and scrolls.
     */
    private void setListSelection(int position) { //Set selection of the list
        if (SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(64);  //Set Current Position
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position,0);
    }

    @Override
    public void resultAfterDownload(int editPosition) {
        // Skipped while mActivity is null. Otherwise it mirrors the Play action, with editPosition
        // as both the row and the audio index.
        if (mActivity != null){
            if (taId == 1) { //Abaikan Basmallah
                setListSelection(0);
                audioPlayer(tsId, 0);

            } else {
                setListSelection(editPosition);
                audioPlayer(tsId, editPosition);
            }

            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {

        try {
            // Blocks the calling thread until the task finishes.
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Returned only after a caught exception has been printed.
        return null;
    }

    private void audioPlayer(int surahid, int aya){
        // Play Audio
        try {
            // A failure is printed, and the listener is still set on PlayService.mediaPlayer.
            PlayService.playAudio(mActivity, surahid, aya);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Captures surahid and aya for this clip. Each recursive call sets a fresh listener on the
        // new player.
        PlayService.mediaPlayer.setOnCompletionListener((MediaPlayer completedPlayer) -> {

            if (PlayService.isrepeatAudio) { // Play repeatedly per ayat

                // Repeats the same index and marks it with setSelectionRepeat.
                PlayService.releaseMediaPlayer();
                audioPlayer(surahid, aya);
                if (SettingService.istabCurrentTime) { //Switch to this tab once
                    titleIndicator.setCurrentItem(64);  //Set Current Position
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(aya);
                adapter.setSelection(aya);

            } else if (PlayService.ismultiRepeatAudio && (aya == PlayService.endrepeat)) { // Multiple Ayat Repeat

                PlayService.releaseMediaPlayer();

                audioPlayer(surahid, PlayService.startrepeat);
                if (SettingService.istabCurrentTime) { //Switch to this tab once
                    titleIndicator.setCurrentItem(64);  //Set Current Position
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);

            } else { //Check if PlayService.isplayingAudio state than loop next Ayat
                // Playback was turned off, so it releases the player and clears the highlight
                // instead of continuing.
                if (!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    return;
                }

                int nextAya;
                if (PlayService.isprevAudio) { // Action when playing backwards

                    // Going backwards from row 0 hands off to page 65. It sets istabprevPlaying
                    // and first hides the controls if surah 49's audio is missing.
                    if (aya == 0) { // Current ayat is 0, means currently in basmallah

                        if (!new LocalAudioManager(mActivity).checkStatusFiles(surahid - 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }

                        PlayService.istabprevPlaying = true;
                        titleIndicator.setCurrentItem(65);  //Set Current Position
                        return;

                    } else {
                        nextAya = aya - 1;  // decrement 1 ayat back
                    }
                } else {
                    nextAya = aya + 1;  // increment 1 ayat next
                }

                // For example, with lvsize 46, finishing ayah 44 plays 45, and finishing 45 gives
                // 46, which ends this list.
                if (nextAya < lvsize){ // Check play next ayat if play state is still active

                    PlayService.releaseMediaPlayer();
                    setListSelection(nextAya);
                    audioPlayer(surahid, nextAya);

                } else { //for Stop play or play next surah

                    // Hides the controls if surah 51's audio is missing. It then sets istabPlaying
                    // for the next page's onResume and moves the pager to page 63.
                    if (!new LocalAudioManager(mActivity).checkStatusFiles(surahid + 1)){
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }

                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    PlayService.istabPlaying = true;
                    titleIndicator.setCurrentItem(63);  //Set Current Position
                }
            }

        });

    }

}
