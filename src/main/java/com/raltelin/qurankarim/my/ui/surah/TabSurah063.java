/*
 * Shows the ayat rows of surah 63 in a RecyclerView on one page of the activity's ViewPager, opens
 * an action popup for a tapped row, and drives murattal playback through the static state of
 * PlayService. onActivityCreated loads the rows synchronously via ReadJsonSurahAsyntask, builds
 * the adapter and sends row taps to listOnSelected, whose play action calls setListSelection and
 * audioPlayer. audioPlayer re-arms a completion listener on every call, so each finished ayat
 * decides the next step: repeat it, loop back to startrepeat, move one row forward or back, or
 * switch the pager to another item. Static flags (istabPlaying, istabprevPlaying,
 * istabCurrentTime) carry that hand-off across pages and are read and cleared in onResume.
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

import static com.raltelin.qurankarim.my.lib.PlayService.endrepeat;
import static com.raltelin.qurankarim.my.lib.PlayService.ismultiRepeatAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isplayingAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isprevAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isrepeatAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.istabPlaying;
import static com.raltelin.qurankarim.my.lib.PlayService.istabprevPlaying;
import static com.raltelin.qurankarim.my.lib.PlayService.releaseMediaPlayer;
import static com.raltelin.qurankarim.my.lib.PlayService.startrepeat;
import static com.raltelin.qurankarim.my.lib.SettingService.istabCurrentTime;

@SuppressWarnings("ALL")
public class TabSurah063 extends Fragment implements FragmentInterface {

    private RecyclerView mRecyclerView;
    private CustomLayoutManager linearLayoutManager;
    private SurahRecyclerViewAdapter adapter;
    /**
     * Row count taken once in onActivityCreated; the adapter.swap calls in onResume and
     * onConfigurationChanged do not update it, and audioPlayer uses it as the upper bound when
     * advancing.
     */
    private int lvsize;
    /**
     * Surah and ayat ids of the last row opened in listOnSelected; the popup click lambdas and
     * resultAfterDownload read them later, after listOnSelected has returned.
     */
    private int tsId;
    private int taId;
    private int basmallah;
    private String surahno, surahname, surahplace, ayacount;
    private ViewPager titleIndicator;
    private List<Surah> mSurahList;
    private Activity mActivity;
    /**
     * Image of the most recently tapped row, handed to the share action of the popup.
     */
    private Bitmap bitmap;

    public TabSurah063() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup anyGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_surah_063, anyGroup, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        surahno = "surah_063"; //surah number
        basmallah = 1; //position starting basmallah
        surahplace = "Madinah"; //place startup surah
        surahname = "Golongan Munafik"; //surah name
        ayacount = "11 Ayat"; //ayat sum surah

        // The activity's ViewPager; this fragment only ever calls setCurrentItem on it, to move
        // the pager when playback or focus changes page.
        titleIndicator = mActivity.findViewById(R.id.titles);
        // getSurahList reads surahno, basmallah and the other fields assigned just above, so those
        // assignments must run first.
        mSurahList = getSurahList(); //surah list
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_063);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount(); //listview size row count

        // The bitmap is stored before listOnSelected runs, so the popup's share action sends the
        // image of this same row.
        adapter.setOnItemClickListener((view, position, bmOutput) -> {
            bitmap = bmOutput;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });

    }

    @Override
    public void onAttach(Context appContext) {
        super.onAttach(appContext);
        // Kept for the fragment's whole lifetime; the cast needs an Activity host, and the popup
        // actions cast it further to SurahActivity.
        mActivity = (Activity) appContext;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter so the RecyclerView stops referencing it once the view is torn
        // down.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is reloaded and swapped in on every resume, while lvsize keeps the value from
        // onActivityCreated.
        mSurahList = getSurahList(); //get surah list adapter
        adapter.swap(mSurahList); // Update the adapter's dataSurahlist dataSet
        // Arms a one-time pager move: the next setListSelection, or the next repeat completion,
        // sets item 51 and clears this flag.
        istabCurrentTime = true; //action indicator page

        // Hand-off flags set by a completion listener on another page: istabPlaying starts this
        // surah at row 0, istabprevPlaying starts at the last row lvsize - 1 for backward play.
        // Each flag is cleared before use, so it fires only once.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            int position = 0; //set default first position
            setListSelection(position);
            audioPlayer(63, 0); // 63 - surah number
        } else if (PlayService.istabprevPlaying) {
            PlayService.istabprevPlaying = false;
            int position = lvsize - 1; //last ayat position
            setListSelection(position);
            audioPlayer(63, position); // 63 - surah number
        } else {
            // A jump request is honoured only while suraPara names 63; suraPara is then reset to
            // 0, so the same jump is not repeated on the next resume.
            if (ParamService.suraPara == 63) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration myConfig) {
        super.onConfigurationChanged(myConfig);
        // Both orientations reload and swap in the list; any other orientation value leaves the
        // adapter untouched.
        if (myConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            mSurahList = getSurahList(); //get surah list adapter
            adapter.swap(mSurahList); // Update the adapter's dataSurahlist dataSet

        } else if (myConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(final int surahId, final int ayatId, final int position) {
        // Stored in fields because the click lambdas below and resultAfterDownload read them after
        // this method has returned.
        tsId = surahId;
        taId = ayatId;

        //main menu view popup
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(
                view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(view);

        TextView txtsuratTitle = view.findViewById(R.id.texttitle);
        // The title shows the ayat number taId, not the row position.
        txtsuratTitle.setText(String.format(getString(R.string.title_surah), "Al-Munafiqun", taId));

        LinearLayout lnPlayMurattal = view.findViewById(R.id.ln_playmurottal);
        lnPlayMurattal.setOnClickListener((View v) -> {
            // Row 0 ignores the play action and leaves the popup open; every other row proceeds to
            // playback or download.
            if (position != 0) {
                // Audio already playing is released first, and an active single or multi repeat is
                // switched off with its button reset, so the new playback runs as plain sequential
                // play.
                if (isplayingAudio) { // played stopped
                    releaseMediaPlayer();
                    if (ismultiRepeatAudio || isrepeatAudio) { // default set button
                        ismultiRepeatAudio = false;
                        isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                int tabposition = 1; //first ayat
                // Plays only if the audio files for tsId are present; otherwise the player menu is
                // hidden, isplayingAudio is cleared and the single-surah download popup gets this
                // row position.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    // Ayat 1 starts from row 0 for both selection and audio; any other ayat
                    // selects the tapped row position but passes taId to audioPlayer as the audio
                    // index.
                    if (taId == tabposition) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(position); //Scroll to current position
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, position).showPopup();
                }
                popupWindow.dismiss();
            }
        });

        LinearLayout lnShareAya = view.findViewById(R.id.ln_shareaya);
        lnShareAya.setOnClickListener((View v) -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout lnAddBookmark = view.findViewById(R.id.ln_tambahbookmark);
        lnAddBookmark.setOnClickListener((View v) -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popupWindow.dismiss();
        });

        LinearLayout lnLastRead = view.findViewById(R.id.ln_terakhirbaca);
        lnLastRead.setOnClickListener((View v) -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        LinearLayout lnClose = view.findViewById(R.id.ln_closepopup);
        lnClose.setOnClickListener((View v) -> {
            popupWindow.dismiss();
        });
    }

    /**
     * Only scrolls; the adapter's selection and highlights are left as they are.
     */
    @Override
    public void setScrolltoPosition(final int ayaPara) {
        //scroll to current layout from ParamService parameter
        linearLayoutManager.scrollToPositionWithOffset(ayaPara, 0);
    }

    /**
     * Starts audio at ayatId and marks that row with both the multi-repeat and the normal
     * highlight; ayatId serves as the audio index and the row index alike.
     */
    @Override
    public void setRepeatSelection(final int surahId, final int ayatId) {
        audioPlayer(surahId, ayatId);
        adapter.setSelectionMultiRepeat(ayatId);
        adapter.setSelection(ayatId);
        linearLayoutManager.scrollToPositionWithOffset(ayatId, 0);
    }

    private void setListSelection(final int position) {
        // Runs once per resume: onResume sets istabCurrentTime, and this block moves the pager to
        // item 51 and clears it.
        if (SettingService.istabCurrentTime) {
            int istab = 51;
            titleIndicator.setCurrentItem(istab);
            SettingService.istabCurrentTime = false;
        }

        // The multi-repeat highlight is added only while that mode is on; the normal selection and
        // the scroll always happen.
        if (ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);

    }

    /**
     * position is used both as the row and the audio index, except when taId is 1, where both
     * become 0; nothing happens while mActivity is null.
     */
    @Override
    public void resultAfterDownload(int position) {
        //scroll position to result after download
        if (mActivity != null) {
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(position);
                audioPlayer(tsId, position);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() { //EXECUTE ASYNC LISTVIEW SURAH
        // Waits on the reader task with get(); if the task fails or the wait is interrupted, the
        // trace is printed and null is returned to the caller.
        List<Surah> surahList = null;
        try {
            surahList = new ReadJsonSurahAsyntask(
                    mActivity,
                    surahno,
                    basmallah,
                    surahplace,
                    surahname,
                    ayacount)
                    .execute()
                    .get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        return surahList;
    }

    private void audioPlayer(int surahId, int ayatId) {
        try {
            // Errors from playAudio are only printed; the listener below is still attached to
            // whatever PlayService.mediaPlayer holds after the call.
            PlayService.playAudio(mActivity, surahId, ayatId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replaced on every call, so it always captures the surahId and ayatId just started. The
        // branches are tested in order and exactly one runs per completion.
        PlayService.mediaPlayer.setOnCompletionListener((MediaPlayer mp) -> {
            if (isrepeatAudio) { //checks current playing from ayatId position **EXECUTED FIRST
                // Single repeat replays the same ayat, each time through a new audioPlayer call,
                // until isrepeatAudio is cleared.
                releaseMediaPlayer();
                audioPlayer(surahId, ayatId);
                if (istabCurrentTime) {
                    int istab = 51;
                    titleIndicator.setCurrentItem(istab);
                    istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayatId);
                adapter.setSelection(ayatId);
            } else if (ismultiRepeatAudio && ayatId == endrepeat) { //checks initial loop end position to next
                // At endrepeat the loop jumps back to startrepeat; for example, with startrepeat 2
                // and endrepeat 5 the rows play 2, 3, 4, 5, 2, and so on. Ayat before endrepeat
                // fall through to the advance branch below.
                releaseMediaPlayer();
                audioPlayer(surahId, startrepeat);
                if (istabCurrentTime) {
                    int istab = 51;
                    titleIndicator.setCurrentItem(istab);
                    istabCurrentTime = false;
                }
                setListSelection(startrepeat);
            } else if (isplayingAudio) {
                int step = 1;
                int offset;
                if (isprevAudio) { //reverse surah to playing
                    // Going backwards from row 0, control passes to another page: the player menu
                    // is hidden if surah surahId - 1 lacks files, istabprevPlaying is set for the
                    // next onResume, and the pager moves to item 52. The player is not released on
                    // this path.
                    if (ayatId == 0) {
                        //surah id checks in directory
                        if (!new LocalAudioManager(mActivity)
                                .checkStatusFiles(surahId - 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        istabprevPlaying = true;
                        int istab = 52;
                        titleIndicator.setCurrentItem(istab);
                        return;
                    }
                    offset = ayatId - step;
                } else {
                    offset = ayatId + step;
                }

                // For example, if lvsize is 12, ayatId 10 advances to row 11, while ayatId 11
                // gives offset 12 and takes the else branch. Going backwards the offset is at
                // least 0, because ayatId 0 returned above.
                if (offset < lvsize) { //checks at offset value (ayatId + 1 standart) and listview size
                    releaseMediaPlayer();
                    setListSelection(offset); //offset increment by one (Scroll to current position)
                    audioPlayer(surahId, offset); //repeat function when playing is complete for next playing
                } else { //this else >>> next surahId
                    // Past the last row: the menu is hidden if surah surahId + 1 lacks files, the
                    // player is released and the highlight cleared, and istabPlaying plus pager
                    // item 50 pass playback to the page resumed next.
                    if (!new LocalAudioManager(mActivity)
                            .checkStatusFiles(surahId + 1)) {
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }
                    releaseMediaPlayer();
                    adapter.setClearSelected();
                    istabPlaying = true;
                    int istab = 50;
                    titleIndicator.setCurrentItem(istab);
                }
            } else { //surah playing end
                // isplayingAudio is false, so playback stops here: the player is released, the
                // highlight is cleared, and no further ayat is started.
                releaseMediaPlayer();
                adapter.setClearSelected();
            }
        });
    }
}
