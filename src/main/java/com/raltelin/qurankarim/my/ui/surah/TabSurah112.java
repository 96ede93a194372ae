/*
 * Renders a single surah's verse list and plays its audio one verse after another. When the
 * fragment is created it fetches the verses via ReadJsonSurahAsyntask, attaches them to the
 * RecyclerView and keeps the item count in lvsize for bounds checks. A row tap opens a popup
 * offering playback, sharing, bookmarking and saving a last-read position. Audio goes through the
 * static MediaPlayer of PlayService; the completion listener of each track decides whether to
 * repeat, loop a range, advance or go back a row, or pass control to a neighbouring tab by
 * changing the ViewPager page. Static flags in PlayService, SettingService and ParamService carry
 * that state between tabs, and onResume reads istabPlaying and suraPara.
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

public class TabSurah112 extends Fragment implements FragmentInterface {

    private Activity mActivity;

    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private ViewPager titleIndicator;
    private Bitmap bitmap;

    /**
     * tsId and taId are the surah and aya of the most recently tapped row, used by popup buttons
     * and resultAfterDownload; lvsize caps forward stepping in audioPlayer.
     */
    private int tsId, taId, lvsize;

    /**
     * Inputs to ReadJsonSurahAsyntask, assigned in onActivityCreated; getSurahList relies on them
     * being set first.
     */
    private String surahno, surahplace, ayacount, surahname;
    private int basmallah;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_112, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_112";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Memurnikan Keesaan Allah";
        ayacount  = "4 Ayat";

        // This ViewPager belongs to the host activity; changing its page is how playback passes to
        // another tab.
        titleIndicator = mActivity.findViewById(R.id.titles);

        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_112);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Read once; the swaps done in onResume and onConfigurationChanged leave it as it was.
        lvsize = adapter.getItemCount();

        // The row bitmap arrives with the click and is stored so the share button can use it
        // later.
        adapter.setOnItemClickListener((v, position, bitmap) -> {

            this.bitmap = bitmap;

            listOnSelected(adapter.getSura(position),
                    adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is an Activity; the popup later narrows it to SurahActivity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Armed on each resume, so the first selection or repeat replay afterwards moves the
        // ViewPager to page 2 once and then disarms it.
        SettingService.istabCurrentTime = true;

        // A tab whose last track ended sets istabPlaying; here it is consumed and playback
        // continues at row 0, track 0.
        if (PlayService.istabPlaying) {

            PlayService.istabPlaying = false;

            setListSelection(0);
            audioPlayer(112, 0);

        } else if (ParamService.suraPara == 112) {

            // A suraPara of 112 marks a pending jump. It is cleared here so the jump is applied
            // only once.
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;

        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait reload identically; other orientation values keep the current
        // list.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            mSurahList = getSurahList();
            adapter.swap(mSurahList);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            mSurahList = getSurahList();
            adapter.swap(mSurahList);

        }
    }


    @Override
    public void listOnSelected(int sura, int aya, int position) {

        // Kept as fields since the popup lambdas and resultAfterDownload need them after this call
        // returns.
        tsId = sura;
        taId = aya;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Clear the default translucent background
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        popup.showAsDropDown(layout);

        TextView title = layout.findViewById(R.id.texttitle);
        // title_surah is filled with a fixed surah name and the tapped aya number.
        title.setText(String.format(getString(R.string.title_surah),
                "Al-Ikhlas",
                taId));

        LinearLayout btnAudio     = layout.findViewById(R.id.ln_playmurottal);
        LinearLayout btnShared    = layout.findViewById(R.id.ln_shareaya);
        LinearLayout btnBookmark  = layout.findViewById(R.id.ln_tambahbookmark);
        LinearLayout btnbtnlastRead = layout.findViewById(R.id.ln_terakhirbaca);
        LinearLayout btnClose     = layout.findViewById(R.id.ln_closepopup);

        btnAudio.setOnClickListener(v -> {

            // No playback for row 0, and since dismiss is never reached the popup remains on
            // screen.
            if (position == 0)
                return;

            // Stops any current track and cancels single or range repeat, resetting its button, so
            // a tap always begins ordinary sequential playback.
            if (PlayService.isplayingAudio) {

                PlayService.releaseMediaPlayer();

                if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {

                    PlayService.ismultiRepeatAudio = false;
                    PlayService.isrepeatAudio = false;

                    new SettingLayout(mActivity).RepeatSurahButtonDefault();
                }
            }

            LocalAudioManager audioManager = new LocalAudioManager(mActivity);

            // Missing audio files for this surah lead to a hidden player menu, playing marked
            // false and a download popup for this surah and row.
            if (audioManager.checkStatusFiles(tsId)) {

                // Aya 1 means row 0 and track 0, so the surah plays from the top; any other aya
                // selects the row at position and plays track taId.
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

                new DownloadSingleSurah(mActivity, tsId, position).showPopup();

            }

            popup.dismiss();

        });

        // Sends the bitmap stored by the latest row tap through SurahActivity.
        btnShared.setOnClickListener(savebtn -> {

            ((SurahActivity) mActivity).OnClickShare(bitmap);

            popup.dismiss();
        });


        btnBookmark.setOnClickListener(bookmarkbtn -> {

            new BookmarkWindow(mActivity, tsId, taId).showPopup();

            popup.dismiss();
        });

        // Hands the tapped surah and aya to SurahActivity to store as the last-read spot.
        btnbtnlastRead.setOnClickListener(lastsurah -> {

            ((SurahActivity) mActivity).lastReadAction(tsId, taId);

            popup.dismiss();

        });

        btnClose.setOnClickListener(view -> {
            popup.dismiss();
        });

    }

    @Override
    public void setScrolltoPosition(int position) {
        // An offset of 0 aligns the row with the top edge of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Starts the given aya and flags its row as range-repeat and selected, then scrolls it to the
     * top; the aya value is used directly as the row index.
     */
    @Override
    public void setRepeatSelection(int surah, int aya) {

        audioPlayer(surah, aya);

        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);
        linearLayoutManager.scrollToPositionWithOffset(aya, 0);
    }

    /**
     * Selects and scrolls to a row; the first call after onResume also changes the ViewPager to
     * page 2, and range-repeat marking happens only while ismultiRepeatAudio is on.
     */
    private void setListSelection(int position) {

        if (SettingService.istabCurrentTime) {

            titleIndicator.setCurrentItem(2);
            SettingService.istabCurrentTime = false;

        }

        if (PlayService.ismultiRepeatAudio)
            adapter.setSelectionMultiRepeat(position);


        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);

    }

    /**
     * Restarts playback after a download with the same aya 1 rule as the audio button; otherwise
     * ayaLocation is used as row and track.
     */
    @Override
    public void resultAfterDownload(int ayaLocation) {

        // mActivity is set only in onAttach and never cleared, so this skips work on a fragment
        // that was never attached.
        if (mActivity != null) {

            if (taId == 1) {

                setListSelection(0);
                audioPlayer(tsId, 0);

            } else {

                setListSelection(ayaLocation);
                audioPlayer(tsId, ayaLocation);

            }

            new SettingLayout(mActivity).ShowMenuMediaPlayer();

        }

    }

    private List<Surah> getSurahList() {

        try {

            // get() waits for the task on the calling thread; an ExecutionException or
            // InterruptedException is printed and null returned.
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();

        } catch (ExecutionException e) {

            e.printStackTrace();

        } catch (InterruptedException e) {

            e.printStackTrace();

        }

        return null;
    }

    /**
     * Plays a track and sets a completion listener that calls audioPlayer again, so sequential
     * playback is a chain in which every listener captures its own tsId and taId.
     */
    private void audioPlayer(int tsId, int taId) {

        try {

            PlayService.playAudio(mActivity, tsId, taId);

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Attached even when playAudio threw, to whichever player PlayService.mediaPlayer holds at
        // that moment.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {

            // Single repeat plays the same track again and marks its row as repeating.
            if (PlayService.isrepeatAudio) {

                PlayService.releaseMediaPlayer();

                audioPlayer(tsId, taId);

                if (SettingService.istabCurrentTime) {

                    titleIndicator.setCurrentItem(2);
                    SettingService.istabCurrentTime = false;

                }


                adapter.setSelectionRepeat(taId);
                adapter.setSelection(taId);

            } else if (PlayService.ismultiRepeatAudio && taId == PlayService.endrepeat) {

                // Range repeat: the finished track matching endrepeat sends playback back to
                // startrepeat; with start 1 and end 3 the order is 1, 2, 3, 1, 2, 3 and onward.
                PlayService.releaseMediaPlayer();

                audioPlayer(tsId, PlayService.startrepeat);

                if (SettingService.istabCurrentTime) {

                    titleIndicator.setCurrentItem(2);
                    SettingService.istabCurrentTime = false;

                }

                setListSelection(PlayService.startrepeat);

            } else {

                if (PlayService.isplayingAudio) {

                    int nextAya;

                    // Going backward: once track 0 ends, control moves to the previous surah by
                    // setting istabprevPlaying and switching to page 3, with the player menu
                    // hidden first if that surah's files are absent.
                    if (PlayService.isprevAudio) {

                        if (taId == 0) {

                            if (!new LocalAudioManager(mActivity).checkStatusFiles(tsId - 1)) {

                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }

                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(3);

                            return;
                        }
                        nextAya = taId - 1;

                    } else {

                        nextAya = taId + 1;

                    }


                    // Stays in this list while the next index is below lvsize; with lvsize 5,
                    // track 4 ending yields 5, so the else branch clears the selection, sets
                    // istabPlaying and switches to page 1.
                    if (nextAya < lvsize) {

                        PlayService.releaseMediaPlayer();

                        setListSelection(nextAya);

                        audioPlayer(tsId, nextAya);

                    } else {

                        if (!new LocalAudioManager(mActivity).checkStatusFiles(tsId + 1)) {

                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }

                        PlayService.releaseMediaPlayer();

                        adapter.setClearSelected();

                        PlayService.istabPlaying = true;

                        titleIndicator.setCurrentItem(1);

                    }

                } else {

                    // Playing was turned off in the meantime, so the player is released and the
                    // highlight cleared.
                    PlayService.releaseMediaPlayer();

                    // Clear selection
                    adapter.setClearSelected();

                }
            }
        });

    }

}
