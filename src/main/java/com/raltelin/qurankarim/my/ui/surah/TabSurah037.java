/*
 * Shows surah 37 as a scrolling verse list and drives verse-by-verse audio for it through the
 * static flags and shared player in PlayService. onAttach stores the activity, onActivityCreated
 * loads the rows through getSurahList and wires up the adapter, and onResume and orientation
 * changes reload and swap the rows. Tapping a row opens the popup from listOnSelected, whose play
 * action reaches audioPlayer. Each audioPlayer call installs a completion listener that repeats a
 * verse, loops a range, or steps to the next or previous row. At either end of the list it raises
 * a PlayService flag and moves the shared title ViewPager, so a tab that resumes with istabPlaying
 * set starts its own surah at row 0, as onResume here does.
 */
package com.raltelin.qurankarim.my.ui.surah;

import static com.raltelin.qurankarim.my.lib.ParamService.ayaPara;
import static com.raltelin.qurankarim.my.lib.ParamService.suraPara;
import static com.raltelin.qurankarim.my.lib.PlayService.endrepeat;
import static com.raltelin.qurankarim.my.lib.PlayService.ismultiRepeatAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isplayingAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isprevAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isrepeatAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.istabPlaying;
import static com.raltelin.qurankarim.my.lib.PlayService.istabprevPlaying;
import static com.raltelin.qurankarim.my.lib.PlayService.startrepeat;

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
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.lib.SettingService;
import com.raltelin.qurankarim.my.readjson.ReadJsonSurahAsyntask;
import com.raltelin.qurankarim.my.ui.main.BookmarkWindow;
import com.raltelin.qurankarim.my.ui.main.DownloadSingleSurah;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The FragmentInterface methods are the entry points that code outside this class uses to scroll,
 * repeat, select or resume playback after a download.
 */
public class TabSurah037 extends Fragment implements FragmentInterface {

    private List<Surah> mSurahList;
    private Activity mActivity;
    /**
     * lvsize caches the adapter row count from onActivityCreated and bounds forward stepping in
     * audioPlayer. tsId and taId hold the surah and verse numbers of the last tapped row, for the
     * popup actions and resultAfterDownload.
     */
    private int basmallah, lvsize, tsId, taId;
    /**
     * These values go unchanged to ReadJsonSurahAsyntask on every reload, so they must be set in
     * onActivityCreated before the first getSurahList call.
     */
    private String surahno, surahplace, surahname, ayacount;
    private Bitmap bitmap;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    /**
     * The activity's shared title pager; setCurrentItem on it is how this tab moves the display to
     * other pages.
     */
    private ViewPager titleIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_037, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        surahno = "surah_037";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Yang Teratur Berbaris";
        ayacount = "182 Ayat";
        // mActivity is set in onAttach, which runs before this method, and its findViewById
        // searches the whole activity window.
        titleIndicator = mActivity.findViewById(R.id.titles);

        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_037);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Read once here; later swaps in onResume or onConfigurationChanged do not update lvsize.
        lvsize = adapter.getItemCount();

        // The adapter reports the tapped row's position and a bitmap of it; the bitmap is kept for
        // the share action in the popup.
        adapter.setOnItemClickListener((view, position, viewbitmap) -> {
            bitmap = viewbitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity; the popup actions further cast it to
        // SurahActivity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter from the RecyclerView before the view is torn down; the adapter
        // field stays set for later swaps.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are reloaded on every resume; getSurahList waits for the JSON task and may return
        // null, which is passed to swap as it is.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Re-arms the one-shot pager jump used by setListSelection and the completion listener.
        SettingService.istabCurrentTime = true;
        // A set istabPlaying is consumed here by starting surah 37 at row 0. Otherwise, if
        // suraPara names surah 37, the list scrolls to ayaPara and suraPara is cleared so a later
        // resume does not scroll again.
        if (istabPlaying) {
            istabPlaying = false;
            setListSelection(0);
            audioPlayer(37, 0);
        } else if (suraPara == 37) {
            setScrolltoPosition(ayaPara);
            suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Both orientations reload and swap the rows; any other orientation value leaves the list
        // as it is.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsId, int taId, int position) {
        this.tsId = tsId;
        this.taId = taId;

        // Each tap builds a new full-screen popup with a transparent background that also closes
        // on outside touches. Its handlers read tsId and taId from the fields set just above, so a
        // later tap overwrites them.
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_surah, null);
        PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView texttitle = popupView.findViewById(R.id.texttitle);
        String title = getString(R.string.title_surah);
        // Fills the title_surah format string with the fixed surah name and the tapped verse
        // number.
        String strTitleSurah = String.format(title, "As-Saffat", this.taId);
        texttitle.setText(strTitleSurah);

        LinearLayout ln_playmurottal = popupView.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(view -> {
            // Play does nothing on row 0 and leaves the popup open. For other rows any playing
            // audio is released first, and an active single or range repeat is cancelled with the
            // repeat button reset.
            if (position!=0) {
                if (isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (ismultiRepeatAudio || isrepeatAudio) {
                        ismultiRepeatAudio = false;
                        isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                // With the audio files present, verse 1 selects and plays from row 0, while other
                // verses select the tapped list position and request audio by verse number taId.
                // Without them, the player menu is hidden, isplayingAudio is cleared and a
                // download popup is opened with the list position.
                if (localAudioManager.checkStatusFiles(this.tsId)) {
                    if (this.taId == 1) {
                        setListSelection(0);
                        audioPlayer(this.tsId, 0);
                    } else {
                        setListSelection(position);
                        audioPlayer(this.tsId, this.taId);
                    }

                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    isplayingAudio = false;

                    DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, this.tsId, position);
                    downloadSingleSurah.showPopup();
                }

                popupWindow.dismiss();
            }
        });

        LinearLayout ln_shareaya = popupView.findViewById(R.id.ln_shareaya);
        // Shares the bitmap captured by the most recent row tap.
        ln_shareaya.setOnClickListener(view -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout ln_tambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        ln_tambahbookmark.setOnClickListener(view -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, this.tsId, this.taId);
            bookmarkWindow.showPopup();
            popupWindow.dismiss();
        });

        LinearLayout ln_terakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca);
        ln_terakhirbaca.setOnClickListener(view -> {
            ((SurahActivity) mActivity).lastReadAction(this.tsId, this.taId);
            popupWindow.dismiss();
        });

        LinearLayout ln_closepopup = popupView.findViewById(R.id.ln_closepopup);
        ln_closepopup.setOnClickListener(view -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int posisi) {
        linearLayoutManager.scrollToPositionWithOffset(posisi, 0);
    }

    @Override
    public void setRepeatSelection(int idsurah, int posisi) {
        audioPlayer(idsurah, posisi);
        adapter.setSelectionMultiRepeat(posisi);
        adapter.setSelection(posisi);
        linearLayoutManager.scrollToPositionWithOffset(posisi, 0);
    }

    private void setListSelection(int position) {
        // istabCurrentTime works as a one-shot latch: the pager moves to item 77 only on the first
        // selection after onResume sets it.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(77);
            SettingService.istabCurrentTime = false;
        }

        // During range repeat the row also gets the range marker; the normal selection and the
        // scroll happen in every case.
        if (ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position) {
        // mActivity stays null until onAttach, so a call before attachment is ignored. Verse 1
        // plays from row 0; otherwise both the selection and the audio index use position.
        if (mActivity != null) {
            if (this.taId == 1) {
                setListSelection(0);
                audioPlayer(this.tsId, 0);
            } else {
                setListSelection(position);
                audioPlayer(this.tsId, position);
            }

            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    /*Untuk Get Data Surah*/
    private List<Surah> getSurahList() {
        // AsyncTask.get() blocks the calling thread until parsing finishes; on an execution
        // failure or interruption the stack trace is printed and null is returned.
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
     * A failure inside playAudio is only printed, and the listener is then set on whatever
     * PlayService.mediaPlayer holds.
     */
    private void audioPlayer(int idsurah, int positionsurah) {
        try {
            PlayService.playAudio(mActivity, idsurah, positionsurah);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each call replaces the listener on the current player and captures idsurah and
        // positionsurah, so the finished row is the one this call started.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat replays the same row; the recursive call installs a new listener, so
            // the row loops until isrepeatAudio is cleared.
            if (isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(idsurah, positionsurah);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(77);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(positionsurah);
                adapter.setSelection(positionsurah);
            } else if (ismultiRepeatAudio && positionsurah == endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(idsurah, startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(77);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(startrepeat);
            } else {
                // Playback was switched off meanwhile, so the player is released and the highlight
                // cleared instead of advancing.
                if (!isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    return;
                }

                int nextselected;
                // Reverse play at row 0 has no earlier row in this list. It hides the player menu
                // if the idsurah - 1 files are missing, sets istabprevPlaying and moves the pager
                // to item 78 without starting audio.
                if (isprevAudio) {
                    if (positionsurah == 0) {
                        LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                        if (!localAudioManager.checkStatusFiles(idsurah - 1))
                            new SettingLayout(mActivity).HideMenuMediaPlay();

                        istabprevPlaying = true;
                        titleIndicator.setCurrentItem(78);
                        return;
                    }
                    nextselected = positionsurah - 1;
                } else {
                    nextselected = positionsurah + 1;
                }

                // Example with lvsize 10: finishing row 8 plays row 9, while finishing row 9 gives
                // 10 and takes the end branch.
                if (nextselected < lvsize) {
                    PlayService.releaseMediaPlayer();
                    setListSelection(nextselected);
                    audioPlayer(idsurah, nextselected);
                } else {
                    // Past the last row, the player menu is hidden if the idsurah + 1 files are
                    // missing, and playback is released with the highlight cleared. istabPlaying
                    // is then raised before the pager moves to item 76, so a tab resuming with the
                    // flag set starts its own surah at row 0.
                    LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                    if (!localAudioManager.checkStatusFiles(idsurah + 1))
                        new SettingLayout(mActivity).HideMenuMediaPlay();

                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();

                    istabPlaying = true;
                    titleIndicator.setCurrentItem(76);
                }
            }
        });
    }
}
