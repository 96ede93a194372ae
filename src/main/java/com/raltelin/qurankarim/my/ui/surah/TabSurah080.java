/*
 * Lists the ayat of surah 80 in a RecyclerView and plays their audio in sequence, handing playback
 * to another pager tab when it runs past either end. getSurahList loads the rows by waiting on a
 * JSON task: onActivityCreated builds the adapter from the result, and onResume and orientation
 * changes swap new data into that adapter. A row tap opens a popup whose play action checks for
 * local audio and either plays through audioPlayer or offers a download that comes back through
 * resultAfterDownload. audioPlayer's completion listener handles single repeat, range repeat, and
 * forward or backward stepping. Cross-tab state is kept only in static fields of PlayService,
 * SettingService and ParamService.
 */
package com.raltelin.qurankarim.my.ui.surah;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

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

/**
 * One instance per surah. The adapter and layout manager created in onActivityCreated are reused
 * for its lifetime, and playback flags are static and shared with the other tabs.
 */
public class TabSurah080 extends Fragment implements FragmentInterface {

    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    /**
     * Assigned in onAttach, which runs before onActivityCreated; all view lookups and popups use
     * it.
     */
    private Activity mActivity;
    /**
     * Values handed unchanged to ReadJsonSurahAsyntask whenever the list is reloaded.
     */
    private String surahno;
    private int basmallah;
    private String surahplace;
    private String surahname;
    private String ayacount;
    /**
     * The bitmap that came with the last row tap, which the share action sends.
     */
    private Bitmap bitmap;
    /**
     * The host's pager. Changing its current item is how playback moves between tabs.
     */
    private ViewPager titleIndicator;
    /**
     * Row count captured after the first load and used as the forward bound in the completion
     * listener.
     */
    private int lvsize;
    /**
     * Sura and aya of the tapped row, stored so that later popup clicks and resultAfterDownload
     * can use them.
     */
    private int tsId;
    private int taId;

    public TabSurah080() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_080, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_080";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Dia Bermasam Muka";
        ayacount = "42 Ayat";

        // Found through the activity, not this fragment's view, because the pager is part of the
        // host layout.
        titleIndicator = mActivity.findViewById(R.id.titles);

        // getSurahList returns null if the task fails, and that value goes straight into the
        // adapter.
        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_080);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Read only once here; later swaps don't update lvsize.
        lvsize = adapter.getItemCount();

        // The click gives the row position and bitmap, and the sura and aya numbers for that row
        // come from the adapter.
        adapter.setOnItemClickListener((view, position, mBitmap) -> {
            bitmap = mBitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
    });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity=(Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Releases the RecyclerView's hold on the adapter before the view is destroyed. The field
        // keeps the adapter for the data swap in onResume.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Lets the first setListSelection after this resume snap the pager back to index 34.
        SettingService.istabCurrentTime = true;
        // TabSurah079 sets this flag and moves the pager to index 34 when its last aya finishes.
        // It is cleared here so the handoff happens once, and surah 80 plays from index 0.
        if(PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(80, 0);
        }
        else if(ParamService.suraPara == 80){
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait both reload and swap; other orientation values change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int pos1, int pos2, int posi){
        tsId = pos1;
        taId = pos2;

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given since the PopupWindow hosts the view, and both MATCH_PARENT sizes
        // make it full screen.
        View popupView = layoutInflater.inflate(R.layout.popup_surah, null);
        PopupWindow popupWindow = new PopupWindow(popupView
                ,MATCH_PARENT
                ,MATCH_PARENT);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView texttitle = popupView.findViewById(R.id.texttitle);
        // The title shows the surah's display name and the tapped aya number through the
        // title_surah format.
        texttitle.setText(String.format(getString(R.string.title_surah), "'Abasa", taId));

        LinearLayout ln_playmurottal = popupView.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(view -> {
                // Row position 0 ignores the play action.
                if(posi != 0) {
                    // A playing track is released first, and any single or range repeat is turned
                    // off with the repeat button reset, so new playback starts without repeat.
                    if (PlayService.isplayingAudio) {
                        PlayService.releaseMediaPlayer();
                        if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                            PlayService.ismultiRepeatAudio = false;
                            PlayService.isrepeatAudio = false;
                            SettingLayout setting = new SettingLayout(mActivity);
                            setting.RepeatSurahButtonDefault();
                        }
                    }
                    LocalAudioManager localAudio = new LocalAudioManager(mActivity);
                    // Local presence of surah tsId's audio files chooses between playing now and
                    // downloading.
                    boolean checkStatus = localAudio.checkStatusFiles(tsId);
                    if (checkStatus) {
                        // Aya 1 is played and selected at index 0. Any other aya selects row posi
                        // and plays audio index taId; for example, aya 9 plays index 9.
                        if(taId == 1){
                            setListSelection(0);
                            audioPlayer(tsId, 0);
                        }else {
                            setListSelection(posi);
                            audioPlayer(tsId, taId);
                        }
                        SettingLayout setting = new SettingLayout(mActivity);
                        setting.ShowMenuMediaPlayer();
                    } else {
                        // Without files, the media menu is hidden, isplayingAudio is cleared, and
                        // DownloadSingleSurah receives the sura and row position.
                        SettingLayout setting = new SettingLayout(mActivity);
                        setting.HideMenuMediaPlay();
                        PlayService.isplayingAudio = false;

                        DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, tsId, posi);
                        downloadSingleSurah.showPopup();
                    }
                    // Reached only when posi != 0, so row 0's play tap keeps the popup open.
                    popupWindow.dismiss();
                }
        });

        LinearLayout ln_shareaya = popupView.findViewById(R.id.ln_shareaya);
        // Requires the host to be SurahActivity, or the cast throws ClassCastException, and shares
        // the bitmap from the last row tap.
        ln_shareaya.setOnClickListener(view -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout ln_tambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        ln_tambahbookmark.setOnClickListener(view -> {
            // Bookmark and last-read use the stored tsId and taId.
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            bookmarkWindow.showPopup();
            popupWindow.dismiss();
        });

        LinearLayout ln_terakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca);
        ln_terakhirbaca.setOnClickListener(view -> {
            ((SurahActivity)mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        // Only dismisses the popup.
        LinearLayout ln_copyaya = popupView.findViewById(R.id.ln_closepopup);
        ln_copyaya.setOnClickListener(view -> {
            popupWindow.dismiss();
        });
    }

    @Override
    public void setScrolltoPosition(int position) {
        // Scrolls so the row sits at the very top with zero offset.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int pos1, int pos2) {
        audioPlayer(pos1, pos2);
        adapter.setSelectionMultiRepeat(pos2);
        adapter.setSelection(pos2);
        linearLayoutManager.scrollToPositionWithOffset(pos2, 0);
    }

    private void setListSelection(int pos) {
        // Only the first call after onResume moves the pager, here to index 34, because the flag
        // is then cleared.
        if(SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(34);
            SettingService.istabCurrentTime = false;
        }
        // During range repeat the row also receives the range highlight.
        if(PlayService.ismultiRepeatAudio){
            adapter.setSelectionMultiRepeat(pos);
        }
        adapter.setSelection(pos);
        linearLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    @Override
    public void resultAfterDownload(int posi){
        // Skipped if the fragment has no attached activity.
        if(mActivity != null) {
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(posi);
                audioPlayer(tsId, posi);
            }
            SettingLayout setting = new SettingLayout(mActivity);
            setting.ShowMenuMediaPlayer();

        }
    }

    /**
     * Waits on the task with get(), blocking the caller until the rows are read. Both caught
     * exceptions print a trace and lead to a null return.
     */
    private List<Surah> getSurahList(){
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
     * posi1 is the sura; posi2 is both the audio index and the list row the completion listener
     * moves from.
     */
    private void audioPlayer(final int posi1, final int posi2) {

        // A failing playAudio is only printed, and the listener is still set on
        // PlayService.mediaPlayer.
        try {
            PlayService.playAudio(mActivity, posi1, posi2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each new track gets its own listener, capturing its sura and index to choose the
        // follow-up track.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {

            // Single repeat replays the same index, with the same one-shot pager snap as
            // setListSelection.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(posi1, posi2);
                if(SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(34);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(posi2);
                adapter.setSelection(posi2);
            }
            else if(PlayService.ismultiRepeatAudio && posi2 == PlayService.endrepeat){
                PlayService.releaseMediaPlayer();
                audioPlayer(posi1, PlayService.startrepeat);
                if(SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(34);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            }
            else {
                // Playback was turned off, so the player is released, the highlight cleared, and
                // nothing else starts.
                if (!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else {
                    int nxt;
                    if(PlayService.isprevAudio){
                        // Stepping back from index 0 leaves this surah. The menu is hidden if
                        // surah posi1 - 1 lacks local files, istabprevPlaying is set, and the
                        // pager moves to index 35, the one TabSurah079 selects; the player is not
                        // released before returning.
                        if(posi2 == 0){
                            LocalAudioManager localAudio = new LocalAudioManager(mActivity);
                            boolean checkStatus = localAudio.checkStatusFiles(posi1 - 1);
                            if(!checkStatus){
                                SettingLayout setting = new SettingLayout(mActivity);
                                setting.HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(35);
                            return ;
                        }
                        else
                            nxt = posi2 - 1;
                    } else {
                        nxt = posi2 + 1;
                    }
                    // Stays within the list while nxt < lvsize. For example, with lvsize 43, index
                    // 41 leads to 42, and 42 leads to 43, which exits.
                    if (nxt < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(nxt);
                        audioPlayer(posi1, nxt);
                    } else {
                        // After the last row, the menu is hidden if surah posi1 + 1 lacks files,
                        // the player is released, istabPlaying is set, and the pager moves to
                        // index 33.
                        LocalAudioManager localAudio = new LocalAudioManager(mActivity);
                        boolean checkStatus = localAudio.checkStatusFiles(posi1 + 1);
                        if(!checkStatus){
                            SettingLayout setting = new SettingLayout(mActivity);
                            setting.HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(33);
                    }
                }
            }
        });
    }

}
