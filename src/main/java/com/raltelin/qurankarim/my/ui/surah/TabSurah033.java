/*
 * Shows one surah's verses as a scrolling list in a tab of the activity's ViewPager, with an
 * action popup for each verse and chained audio playback. ReadJsonSurahAsyntask builds the list
 * from the fixed surah fields set in onActivityCreated, and the list is reloaded on resume and on
 * orientation change. Tapping a row stores its sura and aya in tsId and taId, which the popup
 * handlers and resultAfterDownload read later. Playback goes through PlayService: each audioPlayer
 * call installs a completion listener that reads static flags in PlayService and SettingService to
 * choose the next item or hand off to another pager page. onAttach must run before
 * onActivityCreated, because every later step uses mActivity.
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

public class TabSurah033 extends Fragment implements FragmentInterface {

    /**
     * Host activity saved in onAttach and used for view lookups, the loader, popups and
     * PlayService calls.
     */
    private Activity mActivity;
    /**
     * Kept as a field so that selection and scrolling can call scrollToPositionWithOffset with
     * offset 0, which puts the target row at the top.
     */
    private CustomLayoutManager linearLayoutManager;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    /**
     * The activity's pager with id titles; calling setCurrentItem on it switches tabs.
     */
    private ViewPager titleIndicator;

    /**
     * Sura and aya numbers of the last tapped row, as the adapter reports them; read by the popup
     * handlers and resultAfterDownload after listOnSelected returns.
     */
    private int tsId;
    private int taId;
    /**
     * Image delivered with the last row click and passed to the share action.
     */
    private Bitmap bitmap;

    /**
     * Inputs to ReadJsonSurahAsyntask, assigned in onActivityCreated before the first load.
     */
    private String surahno;
    private int basmallah;
    private String surahplace;
    private String surahname;
    private String ayacount;

    /**
     * Item count taken once after the first load; the completion listener stops advancing when the
     * next index reaches it.
     */
    private int lvsize;

    public TabSurah033() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the view; the list is wired in onActivityCreated, which finds the
        // RecyclerView through the activity.
        View view = inflater.inflate(R.layout.tab_surah_033, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These must be set before getSurahList, which passes them to the loader.
        surahno = "surah_033";
        basmallah = 1;
        surahplace = "Madinah";
        surahname = "Golongan yang Bersekutu";
        ayacount = "73 Ayat";

        titleIndicator = mActivity.findViewById(R.id.titles);

        // Blocks until the loader finishes; a failed load yields null.
        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_033);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();
        // Keeps the row image for sharing, then opens the popup with the row's sura and aya from
        // the adapter and the row position i.
        adapter.setOnItemClickListener((View view, int i, Bitmap bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(i),adapter.getAya(i),i);
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the context is not an Activity; every later step relies on
        // this field.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter so the RecyclerView no longer holds it once the view is gone.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the list on every resume and swaps it into the existing adapter; lvsize is not
        // recomputed here.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Arms a one-time pager jump: the next setListSelection, or a restart in the completion
        // listener, moves the pager and clears this flag.
        SettingService.istabCurrentTime = true;

        // istabPlaying is set by a completion listener that ran past the end of its list; it is
        // consumed here so playback continues from row 0 of this surah.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(33,0);
        } else if (ParamService.suraPara == 33) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both branches reload in the same way; an undefined orientation causes no reload.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsId, int taId, int i) {

        // Stored in fields because the popup's click handlers and resultAfterDownload read them
        // after this method returns.
        this.tsId = tsId;
        this.taId = taId;

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_surah, null);
        // A width and height of -1 mean MATCH_PARENT, so the transparent popup covers the screen.
        PopupWindow window = new PopupWindow(layout, -1, -1);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.showAtLocation(layout, Gravity.CENTER, 0, 0);
        window.showAsDropDown(layout);

        TextView textTitle = layout.findViewById(R.id.texttitle);
        // The title shows the surah name with the tapped aya number.
        textTitle.setText(String.format(getString(R.string.title_surah),"Al-Ahzab",taId));

        LinearLayout layoutPlay = layout.findViewById(R.id.ln_playmurottal);
        layoutPlay.setOnClickListener(view -> {
            // At row position 0 the play action does nothing and the popup stays open.
            if (i != 0) {
                // Any current playback is released first, and single or range repeat is turned off
                // with its button reset, so the new listener chain starts without repeat.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();

                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                // Audio plays only if checkStatusFiles reports this surah's files; otherwise the
                // download popup opens with the row position.
                if (localAudioManager.checkStatusFiles(this.tsId)) {
                    // Aya 1 maps to row 0 and aya 0; for example, aya 1 plays (tsId, 0) at row 0,
                    // while aya 5 at row i plays (tsId, 5) at row i.
                    if (this.taId == 1) {
                        setListSelection(0);
                        audioPlayer(this.tsId, 0);
                    } else {
                        setListSelection(i);
                        audioPlayer(this.tsId, this.taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, this.tsId, i);
                    downloadSingleSurah.showPopup();
                }

                window.dismiss();
            }
        });

        LinearLayout layoutShare = layout.findViewById(R.id.ln_shareaya);
        layoutShare.setOnClickListener(view -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            window.dismiss();
        });

        LinearLayout layoutBookmark = layout.findViewById(R.id.ln_tambahbookmark);
        layoutBookmark.setOnClickListener(view -> {
            // The bookmark and last-read actions both use the stored sura and aya numbers.
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity,this.tsId,this.taId);
            bookmarkWindow.showPopup();
            window.dismiss();
        });
        LinearLayout layoutLastread = layout.findViewById(R.id.ln_terakhirbaca);
        layoutLastread.setOnClickListener(view -> {
            ((SurahActivity)mActivity).lastReadAction(this.tsId,this.taId);
            window.dismiss();
        });

        LinearLayout layoutClose = layout.findViewById(R.id.ln_closepopup);
        layoutClose.setOnClickListener(view -> {
            window.dismiss();
        });
    }

    @Override
    public void setScrolltoPosition(int aya) {
        linearLayoutManager.scrollToPositionWithOffset(aya,0);
    }

    /**
     * Starts playback at aya, marks that row as both the range-repeat selection and the current
     * selection, and scrolls to it; unlike setListSelection, it never moves the pager.
     */
    @Override
    public void setRepeatSelection(int sura, int aya) {
        audioPlayer(sura, aya);
        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);
        linearLayoutManager.scrollToPositionWithOffset(aya,0);
    }

    /**
     * Marks row i and scrolls to it. The first call after onResume moves the pager to page 81 and
     * clears istabCurrentTime, so later calls leave the pager alone. In range-repeat mode the row
     * is also marked as the repeat selection.
     */
    private void setListSelection(int i) {
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(81);
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(i);
        }

        adapter.setSelection(i);
        linearLayoutManager.scrollToPositionWithOffset(i,0);
    }

    @Override
    public void resultAfterDownload(int value) {
        // Does nothing if no activity is stored. It follows the play button's rule that aya 1 maps
        // to row 0, but plays aya value instead of taId.
        if (mActivity != null) {
            if (this.taId == 1) {
                setListSelection(0);
                audioPlayer(this.tsId, 0);
            } else {
                setListSelection(value);
                audioPlayer(this.tsId, value);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        // execute().get() waits on the calling thread for the loader result; either failure is
        // printed and the method returns null.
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
     * Plays item taId of surah tsId and installs a listener that decides what plays on completion.
     * Each call installs a new listener bound to its own tsId and taId, so the chain moves one
     * item per finished track. An exception from playAudio is printed and not rethrown.
     */
    private void audioPlayer(int tsId, int taId) {
        try {
            PlayService.playAudio(mActivity, tsId, taId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PlayService.mediaPlayer.setOnCompletionListener((MediaPlayer mediaPlayer) -> {
            // Single repeat restarts the same item, takes the one-time pager jump if it is armed,
            // and marks the row again.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsId,taId);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(81);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(taId);
                adapter.setSelection(taId);
            } else if (PlayService.ismultiRepeatAudio && taId == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsId,PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(81);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else if (!PlayService.isplayingAudio) {
                PlayService.releaseMediaPlayer();
                adapter.setClearSelected();
            } else {
                int next;
                // Backward mode steps down one item. From item 0 it sets istabprevPlaying, hides
                // the media menu if the files for surah tsId - 1 are missing, moves the pager to
                // page 82, and returns without starting audio.
                if (PlayService.isprevAudio) {
                    if (taId == 0) {
                        LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                        if (!localAudioManager.checkStatusFiles(tsId - 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.istabprevPlaying = true;
                        titleIndicator.setCurrentItem(82);
                        return;
                    } else {
                        next = taId - 1;
                    }
                } else {
                    next = taId + 1;
                }

                // Forward and backward steps both end here; for example, with lvsize 10, finishing
                // item 9 gives next 10, which is not below 10, so this surah ends.
                if (next < lvsize) {
                    PlayService.releaseMediaPlayer();
                    setListSelection(next);
                    audioPlayer(tsId, next);
                } else {
                    // At the end of the list: hide the menu if the files for surah tsId + 1 are
                    // missing, clear the highlight, set istabPlaying so the next tab whose
                    // onResume sees it starts at row 0, and move the pager to page 80.
                    LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                    if (!localAudioManager.checkStatusFiles(tsId + 1)) {
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    PlayService.istabPlaying = true;
                    titleIndicator.setCurrentItem(80);
                }
            }
        });
    }
}
