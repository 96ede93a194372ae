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

/**
 * Tab for surah 89 in the ViewPager found at R.id.titles. Pager items run opposite to surah
 * numbers. This tab is item 25, surah 88 is item 26 and surah 90 is item 24. Playback crosses tabs
 * by setting a PlayService flag and then moving the pager.
 */
public class TabSurah089 extends Fragment implements FragmentInterface {
    private List<Surah> mSurahList;
    private int basmallah;
    private RecyclerView mRecyclerView;
    // This is the Adapter being used to display the list's data
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private String surahno, ayacount, surahplace, surahname;
    private Activity mActivity;
    private ViewPager titleIndicator;
    private int lvsize;
    private int tsId, taId;
    /**
     * Image from the most recent row click. The share action sends whatever is stored here at the
     * moment it is tapped.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Here we inflate the tab layout that holds the list
        return inflater.inflate(R.layout.tab_surah_089, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Here we initialize the whole views from the code
        super.onActivityCreated(savedInstanceState);
        // Initialiazed Variable
        surahno = "surah_089";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Fajar";
        ayacount = "30 Ayat";
        // mActivity is set in onAttach, which runs first. The pager and the list are looked up in
        // the host activity's layout, not in this fragment's view.
        titleIndicator = mActivity.findViewById(R.id.titles);

        // Waits for the JSON task to finish. This can be null if the task failed or was
        // interrupted.
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_089);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The row count is read once here and bounds auto-advance in audioPlayer. Later swaps in
        // onResume and on rotation do not update it.
        mRecyclerView.setAdapter(adapter);
        //getting the size of list view
        lvsize = adapter.getItemCount(); //count all of list view

        //list view on clicked
        adapter.setOnItemClickListener((v, position, bit) -> {
            // getSura and getAya give the surah and ayah numbers for the clicked row. The position
            // is passed along too, because it is used as the list and audio index.
            bitmap = bit;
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
        // Detach the adapter before the view goes away so the list no longer holds it.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Here we set the contents of the listview
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Arms a one-shot flag so the first selection after resuming moves the pager to this tab.
        SettingService.istabCurrentTime = true;

        // Here we check if the playback continues after surah 088 has finished
        if (PlayService.istabPlaying) {
            // Clear the hand-off flag before playing so a later resume does not restart surah 89.
            // Index 0 is where the surah 88 tab asked playback to begin.
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(89, 0);
        } else if (PlayService.istabprevPlaying) {
            // Backward playback from surah 90 continues from the last row of this list.
            PlayService.istabprevPlaying = false;
            PlayService.releaseMediaPlayer();
            setListSelection(lvsize - 1);
            audioPlayer(89, lvsize - 1);
        } else {
            if (ParamService.suraPara == 89) {
                // A suraPara of 89 marks a pending jump to ayaPara. It is reset so the jump
                // happens once.
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Here we check the orientation and reinitialize the listview
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Both orientations reload the list from JSON and swap it in. Any other orientation
            // value leaves the list unchanged.
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsId, int taId, final int position) {
        // Here we initialize the popup window
        // Here we set the value tsId and taId to used in audioPlayer function
        this.tsId = tsId;
        // Stored in fields because the popup actions and resultAfterDownload read them after this
        // method returns. A later click overwrites them.
        this.taId = taId;
        // Initialized The layout View

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popup.showAsDropDown(popupView);

        TextView mDisplayText = popupView.findViewById(R.id.texttitle);
        // The title shows the ayah number, not the list position.
        mDisplayText.setText(String.format(getString(R.string.title_surah), "Al-Fajr", this.taId));

        final LinearLayout ln_playmurottal = popupView.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(view -> {
            // Row 0 starts no playback, and the popup stays open.
            if (position != 0) {
                // Here we check if there is an audio or not. if there is , we then stop it and release the media player
                if (PlayService.isplayingAudio) {
                    // Stop current audio first. Any repeat mode is switched off and its button
                    // reset, so a new pick always starts in plain playback.
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // Here we will check if the file is exist or not
                LocalAudioManager localaudiomanager = new LocalAudioManager(mActivity);
                if (localaudiomanager.checkStatusFiles(this.tsId)) {
                    // Here we check if the first ayah is selected
                    // Here we check Sura list Selection and Audio Player
                    if (this.taId == 1) {
                        // Ayah 1 plays from index 0, so the row before it is played first.
                        setListSelection(0);
                        audioPlayer(this.tsId, 0);
                    } else {
                        setListSelection(position);
                        audioPlayer(this.tsId, this.taId);
                    }
                    // Here we show the media player menu
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    // The playing flag stays false while the download popup runs.
                    // resultAfterDownload later starts audio using the tsId and taId stored above.
                    PlayService.isplayingAudio = false;
                    DownloadSingleSurah downloadsinglesurah = new DownloadSingleSurah(mActivity, this.tsId, position);
                    downloadsinglesurah.showPopup();
                }
                popup.dismiss();
            }
        });

        LinearLayout ln_shareaya = popupView.findViewById(R.id.ln_shareaya);
        ln_shareaya.setOnClickListener(view -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popup.dismiss();
        });

        LinearLayout ln_tambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        ln_tambahbookmark.setOnClickListener(view -> {
            BookmarkWindow bookmark = new BookmarkWindow(mActivity, this.tsId, this.taId);
            bookmark.showPopup();
            popup.dismiss();
        });

        LinearLayout ln_terakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca);
        ln_terakhirbaca.setOnClickListener(view -> {
            ((SurahActivity) mActivity).lastReadAction(this.tsId, this.taId);
            popup.dismiss();
        });

        LinearLayout ln_closepopup = popupView.findViewById(R.id.ln_closepopup);
        ln_closepopup.setOnClickListener(view -> popup.dismiss());

    }

    // Here we in order to make scroll playing audio when user returned back this page.
    @Override
    public void setScrolltoPosition(int position) {
        // Offset 0 puts the row at the top edge of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    // Here we set on click selected repeat audio
    @Override
    public void setRepeatSelection(int tsId, int taId) {
        // Here we initialize audio player
        audioPlayer(tsId, taId);
        // taId is used directly as both the list index and the audio index.
        adapter.setSelectionMultiRepeat(taId);
        adapter.setSelection(taId);
        linearLayoutManager.scrollToPositionWithOffset(taId, 0);
    }

    // Here we set the surah selected change color while audio player
    private void setListSelection(int position) {
        // Only the first selection after onResume moves the pager to item 25. Later ones leave the
        // current page alone.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(25);
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    // Here we start the playback once the download has finished
    @Override
    public void resultAfterDownload(int position) {
        // Does nothing while no activity has been attached. Unlike the play action, the second
        // branch passes position as the audio index.
        if (mActivity != null) {
            // Here we check if the first ayah is selected
            // Here we check Sura list Selection and Audio Player
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(position);
                audioPlayer(tsId, position);
            }
            // Here we show the media player menu
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    //Here we initialize the real data
    private List<Surah> getSurahList() {
        try {
            //get List from Asyntask
            ReadJsonSurahAsyntask readJsonSurahAsyntask =
                    new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount);
            // execute().get() waits on the calling thread. Both failures are only logged and fall
            // through to return null.
            return readJsonSurahAsyntask.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(final int tsId, final int taId) {
        // Each call plays one index and attaches a completion listener that captures tsId and
        // taId. Every finished ayah then picks the next step by calling this method again.
        try {
            // Failures are only logged. The listener below is attached to PlayService.mediaPlayer
            // as it stands after this call.
            PlayService.playAudio(mActivity, tsId, taId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Here we check if the audio is complete or not
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Here we check if the audio repeat is enable or not
            if (PlayService.isrepeatAudio) {
                // Here we release all the media player settings
                PlayService.releaseMediaPlayer();
                // Here we repeat the current audio player
                audioPlayer(tsId, taId);
                // Here we check if the surah list or murottal list
                if (SettingService.istabCurrentTime) {
                    // Single repeat replays the same index. The pager jump is the same one-shot
                    // used in setListSelection.
                    titleIndicator.setCurrentItem(25);
                    SettingService.istabCurrentTime = false;
                }
                // Here we change and update the surah list
                adapter.setSelectionRepeat(taId);
                adapter.setSelection(taId);

            } else if (PlayService.ismultiRepeatAudio && taId == PlayService.endrepeat) {
                // Here we release all the setting of audio
                PlayService.releaseMediaPlayer();
                // Here we restart to play the audio
                audioPlayer(tsId, PlayService.startrepeat);
                // Here we check if the murottal or surah to change the scroll of activity
                if (SettingService.istabCurrentTime) {
                    // Multi-repeat wraps to startrepeat only when the finished index equals
                    // endrepeat. Other indexes fall through to the normal advance.
                    titleIndicator.setCurrentItem(25);
                    SettingService.istabCurrentTime = false;
                }
                // Here we scroll or change on selected the list's view
                setListSelection(PlayService.startrepeat);

            } else {
                // Here we check if the play audio is false then stop the playback
                if (!PlayService.isplayingAudio) {
                    // Playback was switched off while this ayah played. Stop and clear the
                    // highlight without advancing.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else {
                    int nextsurah;
                    // Here we check if prev ready or not
                    if (PlayService.isprevAudio) {
                        if (taId == 0) {
                            // Here we check if file is exist or not
                            LocalAudioManager localaudiomanager = new LocalAudioManager(mActivity);
                            // Stepping back from index 0 leaves this surah. The menu is hidden if
                            // surah 88 audio is missing, and istabprevPlaying asks the surah 88
                            // tab, item 26, to continue.
                            if (!localaudiomanager.checkStatusFiles(tsId - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            // Here we set the tabprevPlaying to true in order to play the audio surah 088
                            PlayService.istabprevPlaying = true;
                            // move to tab surah 088
                            titleIndicator.setCurrentItem(26);
                            // Skips the release and advance below. The player is left for the
                            // other tab to handle.
                            return;
                        } else {
                            nextsurah = taId - 1;
                        }
                    } else {
                        // Backward play steps one index down, forward play one up.
                        nextsurah = taId + 1;
                    }
                    // Here we play the next ayah, or go to the next surah when this one is complete
                    if (nextsurah < lvsize) {
                        // Advance while the next index is still a row of this list. With lvsize
                        // 31, index 30 is the last one played here and 31 hands off.
                        PlayService.releaseMediaPlayer();
                        setListSelection(nextsurah);
                        audioPlayer(tsId, nextsurah);
                    } else {
                        // Here we check if file is exist or not
                        LocalAudioManager localaudiomanager = new LocalAudioManager(mActivity);
                        // Past the end of the list: hide the menu if surah 90 audio is missing.
                        // istabPlaying makes the surah 90 tab start at index 0 in its onResume.
                        if (!localaudiomanager.checkStatusFiles(tsId + 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        // Here we set the tabPlaying to true in order to play the first ayat of surah 090
                        PlayService.istabPlaying = true;
                        //move to tab surah 090 not surah 089
                        titleIndicator.setCurrentItem(24);
                    }
                }

            }
        });
    }


}
