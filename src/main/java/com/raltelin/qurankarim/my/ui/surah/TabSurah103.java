/*
 * Shows one surah as a RecyclerView page inside the activity's ViewPager and plays its audio row
 * by row. The list is loaded from JSON through a task that blocks until done. This happens when
 * the view is set up, on resume and on orientation change. Tapping a row opens a popup with play,
 * share, bookmark and last-read actions. audioPlayer starts a row on the static PlayService player
 * and installs a completion listener that repeats the row, loops a range, or steps to the next or
 * previous row. Static flags shared with other tabs carry state across them: when playback runs
 * past either end of the list, this tab sets istabPlaying or istabprevPlaying and moves the pager.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.annotation.SuppressLint;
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
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.readjson.ReadJsonSurahAsyntask;
import com.raltelin.qurankarim.my.ui.main.BookmarkWindow;
import com.raltelin.qurankarim.my.ui.main.DownloadSingleSurah;

import java.util.List;
import java.util.concurrent.ExecutionException;

import static com.raltelin.qurankarim.my.lib.ParamService.ayaPara;
import static com.raltelin.qurankarim.my.lib.ParamService.suraPara;
import static com.raltelin.qurankarim.my.lib.PlayService.endrepeat;
import static com.raltelin.qurankarim.my.lib.PlayService.ismultiRepeatAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isplayingAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isprevAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isrepeatAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.istabPlaying;
import static com.raltelin.qurankarim.my.lib.PlayService.istabprevPlaying;
import static com.raltelin.qurankarim.my.lib.PlayService.mediaPlayer;
import static com.raltelin.qurankarim.my.lib.PlayService.playAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.releaseMediaPlayer;
import static com.raltelin.qurankarim.my.lib.PlayService.startrepeat;
import static com.raltelin.qurankarim.my.lib.SettingService.istabCurrentTime;

@SuppressWarnings("ALL")
public class TabSurah103 extends Fragment implements FragmentInterface {

    /**
     * lvsize is the row count taken once after the first load and is the upper bound when stepping
     * forward. tsId and taId hold the surah and aya of the last tapped row for the popup actions
     * and resultAfterDownload.
     */
    private int lvsize, tsId, taId, basmallah;
    /**
     * Arguments passed to ReadJsonSurahAsyntask on every reload; they are only set in
     * onActivityCreated, so getSurahList must not run before that.
     */
    private String surahno, surahplace, ayacount, surahname;
    private Activity mActivity;
    /**
     * Row image from the most recent item click, handed to SurahActivity.OnClickShare by the share
     * action.
     */
    private Bitmap bitmap;
    /**
     * The activity's shared pager (R.id.titles); setCurrentItem on it switches tabs.
     */
    private ViewPager titleIndicator;

    private RecyclerView mRecyclerView;
    private List<Surah> mSurahList;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_103, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These values must be set before the first getSurahList call below, which reads them.
        surahno = "surah_103";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Masa";
        ayacount = "3 Ayat";

        // Looked up on the activity rather than the fragment view, so it finds the pager that
        // hosts this tab.
        titleIndicator = mActivity.findViewById(R.id.titles);

        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_103);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Fixed here; onResume and onConfigurationChanged swap in reloaded lists without
        // refreshing it.
        lvsize = adapter.getItemCount();

        // The adapter reports the row's bitmap with the click; it is kept so the popup's share
        // action can use it.
        adapter.setOnItemClickListener((view, position, mBitmap) -> {
            bitmap = mBitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onActivityCreated and every helper use this reference, so they rely on attach having run
        // first.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the RecyclerView let go of its row views when the fragment
        // view is torn down.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Arms the one-time pager jump used by setListSelection and the completion listener.
        istabCurrentTime = true;
        // istabPlaying is set when playback ran off a list end, so this tab continues from row 0
        // with surah 103. Otherwise a pending request for surah 103 scrolls once to ayaPara, and
        // suraPara is reset to 0 so it does not fire again.
        if (istabPlaying){
            istabPlaying = false;
            setListSelection(0);
            audioPlayer(103, 0);
        }else if (suraPara == 103){
            setScrolltoPosition(ayaPara);
            suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload the same way; any other orientation value leaves the list as it
        // is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int surahid, int ayaid, int position) {
        tsId = surahid;
        taId = ayaid;

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View customView = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupMenu = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupMenu.setOutsideTouchable(true);
        popupMenu.showAtLocation(customView, Gravity.CENTER, 0, 0);
        popupMenu.showAsDropDown(customView);

        String surahType = String.format(getString(R.string.title_surah), "Al-'Asr", ayaid);

        TextView surah_title = customView.findViewById(R.id.texttitle);
        surah_title.setText(surahType);

        LinearLayout ln_playmurottal = customView.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(v -> {
            // Row 0 takes no play action and leaves the popup open.
            if (position != 0) {
                // Stopping current playback also turns off single and range repeat and resets the
                // repeat button, so the new choice plays straight through.
                if (isplayingAudio) {
                    releaseMediaPlayer();
                    if (ismultiRepeatAudio || isrepeatAudio) {
                        ismultiRepeatAudio = isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // Plays only when this surah's audio files are found locally; otherwise it hides
                // the player controls, clears the playing flag and opens the download popup for
                // this surah and row.
                boolean isFileExist = new LocalAudioManager(mActivity).checkStatusFiles(tsId);
                if (isFileExist) {
                    // Aya 1 starts from row 0 instead of the tapped row; other ayas select the
                    // tapped row and play by aya number.
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(position);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, position).showPopup();
                }
                popupMenu.dismiss();
            }
        });
        LinearLayout ln_shareaya = customView.findViewById(R.id.ln_shareaya);
        ln_shareaya.setOnClickListener(v -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupMenu.dismiss();
        });

        LinearLayout ln_tambahbk = customView.findViewById(R.id.ln_tambahbookmark);
        ln_tambahbk.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popupMenu.dismiss();
        });

        LinearLayout ln_terakhirbaca =  customView.findViewById(R.id.ln_terakhirbaca);
        ln_terakhirbaca.setOnClickListener(v -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popupMenu.dismiss();
        });

        LinearLayout ln_closepopup =  customView.findViewById(R.id.ln_closepopup);
        ln_closepopup.setOnClickListener(v -> popupMenu.dismiss());
    }

    @Override
    public void setScrolltoPosition(int quran_position) {
        linearLayoutManager.scrollToPositionWithOffset(quran_position, 0);
    }

    @Override
    public void setRepeatSelection(int surah, int aya) {
        this.audioPlayer(surah, aya);
        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);
        linearLayoutManager.scrollToPositionWithOffset(aya, 0);
    }

    private void setListSelection(int position) {
        // Only the first selection after onResume moves the pager, here to page 11; clearing the
        // flag keeps later selections from pulling the pager back.
        if (istabCurrentTime) {
            titleIndicator.setCurrentItem(11);
            istabCurrentTime = false;
        }

        // The range-repeat mark is added only while range repeat is on; the plain selection is
        // always set.
        if (ismultiRepeatAudio)
            adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int aya_position) {
        // Does nothing once the fragment has no activity. As in the play action, aya 1 starts at
        // row 0; otherwise aya_position drives both the selection and the audio.
        if (mActivity != null) {
            if (taId == 1) {
                this.setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                this.setListSelection(aya_position);
                audioPlayer(tsId, aya_position);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        // execute().get() waits on the calling thread for the result. Either caught exception is
        // printed and null is returned, and the callers pass that on to the adapter.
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
     * Each call starts one row and installs a listener on the player just created, so successive
     * completions keep calling back here with the next row.
     */
    private void audioPlayer(int surahid, int ayaid){
        try {
            playAudio(mActivity, surahid, ayaid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single-row repeat: the same aya is played again and re-marked without scrolling.
            if (isrepeatAudio) {
                releaseMediaPlayer();
                audioPlayer(surahid, ayaid);
                if (istabCurrentTime) {
                    titleIndicator.setCurrentItem(11);
                    istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaid);
                adapter.setSelection(ayaid);

            } else if (ismultiRepeatAudio && (ayaid == endrepeat)) {
                // Range repeat has finished its last aya, endrepeat, so playback restarts at
                // startrepeat and that row is selected and scrolled to.
                releaseMediaPlayer();
                audioPlayer(surahid, startrepeat);
                if (istabCurrentTime) {
                    titleIndicator.setCurrentItem(11);
                    istabCurrentTime = false;
                }
                setListSelection(startrepeat);
            } else {

                // Playback was stopped elsewhere, so the player is released and the highlight
                // cleared without moving on.
                if (!isplayingAudio) {
                    releaseMediaPlayer();
                    adapter.setClearSelected();
                    return;
                }

                int position;
                // Example: with isprevAudio off, finishing ayaid 2 gives position 3; with it on,
                // position 1.
                if (isprevAudio) {
                    // Stepping back from row 0 leaves the surah: the player menu is hidden if
                    // surah surahid - 1 is not downloaded, the highlight is cleared,
                    // istabprevPlaying is set and the pager moves to page 12.
                    if (ayaid == 0){
                        boolean isFileExist = new LocalAudioManager(mActivity).checkStatusFiles(surahid - 1);
                        if (!isFileExist) new SettingLayout(mActivity).HideMenuMediaPlay();
                        releaseMediaPlayer();
                        adapter.setClearSelected();
                        istabprevPlaying = true;
                        titleIndicator.setCurrentItem(12);
                        return;
                    }
                    position = ayaid - 1;
                }else {
                    position = ayaid + 1;
                }

                // Example: with lvsize 4, finishing row 3 forward gives position 4, which is not
                // below 4, so playback leaves this surah.
                if (position < lvsize) {
                    releaseMediaPlayer();
                    setListSelection(position);
                    audioPlayer(surahid, position);
                } else {
                    // Past the last row: the player menu is hidden unless surah surahid + 1 is
                    // downloaded, the highlight is cleared, istabPlaying is set and the pager
                    // moves to page 10, the page TabSurah104 selects for itself.
                    boolean isFileExist = new LocalAudioManager(mActivity).checkStatusFiles(surahid + 1);
                    if (!isFileExist) new SettingLayout(mActivity).HideMenuMediaPlay();
                    releaseMediaPlayer();
                    adapter.setClearSelected();
                    istabPlaying = true;
                    titleIndicator.setCurrentItem(10);
                }
            }

        });

    }

}
