/*
 * Shows one surah's verses in a list fragment hosted in a pager, and plays them verse by verse.
 * onActivityCreated loads the verses through a blocking JSON task, wires the adapter and layout
 * manager, and sends item taps to listOnSelected. listOnSelected opens a popup with play, share,
 * bookmark and last-read actions. audioPlayer starts PlayService and registers a completion
 * listener that picks the next verse or hands playback to a neighbouring tab. All coordination
 * with other tabs and screens runs through static flags on PlayService, SettingService and
 * ParamService, so the order in which those flags are set and cleared matters.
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

public class TabSurah085 extends Fragment implements FragmentInterface {
    //lateinitialisasi
    private Activity mActivity;
    /**
     * Rebuilt by getSurahList on resume and on orientation change; it is null when the JSON task
     * throws.
     */
    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    /**
     * Holds the selection, repeat and multi-repeat marks that setListSelection and the completion
     * listener update.
     */
    private SurahRecyclerViewAdapter adapter;
    /**
     * Every scroll goes through this manager with offset 0, so the target row lands at the top of
     * the list.
     */
    private CustomLayoutManager linearLayoutManager;
    /**
     * The host activity's pager, looked up by id; setCurrentItem on it is how this fragment
     * switches tabs.
     */
    private ViewPager titleIndicator;
    /**
     * Bitmap passed with the most recent item tap; Share sends whatever was stored last.
     */
    private Bitmap bitmap;

    //variable name + last read
    private int lvsize, basmallah, tsId, taId;
    /**
     * These are the inputs to ReadJsonSurahAsyntask and are only assigned in onActivityCreated, so
     * getSurahList must not run before it. Of the ints above, lvsize is the row count used to
     * bound forward play, and tsId and taId hold the surah and verse of the last tapped row.
     */
    private String surahno, surahplace, surahname, ayacount;


    public TabSurah085() {
        // Required empty public constructor
    }


    /**
     * Only inflates; the list is wired in onActivityCreated, which finds views through the
     * activity rather than through this returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tab_surah_085, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //variable for assynctask
        surahno = "surah_085";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Gugusan Bintang";
        ayacount = "22 Ayat";

        //deklarasi tab indicator
        titleIndicator = mActivity.findViewById(R.id.titles);

        //load data json
        mSurahList = this.getSurahList();
        // mSurahList is passed as returned, including null after a failed load.
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        //deklarasi recycle view
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_085);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Captured once here; the later swaps in onResume and onConfigurationChanged do not
        // refresh it.
        lvsize = adapter.getItemCount();


        //HOLDER-> on click for adapter reciclerview
        adapter.setOnItemClickListener((view, position, bmp) -> {
            //bmp untuk sharea
            bitmap = bmp;
            // The row is mapped to surah and verse numbers, and the raw row position is passed
            // too, because the Play action and the download popup use the position separately.
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for a non-Activity context; every later view lookup
        // and service object uses mActivity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter before the view goes away; the adapter field is kept and reused by
        // onResume's swap.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload data
        mSurahList = this.getSurahList();
        adapter.swap(mSurahList);
        // Arms a one-shot flag: the next setListSelection or repeat completion moves the pager to
        // this tab's page, then clears the flag.
        SettingService.istabCurrentTime = true;

        // istabPlaying is set by a tab whose forward play ran past its last row; consuming it
        // starts this surah at index 0. Otherwise, a pending jump addressed to surah 85 scrolls to
        // ayaPara, and suraPara is reset to 0 so the jump fires once.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(85, 0);
        } else if (ParamService.suraPara == 85) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait reload the list the same way; any other orientation value leaves
        // the list as is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = this.getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = this.getSurahList();
            adapter.swap(mSurahList);
        }

    }

    /**
     * The surah and verse are stored in tsId and taId because the popup handlers and a later
     * resultAfterDownload read those fields, not the arguments; each new tap overwrites them.
     */
    @Override
    public void listOnSelected(int sid, int aid, final int position) {
        //surah=sid  aya=aid posisi = posisi
        this.tsId = sid;
        this.taId = aid;

        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_surah, null);
        // Initialize a new instance of popup window
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Make Inactive Items Outside Of PopupWindow
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set a touch interceptor listener to popup window
        popupWindow.setOutsideTouchable(true);

        // Show the popup window at center
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        // Show the popup window
        popupWindow.showAsDropDown(popupView);


        //deklarasi button
        TextView texttitle = popupView.findViewById(R.id.texttitle);
        LinearLayout lnShareAya = popupView.findViewById(R.id.ln_shareaya);
        LinearLayout lnPlay = popupView.findViewById(R.id.ln_playmurottal);
        LinearLayout lnTambahBookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        LinearLayout lnTerakhirBaca = popupView.findViewById(R.id.ln_terakhirbaca);
        LinearLayout lnclosepopup = popupView.findViewById(R.id.ln_closepopup);

        // Fills title_surah with the Latin surah name and the tapped verse number.
        texttitle.setText(String.format(getString(R.string.title_surah), "Al-Buruj", taId));

        // A tap on row 0 does nothing and leaves the popup open.
        lnPlay.setOnClickListener(view12 -> {
            //posisi 0 tidak berlaku
            if (position != 0) {

                //stop audio if audio is playing
                if (PlayService.isplayingAudio) {
                    // Running audio is released first, and any repeat mode is switched off with
                    // its button reset, so the new start never loops.
                    PlayService.releaseMediaPlayer();
                    //clear setting loop before change tab
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                //check audio file exist
                LocalAudioManager localAudio = new LocalAudioManager(mActivity);
                // Playback starts only when this surah's audio file is present; otherwise the
                // player menu is hidden and a download is offered.
                if (localAudio.checkStatusFiles(tsId)) {

                    // Verse 1 maps to row 0 and audio index 0. For example, taId 1 gives
                    // audioPlayer(85, 0), while taId 5 at row p selects p and calls
                    // audioPlayer(85, 5).
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(position);
                        audioPlayer(tsId, taId);
                    }
                    //show player
                    SettingLayout lt = new SettingLayout(mActivity);
                    lt.ShowMenuMediaPlayer();

                } else {

                    SettingLayout lt = new SettingLayout(mActivity);
                    lt.HideMenuMediaPlay();

                    //stop audio when download listener change value = false
                    PlayService.isplayingAudio = false;

                    // isplayingAudio was forced false just above; the download popup receives the
                    // surah and the row position.
                    DownloadSingleSurah download = new DownloadSingleSurah(mActivity, tsId, position);
                    download.showPopup();
                }

                // Dismiss the popup window
                popupWindow.dismiss();
            }

        });

        // Shares the bitmap stored by the last item tap; the cast requires the host to be
        // SurahActivity.
        lnShareAya.setOnClickListener(view1 -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        lnTambahBookmark.setOnClickListener(view15 -> {
            BookmarkWindow bookmark = new BookmarkWindow(mActivity, tsId, taId);
            bookmark.showPopup();
            popupWindow.dismiss();
        });

        lnTerakhirBaca.setOnClickListener(view14 -> {
            //surah Id , aya
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        lnclosepopup.setOnClickListener(view13 -> popupWindow.dismiss());


    }

    @Override
    public void setScrolltoPosition(int paraposition) {
        // paraposition is an adapter row index; offset 0 aligns that row with the top edge.
        linearLayoutManager.scrollToPositionWithOffset(paraposition, 0);
    }

    @Override
    public void setRepeatSelection(int tSurah, int ayaPosition) {
        // Plays first, then marks the same index as multi-repeat and as selected. Unlike
        // setListSelection, it never switches the pager and marks multi-repeat whether or not that
        // mode is on.
        audioPlayer(tSurah, ayaPosition);

        int selectPosition = ayaPosition;
        // set seleccionado en true

        adapter.setSelectionMultiRepeat(selectPosition);
        //set seleccionado en true
        adapter.setSelection(ayaPosition);
        linearLayoutManager.scrollToPositionWithOffset(selectPosition, 0);

    }

    /**
     * On the first call after onResume, the pager moves to page 29 and the flag is cleared. The
     * multi-repeat mark is added only while that mode is active.
     */
    private void setListSelection(int postion) {
        //go to current menu when tab changing
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(29);
            SettingService.istabCurrentTime = false;
        }
        //if multi aktif
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(postion);
        }
        //set seleccionado en true
        adapter.setSelection(postion);

        // scroll to position
        linearLayoutManager.scrollToPositionWithOffset(postion, 0);
    }

    @Override
    public void resultAfterDownload(int result) {
        // Does nothing once mActivity is null. Verse 1 still plays from index 0, but any other
        // verse uses result as both the row and the audio index.
        if (mActivity != null) {
            //setting player function
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(result);
                audioPlayer(tsId, result);
            }
            //menu setting player
            SettingLayout lt = new SettingLayout(mActivity);
            lt.ShowMenuMediaPlayer();
        }

    }


    /**
     * Waits on get(), so the caller's thread blocks. On ExecutionException or InterruptedException
     * the trace is printed and null is returned unchanged.
     */
    private List<Surah> getSurahList() {
        List<Surah> mList = null;
        try {
            mList = new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mList;
    }

    /**
     * Plays surah sid at index aid, then hangs the playback state machine on that player's
     * completion. Each continuing branch releases the finished player before calling audioPlayer
     * again, which registers a fresh listener on the new player, so the chain holds one listener
     * per verse.
     */
    private void audioPlayer(int sid, int aid) {
        try {
            // Failures are only printed; the listener is still attached to whatever
            // PlayService.mediaPlayer holds afterwards.
            PlayService.playAudio(mActivity, sid, aid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaPlayer mediaPlayer = PlayService.mediaPlayer;
        // Branches are tested in order: single repeat, then multi-repeat at the range end, then
        // stopped, then previous mode, then forward play.
        mediaPlayer.setOnCompletionListener(mediaPlayer1 -> {

            //if repeat single aktif
            if (PlayService.isrepeatAudio) {

                // release
                PlayService.releaseMediaPlayer();
                // Single repeat replays the same index for as long as the flag stays set.
                audioPlayer(sid, aid);

                //go to current menu when tab changing
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(29);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(aid);
                // set seleccionado en true
                adapter.setSelection(aid);

            }
            //if multi repeat aktif and last aya of range reached
            else if (PlayService.ismultiRepeatAudio && aid == PlayService.endrepeat) {
                // release
                PlayService.releaseMediaPlayer();
                // Loops only at the range end. For example, with startrepeat 3 and endrepeat 6,
                // finishing 6 replays 3, while finishing 4 falls through to the forward branch and
                // plays 5.
                audioPlayer(sid, PlayService.startrepeat);

                //go to current menu when tab changing
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(29);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            }
            //if audio stopped
            else if (!PlayService.isplayingAudio) {
                // release
                PlayService.releaseMediaPlayer();

                // set clear selection
                adapter.setClearSelected();

            }
            //if prev audio Aktif
            else if (PlayService.isprevAudio) {

                // new play audio when current surah finish
                //prev surah
                if (aid == 0) {

                    //cek if prev file exitst
                    LocalAudioManager localAudio = new LocalAudioManager(mActivity);
                    // At index 0 in previous mode, playback leaves for the previous surah's tab,
                    // and the player menu is hidden when that surah's file is missing.
                    if (!localAudio.checkStatusFiles(sid - 1)) {
                        //menu setting player
                        SettingLayout lt = new SettingLayout(mActivity);
                        lt.HideMenuMediaPlay();
                    }

                    // release
                    PlayService.releaseMediaPlayer();
                    // istabprevPlaying is left for the tab being opened, since this fragment never
                    // reads it; page 30 is selected.
                    PlayService.istabprevPlaying = true;
                    titleIndicator.setCurrentItem(30);


                } else {
                    // Steps back one index; for example, finishing verse 4 plays 3.
                    int prevIndex = aid - 1;

                    if (prevIndex < lvsize) {
                        // release
                        PlayService.releaseMediaPlayer();
                        setListSelection(prevIndex);
                        audioPlayer(sid, prevIndex);
                    } else {
                        //cek if next file exitst
                        LocalAudioManager localAudio = new LocalAudioManager(mActivity);
                        if (!localAudio.checkStatusFiles(sid + 1)) {
                            //menu setting player
                            SettingLayout lt = new SettingLayout(mActivity);
                            lt.HideMenuMediaPlay();
                        }
                        // release
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        // Page 28 is the page TabSurah086 selects for itself, and its onResume
                        // consumes istabPlaying to start at index 0.
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(28);
                    }
                }

            }
            //if  audio Aktif
            else if (PlayService.isplayingAudio) {

                // For example, with lvsize 23, finishing 21 plays 22, while finishing 22 gives 23,
                // which is not below 23, so playback hands off.
                int newaid = aid + 1;

                if (newaid < lvsize) {
                    // release
                    PlayService.releaseMediaPlayer();
                    setListSelection(newaid);
                    audioPlayer(sid, newaid);
                } else {
                    //cek if next file exitst
                    LocalAudioManager localAudio = new LocalAudioManager(mActivity);
                    // The menu is hidden if the next surah's audio is missing; the tab hand-off
                    // happens either way.
                    if (!localAudio.checkStatusFiles(sid + 1)) {
                        //menu setting player
                        SettingLayout lt = new SettingLayout(mActivity);
                        lt.HideMenuMediaPlay();
                    }
                    // release
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();

                    //continue playing in the next tab
                    PlayService.istabPlaying = true;
                    titleIndicator.setCurrentItem(28);

                }
            }
        });

    }
}
