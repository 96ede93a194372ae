/*
 * Lists the verses of surah 40 in a RecyclerView on one ViewPager tab and plays their audio verse
 * by verse. The verse list comes from a JSON task that blocks until it returns, and it is reloaded
 * on every resume and on orientation changes. Tapping a row opens a popup for playing, sharing,
 * bookmarking or marking the last read verse. Static flags in PlayService, SettingService and
 * ParamService carry playback state between tabs. audioPlayer's completion listener chains verses,
 * handles repeats and moves the pager to a neighbouring item at either end of the surah.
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

public class TabSurah040 extends Fragment implements FragmentInterface {

    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private Activity mActivity;
    /**
     * Row count fixed when the adapter is created; it is the bound the completion listener uses to
     * stop advancing past the last verse.
     */
    private int lvsize;
    /**
     * Inputs for ReadJsonSurahAsyntask, assigned in onActivityCreated before the first
     * getSurahList call reads them.
     */
    private String surahno;
    private int basmallah;
    private String surahplace;
    private String surahname;
    private String ayacount;
    /**
     * Surah and verse numbers of the row last tapped, read later by the popup actions and by
     * resultAfterDownload.
     */
    private int tsId;
    private int taId;
    private ViewPager titleIndicator;
    /**
     * Image of the tapped verse, kept for the share action.
     */
    private Bitmap bitmap;

    public TabSurah040() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_040, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be assigned before getSurahList below, because the task is built from these values.
        surahno = "surah_040";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "yang Maha Pengampun";
        ayacount = "85 Ayat";

        // Taken from the activity layout; playback moves this pager's item to pass control to
        // another tab.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        // Found through the activity, not through this fragment's inflated view.
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_040);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();

        // The click supplies the position and the verse bitmap; the adapter turns the position
        // into the surah and verse numbers passed to listOnSelected.
        adapter.setOnItemClickListener((view, position, bitmapAyat) -> {
            bitmap = bitmapAyat;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException for a non-Activity host; mActivity feeds the JSON task, the
        // popups and the audio calls.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter lets the RecyclerView release it along with the destroyed view.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fresh list on each resume; the call blocks until the JSON task returns.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Enables the single pager switch made by the next setListSelection or repeat completion.
        SettingService.istabCurrentTime = true;
        // Set by a tab that reached the end of its surah; TabSurah039 sets it and moves the pager
        // to item 74, and this tab then starts surah 40 at index 0. Clearing the flag first
        // prevents a second start.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(40, 0);
        } else if (ParamService.suraPara == 40) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait both rebuild the list; an undefined orientation changes nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsAction, int taAction, int position) {
        // Kept in fields so the popup click handlers and resultAfterDownload can use them later.
        tsId = tsAction;
        taId = taAction;
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_surah, null);
        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // Full-window popup, since both dimensions are MATCH_PARENT.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        // Closes the popup window when touch outside of it - when looses focus
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        // show the popup window
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView textTitle = popupView.findViewById(R.id.texttitle);
        // Title text combines this name with verse number taId via R.string.title_surah.
        String surah = "Ghafir";

        textTitle.setText(String.format(getString(R.string.title_surah), surah, taId));
        LinearLayout plMurottal = popupView.findViewById(R.id.ln_playmurottal);
        plMurottal.setOnClickListener(v -> {
            // Tapping play on row position 0 does nothing and leaves the popup open.
            if (position != 0) {
                // Current audio is released first, and any single or multi repeat is turned off
                // with its button reset.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                // Without local files for surah tsId, the player menu is hidden, isplayingAudio is
                // cleared and the download popup opens for the tapped position.
                if (localAudioManager.checkStatusFiles(tsId)) {
                    // Verse 1 plays from row 0 rather than the tapped row; for example, tapping
                    // verse 1 at position 1 selects index 0.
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
                    PlayService.isplayingAudio = false;

                    DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, tsId, position);
                    downloadSingleSurah.showPopup();
                }
                popupWindow.dismiss();
            }
        });

        LinearLayout shareAcr = popupView.findViewById(R.id.ln_shareaya);
        shareAcr.setOnClickListener(v -> {
            // Requires the host to be SurahActivity, otherwise the cast throws ClassCastException.
            SurahActivity surahActivity = (SurahActivity) mActivity;
            surahActivity.OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout addBookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        addBookmark.setOnClickListener(v -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            bookmarkWindow.showPopup();
            popupWindow.dismiss();
        });
        LinearLayout lastAcr = popupView.findViewById(R.id.ln_terakhirbaca);
        lastAcr.setOnClickListener(v -> {
            SurahActivity surahActivity = (SurahActivity) mActivity;
            surahActivity.lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });
        LinearLayout closePopup = popupView.findViewById(R.id.ln_closepopup);
        closePopup.setOnClickListener(v -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position) {
        // Offset 0 aligns the row with the top of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Plays taAction, marks it as multi-repeat and selected, and scrolls to it, without touching
     * the pager item.
     */
    @Override
    public void setRepeatSelection(int tsAction, int taAction) {
        audioPlayer(tsAction, taAction);
        adapter.setSelectionMultiRepeat(taAction);
        adapter.setSelection(taAction);
        linearLayoutManager.scrollToPositionWithOffset(taAction, 0);
    }

    private void setListSelection(int position) {
        // Only the first selection after a resume moves the pager to item 74; the flag is then
        // cleared.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(74);
            SettingService.istabCurrentTime = false;
        }
        // In multi-repeat mode the adapter's multi-repeat marking is applied as well.
        if (PlayService.ismultiRepeatAudio) adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position) {
        // Skipped while mActivity is null, before onAttach has run.
        if (mActivity != null) {
            // Verse 1 starts at row 0; other verses use the row position for both the selection
            // and the audio index.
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

    private List<Surah> getSurahList() {
        try {
            ReadJsonSurahAsyntask rjs = new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount);
            // get() blocks the caller until the task completes.
            return rjs.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only reached after an exception, in which case the adapter receives null.
        return null;
    }

    private void audioPlayer(int tsAction, int taAction) {
        try {
            // Errors from playAudio are logged and swallowed; the listener is still set on
            // PlayService.mediaPlayer afterwards.
            PlayService.playAudio(mActivity, tsAction, taAction);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each continuing branch calls audioPlayer again, so every new player gets its own
        // listener bound to the new indices.
        PlayService.mediaPlayer.setOnCompletionListener(player -> {
            // Single repeat restarts the same verse and keeps it selected.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsAction, taAction);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(74);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(taAction);
                adapter.setSelection(taAction);
            } else if (PlayService.ismultiRepeatAudio && taAction == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsAction, PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(74);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
                if (PlayService.isplayingAudio) {
                    int taActionNext;
                    // isprevAudio makes the next index taAction - 1; otherwise it is taAction + 1.
                    if (PlayService.isprevAudio) {
                        taActionNext = taAction - 1;
                        // Going back from index 0 sets istabprevPlaying and moves the pager to
                        // item 75, and hides the player menu when surah 39's files are missing.
                        if (taAction == 0) {
                            LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                            if (!localAudioManager.checkStatusFiles(tsAction - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(75);
                            return;
                        }
                    } else {
                        taActionNext = taAction + 1;
                    }
                    // With lvsize 86, finishing index 84 plays 85, and finishing 85 yields 86,
                    // which is not below 86, so the end branch runs.
                    if (taActionNext < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(taActionNext);
                        audioPlayer(tsAction, taActionNext);
                    } else {
                        LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                        // The menu is hidden when surah 41's files are missing, but istabPlaying
                        // is still set and the pager still moves to item 73.
                        if (!localAudioManager.checkStatusFiles(tsAction + 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(73);
                    }
                } else {
                    // isplayingAudio is false, so the player is released and the selection cleared
                    // without advancing.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
