/*
 * Displays one surah's ayahs in a pager tab and runs recitation playback over them.
 * onActivityCreated reads the rows through ReadJsonSurahAsyntask and binds them to the
 * RecyclerView, and a row tap opens a popup for playing, sharing, bookmarking or saving the last
 * read ayah. audioPlayer attaches a completion listener that repeats, advances or goes back one
 * ayah, or hands playback to a neighbouring pager item. Handover works through
 * PlayService.istabPlaying: the tab that ran out sets it, and onResume here clears it and starts
 * at position 0. Cross-tab state lives only in static fields of PlayService, SettingService and
 * ParamService.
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

public class TabSurah016 extends Fragment implements FragmentInterface {
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private RecyclerView mRecyclerView;

    private Activity mActivity;
    private List<Surah> mSurahList;
    /**
     * tsId and taId remember the surah and ayah of the last tapped row for the popup buttons and
     * resultAfterDownload. lvsize is read once from the adapter and limits forward playback.
     */
    private int tsId, taId, lvsize, basmallah;
    private String surahno, surahplace, surahname, ayacount;
    private ViewPager titleIndicator;
    /**
     * Image of the tapped row, kept for the share button.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_016, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Inputs to ReadJsonSurahAsyntask; getSurahList below reads them, so they must be set
        // first.
        surahno = "surah_016";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Lebah";
        ayacount = "128 Ayat";

        // Views are found through the activity; onAttach has already set mActivity because it
        // precedes this callback.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_016);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Not refreshed by later swaps in onResume or onConfigurationChanged.
        lvsize = adapter.getItemCount();

        // The row's surah and ayah numbers drive the popup, and the supplied bitmap is stored for
        // sharing.
        adapter.setOnItemClickListener((view, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter from the RecyclerView as the fragment's view goes away.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the rows into the existing adapter.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // The first selection after this resume moves the pager to item 98 and clears the flag.
        SettingService.istabCurrentTime = true;
        // If the previous tab finished its list, playback carries on here from position 0.
        // Otherwise a pending jump for surah 16 scrolls to ParamService.ayaPara, and suraPara is
        // zeroed so the jump happens once.
        if(PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(16, 0);
        }else{
            if(ParamService.suraPara == 16){
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape and portrait both rebuild the list; other orientation values change nothing.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsno, int taNo, int position) {
        // Stored because the popup's lambdas and resultAfterDownload read them after this call
        // returns.
        tsId = tsno;
        taId = taNo;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_surah, null);
        // Full-screen popup with a transparent background; the buttons close it after acting,
        // except play on position 0.
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        popup.showAsDropDown(layout);
        TextView title = layout.findViewById(R.id.texttitle);
        // Fills title_surah with the fixed surah name and the tapped ayah number.
        title.setText(String.format(getString(R.string.title_surah), "An-Nahl", taId));

        LinearLayout layoutPlay = layout.findViewById(R.id.ln_playmurottal);
        layoutPlay.setOnClickListener(v -> {
            // Tapping position 0 is ignored and the popup stays open. Running audio is released,
            // and any repeat mode is turned off with its button reset, before the new ayah plays.
            if (position != 0) {
                if(PlayService.isplayingAudio){
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // With local audio present, ayah 1 starts at position 0 and any other ayah plays
                // its own number while the tapped row is highlighted. Without it, playback is
                // flagged stopped, the media menu is hidden and a download popup is opened for the
                // tapped position.
                if(new LocalAudioManager(mActivity).checkStatusFiles(tsId)){
                    if(taId == 1){
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    }else{
                        setListSelection(position);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                }else{
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, tsId, position);
                    downloadSingleSurah.showPopup();
                }
                popup.dismiss();
            }
        });

        LinearLayout layoutShare = layout.findViewById(R.id.ln_shareaya);
        layoutShare.setOnClickListener(v -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popup.dismiss();
        });

        LinearLayout layoutBookmark = layout.findViewById(R.id.ln_tambahbookmark);
        layoutBookmark.setOnClickListener(v -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            bookmarkWindow.showPopup();
            popup.dismiss();
        });

        LinearLayout layoutRead = layout.findViewById(R.id.ln_terakhirbaca);
        layoutRead.setOnClickListener(v -> {
            ((SurahActivity)mActivity).lastReadAction(tsId, taId);
            popup.dismiss();
        });

        LinearLayout layoutClose = layout.findViewById(R.id.ln_closepopup);
        layoutClose.setOnClickListener(v -> popup.dismiss());

    }

    @Override
    public void setScrolltoPosition(int pos) {
        // Scrolls the row at pos to the top with zero offset; selection and audio are untouched.
        linearLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    @Override
    public void setRepeatSelection(int tsno, int position) {
        // Plays from position and marks it as both the range-repeat and the current selection,
        // then scrolls it to the top.
        audioPlayer(tsno, position);
        adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    private void setListSelection(int position) {
        // Only the first selection after onResume moves the pager; clearing the flag keeps later
        // selections from moving it again.
        if(SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(98);
            SettingService.istabCurrentTime = false;
        }
        if(PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position) {
        // Called after a download completes and skipped when no activity is attached. Ayah 1 plays
        // from position 0; otherwise the audio for position is played rather than taId.
        if (mActivity!=null) {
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

    private List<Surah> getSurahList() {
        // get() waits synchronously for the AsyncTask, so the rows are available when this
        // returns. Either caught exception prints its trace and yields null.
        try {
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(int surahno, int ayano){
        try {
            // A start failure is only printed; the completion listener is then attached to
            // PlayService.mediaPlayer regardless.
            PlayService.playAudio(mActivity, surahno, ayano);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On completion: repeat the ayah or range, move to the next or previous ayah, or hand over to the neighbouring tab
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat: the recursive call replays the same ayah and installs a fresh
            // listener, looping until isrepeatAudio is cleared.
            if(PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahno, ayano);
                if(SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(98);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayano);
                adapter.setSelection(ayano);
            }else if(PlayService.ismultiRepeatAudio && ayano == PlayService.endrepeat){
                PlayService.releaseMediaPlayer();
                audioPlayer(surahno, PlayService.startrepeat);
                if(SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(98);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            }else {
                // Playback was stopped during this ayah, so the player is released and the
                // highlight cleared with no advance.
                if(!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    return;
                }
                int nextPosition;
                // Going backward from position 0 sets istabprevPlaying and moves the pager to item
                // 99, hiding the media menu first if the previous surah's files are absent. Any
                // other position steps back by one.
                if(PlayService.isprevAudio){
                    if(ayano == 0){
                        if(!new LocalAudioManager(mActivity).checkStatusFiles(surahno-1))
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        PlayService.istabprevPlaying = true;

                        titleIndicator.setCurrentItem(99);
                        return;
                    }else{
                        nextPosition = ayano -1;
                    }
                }else{
                    nextPosition = ayano +1;
                }

                // Example: with lvsize 129, finishing 127 plays 128. Finishing 128 gives
                // nextPosition 129, so the highlight is cleared, istabPlaying is set and the pager
                // moves to item 97, one below the 98 this tab selects.
                if(nextPosition < lvsize){
                    PlayService.releaseMediaPlayer();
                    setListSelection(nextPosition);
                    audioPlayer(surahno, nextPosition);
                }else{
                    if(!new LocalAudioManager(mActivity).checkStatusFiles(surahno+1))
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    PlayService.istabPlaying = true;

                    titleIndicator.setCurrentItem(97);
                }
            }
        });
    }

}
