/*
 * Shows the verses of surah 109 in a RecyclerView on one page of the activity's ViewPager, and
 * drives verse-by-verse audio through the static flags of PlayService. onActivityCreated loads the
 * verse list from JSON by blocking on an AsyncTask, wires the adapter, and sends item taps to a
 * popup with play, share, bookmark and last-read actions. Playback is chained by the completion
 * listener that audioPlayer installs: each finished verse repeats, loops a range, or advances one
 * row. At either end of the list, the listener sets a flag and flips the pager so that another tab
 * continues. onResume reads that flag when this tab becomes visible again.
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

public class TabSurah109 extends Fragment implements FragmentInterface {

    private Activity mActivity;
    private String surahno, ayacount, surahplace, surahname;
    /**
     * tsId and taId hold the surah and verse of the last tapped row, so the popup handlers and
     * resultAfterDownload can read them later; lvsize is the adapter's item count, taken once at
     * setup, and bounds forward playback.
     */
    private int basmallah,tsId,taId,lvsize;

    private RecyclerView mRecyclerView;
    private List<Surah> mSurahList;
    private CustomLayoutManager linearLayoutManager;
    private ViewPager titleIndicator;

    private SurahRecyclerViewAdapter adapter;
    /**
     * Bitmap handed over by the adapter on the last item tap; the popup's share action sends this
     * one.
     */
    private Bitmap bitmap;

    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState){
        return inflater.inflate(R.layout.tab_surah_109, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These values must be set before getSurahList runs, because it passes them to the JSON
        // reader.
        surahno ="surah_109";
        basmallah =1;
        surahplace ="Mekah";
        surahname ="Golongan Kafir";
        ayacount ="6 Ayat";
        titleIndicator=(ViewPager) mActivity.findViewById(R.id.titles);
        // getSurahList returns null if the load fails or is interrupted, and the adapter is built
        // with that result as it is.
        mSurahList=getSurahList();

        adapter=new SurahRecyclerViewAdapter(mActivity,mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_109);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // jumlah listview
        lvsize = adapter.getItemCount();
        // Each tap stores the row's bitmap first so that the share button sees it, then opens the
        // popup with the row's surah and verse numbers.
        adapter.setOnItemClickListener((view, position,bitmap1) -> {
            bitmap=bitmap1;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to Activity and kept; every later view lookup and service call goes
        // through this reference.
        this.mActivity=(Activity)context;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the RecyclerView let go of its views while the fragment's
        // view is torn down.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list on every resume and swaps it into the existing adapter.
        mSurahList=getSurahList();
        adapter.swap(mSurahList);
        // Arms a one-time pager jump: the next setListSelection moves the pager to page 5 and then
        // clears this flag.
        SettingService.istabCurrentTime=true;
        // istabPlaying is set by a completion listener that ran past the end of its list just
        // before switching pages, as this class does for page 4; this tab then plays from row 0.
        // Otherwise, a pending jump aimed at surah 109 scrolls to ParamService.ayaPara and is
        // consumed by resetting suraPara to 0.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(109, 0);
        } else if (ParamService.suraPara==109) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara =0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations reload the list the same way; any other orientation value leaves the
        // list as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList=getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList=getSurahList();
            adapter.swap(mSurahList);
        }
    }

    /**
     * Stores the surah and verse in tsId and taId before building the popup, because the handlers
     * below and resultAfterDownload read those fields rather than the arguments.
     */
    public void listOnSelected(int surah,int ayahno,int position) {
        tsId=surah;
        taId=ayahno;
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupWindow = layoutInflater.inflate(R.layout.popup_surah, null);

        final PopupWindow mPopupWindow = new PopupWindow(popupWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAtLocation(popupWindow, Gravity.CENTER, 0, 0);
        mPopupWindow.showAsDropDown(popupWindow);

        ((TextView) popupWindow.findViewById(R.id.texttitle)).setText(String.format(getString(R.string.title_surah), "Al-Kafirun", taId));

        ((LinearLayout) popupWindow.findViewById(R.id.ln_playmurottal)).setOnClickListener(v -> {
            // Tapping play on row 0 does nothing and leaves the popup open.
            if (position!=0) {
                // Stopping the current audio also cancels single and range repeat and resets the
                // repeat button, so the newly chosen verse plays straight through.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio||PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio=false;
                        PlayService.isrepeatAudio=false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager lam=new LocalAudioManager(mActivity);
                boolean check=lam.checkStatusFiles(tsId);
                if (check) { // check jika file sudah di download
                    // Verse 1 starts the audio at index 0. For any other verse, the tapped row
                    // position is highlighted, but the verse number is what goes to the player;
                    // for example, verse 3 tapped on row p highlights row p and calls audioPlayer
                    // with 3.
                    if (taId==1) {
                        setListSelection(0);
                        audioPlayer(tsId,0);
                    } else {
                        setListSelection(position);
                        audioPlayer(tsId,taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    // Without the local files, the player menu is hidden, playing is marked off,
                    // and a download popup is opened with the surah and row position.
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio =false;
                    new DownloadSingleSurah(mActivity,tsId,position).showPopup();
                }
                mPopupWindow.dismiss();
            }
        });

        ((LinearLayout) popupWindow.findViewById(R.id.ln_shareaya)).setOnClickListener(v -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            mPopupWindow.dismiss();
        });

        ((LinearLayout) popupWindow.findViewById(R.id.ln_tambahbookmark)).setOnClickListener(v -> {
            new BookmarkWindow(mActivity,tsId,taId).showPopup();
            mPopupWindow.dismiss();
        });

        ((LinearLayout) popupWindow.findViewById(R.id.ln_terakhirbaca)).setOnClickListener(v -> {
            ((SurahActivity)mActivity).lastReadAction(tsId,taId);
            mPopupWindow.dismiss();
        });

        ((LinearLayout) popupWindow.findViewById(R.id.ln_closepopup)).setOnClickListener(v ->
                mPopupWindow.dismiss());
    }

    public void setScrolltoPosition(int position) {
        // Offset 0 puts the row flush with the top edge of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * pos is passed to audioPlayer as the surah id, and aya is used as the row index, which is
     * marked for range repeat, selected and scrolled to the top.
     */
    public void setRepeatSelection(int pos,int aya) {
        audioPlayer(pos,aya);
        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);
        linearLayoutManager.scrollToPositionWithOffset(aya, 0);
    }

    private void setListSelection(int position) {
        // Only the first selection after onResume flips the pager to page 5; clearing the flag
        // stops later selections from jumping again.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(5);
            SettingService.istabCurrentTime =false;
        }
        // The range-repeat mark is updated only while range repeat is on.
        if (PlayService.ismultiRepeatAudio) adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Continues a play request from the stored tsId and taId once a download is done. Unlike the
     * play button, a verse other than 1 passes the row position, not the verse number, to the
     * player. Nothing runs if no activity is attached.
     */
    public void resultAfterDownload(int position) {
        if (mActivity!=null) {
            if ( taId==1) {
                setListSelection(0);
                audioPlayer(tsId,0);
            } else {
                setListSelection(position);
                audioPlayer(tsId,position);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        try {
            // execute().get() blocks the calling thread until the JSON task finishes; on
            // ExecutionException or InterruptedException the trace is printed and null is
            // returned.
            return (List<Surah>) new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(int surahid, int position) {
        try {
            // An exception from playAudio is printed and not rethrown, so the code goes on to
            // install the listener on PlayService.mediaPlayer.
            PlayService.playAudio(mActivity,surahid, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // mediaPlayer listener untuk lanjut ke lagu atau ayat selanjutnya
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat releases the player and replays the same verse, marking its row again
            // without scrolling.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahid,position);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(5);
                    SettingService.istabCurrentTime =false;
                }

                adapter.setSelectionRepeat(position);
                adapter.setSelection(position);
            } else if (PlayService.ismultiRepeatAudio && position==PlayService.endrepeat){
                PlayService.releaseMediaPlayer();
                audioPlayer(surahid, PlayService.startrepeat);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(5);
                    SettingService.istabCurrentTime =false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
                // If playback was switched off in the meantime, the chain stops here and the
                // highlight is cleared.
                if (!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else {
                    int nextPosition;
                    //next play
                    if (PlayService.isprevAudio) {
                        // Going backward past row 0 hides the player menu when the files for
                        // surahid - 1 are missing, sets istabprevPlaying and moves the pager to
                        // page 6 without releasing the player here.
                        if (position ==0) {
                            int surahPlaying=surahid - 1;
                            LocalAudioManager lam=new LocalAudioManager(mActivity);
                            if (!lam.checkStatusFiles(surahPlaying)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying =true;
                            titleIndicator.setCurrentItem(6);
                            return;
                        } else {
                            nextPosition = position - 1;
                        }
                    } else {
                        //next
                        nextPosition = position + 1;
                    }

                    //biar gk forceclose, special untuk play terakhir klo tab berubah dan klick
                    if (nextPosition < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(nextPosition);
                        audioPlayer(surahid,nextPosition);
                    } else {
                        int surahPlaying=surahid + 1;
                        LocalAudioManager lam=new LocalAudioManager(mActivity);
                        if (!lam.checkStatusFiles(surahPlaying)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(4);
                    }
                }
            }
        });
    }

}
