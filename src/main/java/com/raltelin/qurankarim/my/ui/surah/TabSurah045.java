/*
 * Shows surah 45 as a scrollable list of ayat and drives aya-by-aya audio playback from it.
 * onAttach stores the host activity, and onActivityCreated loads the rows through getSurahList and
 * wires the adapter and layout manager. Each resume reloads the rows, then either starts playback
 * handed over from another tab or scrolls to a requested aya. Tapping a row opens a popup whose
 * actions play, share, bookmark or mark the aya as last read. Playback state lives in static
 * fields of PlayService, SettingService and ParamService shared with the other surah tabs.
 * audioPlayer re-arms a completion listener after every clip so that playback repeats, advances or
 * hands over to a neighbouring tab.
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
import android.view.WindowManager;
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
 * Implements FragmentInterface so the host can reach this tab through listOnSelected,
 * setScrolltoPosition, setRepeatSelection and resultAfterDownload.
 */
public class TabSurah045 extends Fragment implements FragmentInterface {
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Replaced on every reload; the adapter receives each new list through swap.
     */
    private List<Surah> mSurahList;
    /**
     * Set in onAttach; every view lookup, popup and service call goes through it, so the other
     * methods assume the fragment is attached.
     */
    private Activity mActivity;
    private ViewPager titleIndicator;

    /**
     * Image of the last tapped row, captured by the item click listener and passed to the share
     * action.
     */
    private Bitmap bitmap;

    /**
     * tsId and taId hold the surah and aya ids of the last tapped row, read later by the popup
     * actions and resultAfterDownload; lvsize is the row count and bounds forward playback.
     */
    private int tsId, taId, lvsize;


    /**
     * Arguments for ReadJsonSurahAsyntask; they must be set before the first getSurahList call.
     */
    private String surahno, ayacount, surahplace, surahname;
    private int basmallah;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_045, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        surahno = "surah_045";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Yang Berlutut";
        ayacount = "37 Ayat";

        // The pager belongs to the activity layout, not to this fragment's view, so it is looked
        // up through mActivity.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_045);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Counted only here, so later swaps in onResume or onConfigurationChanged do not change
        // the playback bound.
        lvsize = adapter.getItemCount();

        // The bitmap is stored before the popup opens so that the share action has the tapped
        // row's image.
        adapter.setOnItemClickListener((itemView, position, ayaBitmap) -> {
            bitmap = ayaBitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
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

        // Blocks until the loading task returns, then swaps the fresh list into the existing
        // adapter.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Re-arms the one-time pager switch that setListSelection and the completion listener
        // perform.
        SettingService.istabCurrentTime = true;

        // istabPlaying is set by another tab's completion listener when its surah ends. It is
        // cleared before starting so that a later resume does not restart playback, and surah 45
        // then plays from row 0.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(45, 0);
        } else if (ParamService.suraPara == 45) {

            // A jump request addressed to surah 45 scrolls to ParamService.ayaPara; suraPara is
            // reset to 0 so the jump happens only once.
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload and swap the list in the same way; any other orientation value
        // leaves the list as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }


    /**
     * Records the tapped ids and shows a full-screen popup over the activity; each action
     * dismisses the popup after it runs.
     */
    @SuppressLint("InflateParams")
    @Override
    public void listOnSelected(int surahId, int ayaId, int position) {
        tsId = surahId;
        taId = ayaId;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View popupView = inflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        final TextView titlelist = popupView.findViewById(R.id.texttitle);
        // The title pairs the fixed surah name with the aya id, not with the row position.
        titlelist.setText(String.format(getString(R.string.title_surah), "Al-Jasiyah", taId));

        final LinearLayout lnplaymurottal = popupView.findViewById(R.id.ln_playmurottal);
        final LinearLayout lnshare = popupView.findViewById(R.id.ln_shareaya);
        final LinearLayout lntambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        final LinearLayout lnterakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca);
        final LinearLayout lnclosepopup = popupView.findViewById(R.id.ln_closepopup);

        lnplaymurottal.setOnClickListener(v -> {
            // Play does nothing for row 0, and the popup then stays open.
            if (position != 0) {
                // Any clip already playing is stopped first, and single or range repeat is
                // switched off with the repeat button reset, so the new playback runs straight
                // through.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        SettingLayout setRepeatButton = new SettingLayout(mActivity);
                        setRepeatButton.RepeatSurahButtonDefault();
                    }
                }

                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                // When the files are absent, the download popup receives the row position, and a
                // finished download comes back through resultAfterDownload.
                if (localAudioManager.checkStatusFiles(tsId)) {

                    // Aya id 1 starts from row 0; any other aya selects its row and passes the aya
                    // id to the player. Example: a row at position 7 with aya id 7 selects row 7
                    // and calls audioPlayer(tsId, 7).
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(position);
                        audioPlayer(tsId, taId);

                    }
                    SettingLayout settingLayout = new SettingLayout(mActivity);
                    settingLayout.ShowMenuMediaPlayer();
                } else {
                    // Audio for this surah is not on the device yet
                    SettingLayout settingLayout = new SettingLayout(mActivity);
                    settingLayout.HideMenuMediaPlay();

                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, position).showPopup();
                }
                popupWindow.dismiss();
            }
        });

        lnshare.setOnClickListener(v -> {
            // The cast requires the host to be a SurahActivity and throws ClassCastException
            // otherwise.
            SurahActivity surahActivity = (SurahActivity) mActivity;
            surahActivity.OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        lntambahbookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popupWindow.dismiss();
        });

        lnterakhirbaca.setOnClickListener(v -> {
            final SurahActivity surahActivity = (SurahActivity) mActivity;
            surahActivity.lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        lnclosepopup.setOnClickListener(v -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int ayaId) {

        // Places the given row at the top of the list with zero offset.
        linearLayoutManager.scrollToPositionWithOffset(ayaId, 0);
    }

    /**
     * Starts range-repeat playback at startrepeat and marks that row as both range start and
     * selection; unlike setListSelection, it never moves the pager.
     */
    @Override
    public void setRepeatSelection(int SurahId, int startrepeat) {
        audioPlayer(SurahId, startrepeat);
        adapter.setSelectionMultiRepeat(startrepeat);
        adapter.setSelection(startrepeat);
        linearLayoutManager.scrollToPositionWithOffset(startrepeat, 0);
    }

    /**
     * Highlights and scrolls to a row index; the parameter shadows the taId field.
     */
    private void setListSelection(int taId) {

        // Switch the pager to this surah's tab once
        if (SettingService.istabCurrentTime) {
            // onResume re-arms the flag, so only the first selection after each resume moves the
            // pager to page 69.
            titleIndicator.setCurrentItem(69);
            SettingService.istabCurrentTime = false;
        }

        // During range repeat, the row is also added to the adapter's range highlight.
        if (PlayService.ismultiRepeatAudio){
            adapter.setSelectionMultiRepeat(taId);
        }

        adapter.setSelection(taId);

        linearLayoutManager.scrollToPositionWithOffset(taId, 0);
    }


    /**
     * Runs after a download started from the play action; with no attached activity, nothing is
     * played. Unlike the play action, it passes the row position rather than the aya id to the
     * player.
     */
    @Override
    public void resultAfterDownload(int position) {

        if (mActivity!=null){

            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(position);
                audioPlayer(tsId, position);
            }
            SettingLayout settingLayout = new SettingLayout(mActivity);
            settingLayout.ShowMenuMediaPlayer();
        }

    }

    /**
     * Runs the JSON task and waits on get(), so the calling thread blocks until loading ends. On
     * an ExecutionException or interruption, the trace is printed and null is returned.
     */
    private List<Surah> getSurahList(){
        List<Surah> list = null;
        try {
            list = new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Plays one clip, then installs a completion listener that chooses the next step from the
     * static PlayService flags. Each next clip is started through audioPlayer again, so every clip
     * gets its own listener capturing its surahNo and ayaNo.
     */
    private void audioPlayer(int surahNo, int ayaNo) {

        try {
            // Exceptions from playAudio are only printed; the listener is still attached to
            // PlayService.mediaPlayer afterwards.
            PlayService.playAudio(mActivity, surahNo, ayaNo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PlayService.mediaPlayer.setOnCompletionListener(mp -> {


            // Single-aya repeat replays the same surahNo and ayaNo that this listener captured.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahNo, ayaNo);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(69);
                    SettingService.istabCurrentTime = false;
                }

                adapter.setSelectionRepeat(ayaNo);
                adapter.setSelection(ayaNo);
            } else if (PlayService.ismultiRepeatAudio && ayaNo == PlayService.endrepeat){

                // Range repeat jumps back to startrepeat only when the finished clip is endrepeat;
                // other clips fall through to normal stepping. Example: with startrepeat 3 and
                // endrepeat 6, clips 3, 4 and 5 advance, and after 6 playback returns to 3.
                PlayService.releaseMediaPlayer();
                audioPlayer(surahNo, PlayService.startrepeat);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(69);
                    SettingService.istabCurrentTime = false;

                }
                setListSelection(PlayService.startrepeat);

            } else {

                if (PlayService.isplayingAudio) {

                    int nextAyaNo;

                    if (PlayService.isprevAudio) {
                        // Stepping back from row 0 leaves this surah: istabprevPlaying is set for
                        // the receiving tab, and the pager moves to page 70.
                        if (ayaNo == 0) {

                            // Continue backwards in the previous surah's tab
                            LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                            if (!localAudioManager.checkStatusFiles(surahNo - 1)) {
                                SettingLayout setButton = new SettingLayout(mActivity);
                                setButton.HideMenuMediaPlay();
                            }

                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(70);
                            return;
                        }
                        nextAyaNo = ayaNo - 1;
                    } else {
                        nextAyaNo = ayaNo + 1;
                    }

                    // Example with lvsize 10: finishing row 8 plays row 9, and finishing row 9
                    // yields 10, which is not below lvsize, so the handover branch runs.
                    if (nextAyaNo < lvsize) {

                        // The finished player is released before audioPlayer creates the next one.
                        PlayService.releaseMediaPlayer();

                        setListSelection(nextAyaNo);
                        audioPlayer(surahNo, nextAyaNo);
                    } else {

                        // End of surah reached, continue in the next surah's tab
                        LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                        if (!localAudioManager.checkStatusFiles(surahNo + 1)) {
                            SettingLayout setButton = new SettingLayout(mActivity);
                            setButton.HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();

                        // The next tab's onResume sees this flag, clears it and starts its own row
                        // 0 after the pager moves to page 68.
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(68);
                    }

                } else {

                    // With isplayingAudio false, the clip is released and the highlight cleared,
                    // and nothing further plays.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
