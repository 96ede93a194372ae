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
 * Tab for surah 90 in the ViewPager found at R.id.titles. Pager items run opposite to surah
 * numbers. This tab is item 24, surah 89 is item 25 and surah 91 is item 23. Playback crosses tabs
 * through PlayService flags plus a pager move.
 */
public class TabSurah090 extends Fragment implements FragmentInterface {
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
     * Image from the most recent row click. The share action sends whatever is stored here when it
     * is tapped.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Here we inflate the tab layout that holds the list
        return inflater.inflate(R.layout.tab_surah_090, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Here we initialize the whole views from the code
        super.onActivityCreated(savedInstanceState);
        // Initialiazed Variable
        surahno = "surah_090";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Negeri";
        ayacount = "20 Ayat";
        // mActivity is assigned in onAttach, which runs earlier. The pager and the list are looked
        // up in the host activity's layout rather than in this fragment's view.
        titleIndicator = mActivity.findViewById(R.id.titles);

        // Blocks until the JSON task completes. This may be null if the task failed or was
        // interrupted.
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_090);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The row count is taken once here and limits auto-advance in audioPlayer. Swaps in
        // onResume and on rotation leave it unchanged.
        mRecyclerView.setAdapter(adapter);
        //getting the size of list view
        lvsize = adapter.getItemCount(); //count all of list view

        //list view on clicked
        adapter.setOnItemClickListener((v, position, bit) -> {
            // getSura and getAya give the surah and ayah numbers of the row. The position travels
            // with them as the list and audio index.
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
        // Detach the adapter before the view is destroyed so the list stops holding it.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Here we set the contents of the listview
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // One-shot flag: the first selection after resuming moves the pager to this tab.
        SettingService.istabCurrentTime = true;

        // Here we check if the playback continues after surah 089 has finished
        if (PlayService.istabPlaying) {
            // Cleared before playing so a later resume does not start surah 90 again. Index 0 is
            // where the surah 89 tab asked playback to begin.
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(90, 0);
        } else if (PlayService.istabprevPlaying) {
            // Backward playback from surah 91 continues from the last row of this list.
            PlayService.istabprevPlaying = false;
            PlayService.releaseMediaPlayer();
            setListSelection(lvsize - 1);
            audioPlayer(90, lvsize - 1);
        } else {
            // A suraPara of 90 means a jump to ayaPara is pending. Resetting it makes the jump
            // happen once.
            if (ParamService.suraPara == 90) {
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
            // Both orientations reload the list from JSON and swap it in. Other orientation values
            // keep the current list.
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
        // Kept in fields because the popup actions and resultAfterDownload read them after this
        // returns. A later click replaces them.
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
        mDisplayText.setText(String.format(getString(R.string.title_surah), "Al-Balad", this.taId));

        final LinearLayout ln_playmurottal = popupView.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(view -> {
            // Row 0 starts no playback, and the popup stays open.
            if (position != 0) {
                // Here we check if there is an audio or not. if there is , we then stop it and release the media player
                if (PlayService.isplayingAudio) {
                    // Current audio is stopped first. Repeat modes are turned off and the repeat
                    // button reset, so a new pick starts in plain playback.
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
                        // Ayah 1 plays from index 0, so the row ahead of it is played first.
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
                    // The playing flag stays false during the download popup. resultAfterDownload
                    // starts audio afterwards with the tsId and taId stored above.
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
        // Offset 0 places the row at the top edge of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    // Here we set on click selected repeat audio
    @Override
    public void setRepeatSelection(int tsId, int taId) {
        // Here we initialize audio player
        audioPlayer(tsId, taId);
        // taId serves directly as both the list index and the audio index.
        adapter.setSelectionMultiRepeat(taId);
        adapter.setSelection(taId);
        linearLayoutManager.scrollToPositionWithOffset(taId, 0);
    }

    // Here we set the surah selected change color while audio player
    private void setListSelection(int position) {
        // Only the first selection after onResume moves the pager to item 24. Later ones keep the
        // current page.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(24);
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
        // branch uses position as the audio index.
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
            // execute().get() blocks the calling thread until the result arrives. Both failures
            // are only logged, then null is returned.
            return readJsonSurahAsyntask.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each call plays one index and attaches a completion listener that captures tsId and taId.
     * Every finished ayah decides the next step by calling this method again.
     */
    private void audioPlayer(final int tsId, final int taId) {
        try {
            // Failures are only logged. The listener below attaches to PlayService.mediaPlayer as
            // it is after this call.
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
                    // Single repeat replays the same index. The pager jump is the same one-shot as
                    // in setListSelection.
                    titleIndicator.setCurrentItem(24);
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
                    // Multi-repeat returns to startrepeat only when the finished index is
                    // endrepeat. Any other index takes the normal advance path.
                    titleIndicator.setCurrentItem(24);
                    SettingService.istabCurrentTime = false;
                }
                // Here we scroll or change on selected the list's view
                setListSelection(PlayService.startrepeat);

            } else {
                // Here we check if the play audio is false then stop the playback
                if (!PlayService.isplayingAudio) {
                    // Playback was turned off during this ayah. Stop and clear the highlight
                    // instead of advancing.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else {
                    int nextsurah;
                    // Here we check if prev ready or not
                    if (PlayService.isprevAudio) {
                        if (taId == 0) {
                            // Here we check if file is exist or not
                            LocalAudioManager localaudiomanager = new LocalAudioManager(mActivity);
                            // Going back from index 0 leaves this surah. The menu is hidden if
                            // surah 89 audio is missing, and istabprevPlaying lets the surah 89
                            // tab, item 25, continue.
                            if (!localaudiomanager.checkStatusFiles(tsId - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            // Here we set the tabprevPlaying to true in order to play the audio surah 089
                            PlayService.istabprevPlaying = true;
                            // move to tab surah 089 not surah 090
                            titleIndicator.setCurrentItem(25);
                            // Skips the release and advance below. The player is left for the
                            // other tab.
                            return;
                        } else {
                            nextsurah = taId - 1;
                        }
                    } else {
                        // Backward play moves one index down, forward play one up.
                        nextsurah = taId + 1;
                    }
                    // Here we play the next ayah, or go to the next surah when this one is complete
                    if (nextsurah < lvsize) {
                        // Advance while the next index is a row of this list. With lvsize 21,
                        // index 20 is the last played here and 21 hands off.
                        PlayService.releaseMediaPlayer();
                        setListSelection(nextsurah);
                        audioPlayer(tsId, nextsurah);
                    } else {
                        // Here we check if file is exist or not
                        LocalAudioManager localaudiomanager = new LocalAudioManager(mActivity);
                        // Past the last row: hide the menu if surah 91 audio is missing.
                        // istabPlaying lets the surah 91 tab begin at index 0 in its onResume.
                        if (!localaudiomanager.checkStatusFiles(tsId + 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        // Here we set the tabPlaying to true in order to play the first ayat of surah 091
                        PlayService.istabPlaying = true;
                        //move to tab surah 091 not surah 090
                        titleIndicator.setCurrentItem(23);
                    }
                }

            }
        });
    }


}
