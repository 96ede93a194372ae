/*
 * Shows the items loaded from the "surah_007" data in a RecyclerView and drives audio playback for
 * them through static flags shared in PlayService, SettingService and ParamService. onAttach
 * stores the activity, onActivityCreated loads the list, wires the adapter and layout manager and
 * records the item count, and onResume reloads the list and then either continues playback from
 * item 0 or scrolls to a requested position. Tapping a row opens a full-screen popup whose actions
 * play, share, bookmark or mark last read. audioPlayer starts a track and installs a completion
 * listener that repeats, loops a range, steps to the next or previous item, or moves the title
 * pager to another page when the list runs out.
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

public class TabSurah007 extends Fragment implements FragmentInterface {

    /**
     * Bitmap from the most recent item click; the popup's share action passes it to
     * SurahActivity.OnClickShare.
     */
    private Bitmap bitmap;
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private List<Surah> mSurahList;
    /**
     * Values from the last clicked row, kept in fields so the popup actions and
     * resultAfterDownload can still read them after listOnSelected returns.
     */
    private int tsId, taId;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    /**
     * lvsize is captured once in onActivityCreated and used by the completion listener as the
     * exclusive upper bound when stepping to the next item.
     */
    private int lvsize, basmallah;
    /**
     * Inputs to ReadJsonSurahAsyntask; they must be set before getSurahList runs.
     */
    private String surahno, surahplace, surahname, ayacount;
    /**
     * Pager from the hosting activity; playback hand-off between tabs works by changing its
     * current item.
     */
    private ViewPager titleIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_007, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These must be assigned before getSurahList below, which passes them to the loader.
        surahno = "surah_007";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Tempat Tertinggi";
        ayacount = "206 Ayat";

        // Looked up through the activity, so the pager must exist in the activity's layout, not in
        // this fragment's view.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_007);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Read after setAdapter so it reflects the list just loaded.
        lvsize = adapter.getItemCount();

        // The bitmap is stored before opening the popup so the share action sends this row's image
        // and not a previous one.
        adapter.setOnItemClickListener((view, position, bitmap) -> {
            TabSurah007.this.bitmap = bitmap;
            TabSurah007.this.listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity must be set here before onActivityCreated, which uses it for every lookup; a
        // host that is not an Activity fails this cast.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter, which lives on in a field, from the view being destroyed.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list on every resume; getSurahList blocks until the JSON task finishes.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Allows the next setListSelection or repeat completion to move the pager once, after
        // which they clear it.
        SettingService.istabCurrentTime = true;
        // istabPlaying is raised by a completion listener when a list runs out and the pager
        // moves; the resumed tab clears it and continues with audio 7 from item 0.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(7, 0);
        } else if (ParamService.suraPara == 7) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload and swap the list the same way; any other orientation value
        // leaves it unchanged.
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
        LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = mInflater.inflate(R.layout.popup_surah, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // Full-screen popup with a transparent background, so the list stays visible behind it.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView titlesurah = popupView.findViewById(R.id.texttitle);
        // Title combines the fixed name with taId.
        titlesurah.setText(String.format(getString(R.string.title_surah), "Al-A`raf", this.taId));

        LinearLayout ln_playmurottal = popupView.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(view -> {
            // A tap on row 0 does nothing and the popup stays open.
            if (position != 0) {
                // Stops current playback and switches both repeat modes off, resetting the repeat
                // button, so the new track does not inherit the old repeat.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager localaudio = new LocalAudioManager(mActivity);
                // Plays only if the audio files for tsId are present; otherwise the media menu is
                // hidden and the download popup is shown for tsId and position.
                if (localaudio.checkStatusFiles(this.tsId)) {
                    // taId 1 maps to list row 0 and audio index 0; any other taId plays audio
                    // index taId and selects row position.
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
                    // Clearing isplayingAudio makes a later completion release the player instead
                    // of advancing.
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, this.tsId, position).showPopup();
                }
                popupWindow.dismiss();
            }
        });

        LinearLayout ln_shareaya = popupView.findViewById(R.id.ln_shareaya);
        ln_shareaya.setOnClickListener(view -> {
            // Assumes the host is SurahActivity; another host fails this cast.
            SurahActivity sa = (SurahActivity) mActivity;
            sa.OnClickShare(bitmap);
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
            SurahActivity st = (SurahActivity) mActivity;
            st.lastReadAction(this.tsId, this.taId);
            popupWindow.dismiss();
        });

        LinearLayout ln_closepopup = popupView.findViewById(R.id.ln_closepopup);
        ln_closepopup.setOnClickListener(view -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position) {
        // Offset 0 puts the item at the top edge of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int tsId, int taId) {
        audioPlayer(tsId, taId);
        adapter.setSelectionMultiRepeat(taId);
        adapter.setSelection(taId);
        linearLayoutManager.scrollToPositionWithOffset(taId, 0);
    }

    /**
     * The first selection after a resume moves the pager to page 107 and clears the flag, so later
     * selections in the same visit don't move it again.
     */
    private void setListSelection(int position) {
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(107);
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position) {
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

    /**
     * Runs the loader and blocks on get() until it finishes; on ExecutionException or
     * InterruptedException it prints the trace and returns null, which then reaches the adapter.
     */
    private List<Surah> getSurahList() {
        try {
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(int tsId, int taId) {

        try {
            // Exceptions from playAudio are printed and swallowed; the listener below is still
            // attached to PlayService.mediaPlayer.
            PlayService.playAudio(mActivity, tsId, taId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each call installs a new listener that captures this call's tsId and taId, so the chain
        // advances one item per completion.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat replays the same item and re-marks it.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsId, taId);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(107);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(taId);
                adapter.setSelection(taId);
            } else if (PlayService.ismultiRepeatAudio && taId == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsId, PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(107);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
                // If playback was stopped meanwhile, the player is released and the highlight
                // cleared instead of advancing.
                if (!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    return;
                }
                int position;
                if (PlayService.isprevAudio) {
                    // At item 0 going backwards, playback is handed to pager page 108 with
                    // istabprevPlaying set; the media menu is hidden if files for tsId - 1 are
                    // missing.
                    if (taId == 0) {
                        LocalAudioManager localaudio = new LocalAudioManager(mActivity);
                        if (!localaudio.checkStatusFiles(tsId - 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.istabprevPlaying = true;
                        titleIndicator.setCurrentItem(108);
                        return;
                    } else {
                        position = taId - 1;
                    }
                } else {
                    position = taId + 1;
                }
                // With lvsize 10, finishing item 8 plays 9, while finishing 9 gives 10, which is
                // not below 10, so control moves on.
                if (position < lvsize) {
                    PlayService.releaseMediaPlayer();
                    setListSelection(position);
                    audioPlayer(tsId, position);
                } else {
                    // End of list: hides the menu if files for tsId + 1 are missing, clears the
                    // highlight, raises istabPlaying and moves the pager to page 106.
                    LocalAudioManager localaudio = new LocalAudioManager(mActivity);
                    if (!localaudio.checkStatusFiles(tsId + 1)) {
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    PlayService.istabPlaying = true;
                    titleIndicator.setCurrentItem(106);
                }
            }
        });
    }
}
