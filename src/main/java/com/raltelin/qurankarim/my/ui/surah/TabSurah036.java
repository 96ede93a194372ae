/*
 * Shows one surah as a list of ayat in a tab fragment and drives its recitation through the static
 * PlayService player. The data is read from JSON when the view is set up, again on each resume and
 * again on any orientation change. A row tap opens a popup that can play from that aya (or offer a
 * download when files are absent), share, bookmark or save the last-read position. Each completed
 * aya triggers a listener that replays, wraps within a repeat range, or steps forward or back
 * according to static flags. At either end of the list it sets a flag and turns the ViewPager, and
 * the fragment that resumes picks the flag up.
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
import android.view.WindowManager;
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

public class TabSurah036 extends Fragment implements FragmentInterface {

    private Activity mActivity;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    /**
     * Name of the surah data handed to the JSON reader.
     */
    private String surahno;
    /**
     * lvsize comes from the first load only and bounds forward stepping. tsId and taId keep the
     * surah and aya ids of the last row tapped, for the popup actions and for resultAfterDownload.
     */
    private int basmallah, lvsize, taId, tsId;
    private String surahplace, surahname, ayacount;
    private CustomLayoutManager linearLayoutManager;
    private ViewPager titleIndicator;
    /**
     * Set by every row click and passed unchanged to the share action.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_036, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Constant metadata for this surah; every call to getSurahList passes these values to the
        // reader.
        surahno = "surah_036";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Yaasin";
        ayacount = "83 Ayat";
        // Looked up through the activity rather than the fragment view, so the pager and the list
        // id must already be attached there.
        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_036);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Counted once here; the completion listener compares the next index against it.
        lvsize = adapter.getItemCount();

        // The click callback supplies the row bitmap, and the ids are read back from the adapter
        // at the clicked position.
        adapter.setOnItemClickListener((view, position, bitmaps) -> {
            bitmap = bitmaps;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onActivityCreated and all popups rely on this reference, set before them in the fragment
        // lifecycle; the host must be an Activity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Clears the adapter so the RecyclerView no longer refers to it once the view goes away.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on each resume, and the flag set below lets the next selection move
        // the pager once.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        //notify app to current time
        SettingService.istabCurrentTime = true;

        // A flag left by another tab whose playback passed its last row; it is cleared first, then
        // playback starts here at row 0 of surah 36.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(36, 0);

        } else if (ParamService.suraPara == 36) {

            // A pending jump for surah 36 scrolls to ayaPara once, then resets suraPara so the
            // jump is not repeated.
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait are handled alike, by reloading and swapping.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int suraid, int ayaid, int ListIndex) {
        // Kept in fields because the lambdas below and resultAfterDownload need them after this
        // call returns.
        tsId = suraid;
        taId = ayaid;

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView tvTitle = (TextView) popupView.findViewById(R.id.texttitle);
        // Title from a fixed label plus the tapped aya number.
        tvTitle.setText(String.format(getString(R.string.title_surah), "Ya-Sin", taId));

        LinearLayout layouttvplaymurottal = (LinearLayout) popupView.findViewById(R.id.ln_playmurottal);
        layouttvplaymurottal.setOnClickListener(view -> {
            // The play action is ignored for the row at list index 0, and the popup stays open.
            if (ListIndex != 0) {

                // Stops current audio. If single or multi repeat was active, both are cleared and
                // the repeat button returns to its default look.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // Plays only when this surah's files are stored locally; otherwise the player menu
                // is hidden and a download popup opens for this index.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {

                    // Aya 1 plays from position 0. Otherwise the ListIndex row is selected and the
                    // audio index given is taId.
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(ListIndex);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, tsId, ListIndex);
                    downloadSingleSurah.showPopup();
                }

                popupWindow.dismiss();

            }

        });

        LinearLayout layoutshareaya = (LinearLayout) popupView.findViewById(R.id.ln_shareaya);
        // The bitmap from the latest row click is shared; the host must be SurahActivity.
        layoutshareaya.setOnClickListener(view -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout layouttambahbookmark = (LinearLayout) popupView.findViewById(R.id.ln_tambahbookmark);
        layouttambahbookmark.setOnClickListener(view -> {
            // The bookmark window receives the stored surah and aya ids.
            BookmarkWindow popupBookMark = new BookmarkWindow(mActivity, tsId, taId);
            popupBookMark.showPopup();
            popupWindow.dismiss();

        });

        LinearLayout layoutterakhirbaca = (LinearLayout) popupView.findViewById(R.id.ln_terakhirbaca);
        // The last-read position is recorded through the host activity.
        layoutterakhirbaca.setOnClickListener(view -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        LinearLayout layoutclose = (LinearLayout) popupView.findViewById(R.id.ln_closepopup);
        layoutclose.setOnClickListener(view -> popupWindow.dismiss());


    }

    //scroll to list position
    @Override
    public void setScrolltoPosition(int paraposition) {
        // Scrolls the row to the top of the list, offset 0.
        linearLayoutManager.scrollToPositionWithOffset(paraposition, 0);
    }

    @Override
    public void setRepeatSelection(int tab, int position) {
        // Plays from the position and marks that row for multi repeat and selection before
        // scrolling it to the top.
        audioPlayer(tab, position);
        adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    private void setListSelection(int position) {

        //move the pager to this surah's tab once
        if (SettingService.istabCurrentTime) {
            // Only the first selection after a resume turns the pager to 78, because the flag is
            // cleared here and set again only in onResume.
            titleIndicator.setCurrentItem(78);
            SettingService.istabCurrentTime = false;
        }

        // The multi-repeat mark is applied only while that mode is active.
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int image) {
        // Called after a download with an index. taId, saved by the last popup, decides between
        // position 0 and that index.
        if (mActivity != null) {

            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(image);
                audioPlayer(tsId, image);
            }

            new SettingLayout(mActivity).ShowMenuMediaPlayer();

        }
    }


    private List<Surah> getSurahList() {
        try {
            // Blocks until the background read finishes. On interruption or failure it returns
            // null after printing the trace.
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(int tab, int position) {

        // Start errors are only logged, and the completion listener is still attached afterwards.
        try {
            //play selected list
            PlayService.playAudio(mActivity, tab, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each start installs a new listener, so the completion of one aya chooses and starts the
        // next.
        PlayService.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                int audioindex;

                // Single repeat replays this position and keeps the highlight on it.
                if (PlayService.isrepeatAudio) {
                    PlayService.releaseMediaPlayer();
                    audioPlayer(tab, position);

                    //move the pager to this surah's tab once
                    if (SettingService.istabCurrentTime) {
                        titleIndicator.setCurrentItem(78);
                        SettingService.istabCurrentTime = false;
                    }

                    adapter.setSelectionRepeat(position);
                    adapter.setSelection(position);
                } else if (PlayService.ismultiRepeatAudio) {
                    // With a range from startrepeat 10 to endrepeat 12, finishing position 12
                    // restarts at 10; positions 10 and 11 step on normally.
                    if (position == PlayService.endrepeat) {
                        PlayService.releaseMediaPlayer();
                        audioPlayer(tab, PlayService.startrepeat);
                        //move the pager to this surah's tab once
                        if (SettingService.istabCurrentTime) {
                            titleIndicator.setCurrentItem(78);
                            SettingService.istabCurrentTime = false;
                        }
                        setListSelection(PlayService.startrepeat);
                    } else {
                        // If isplayingAudio has been cleared, playback ends after this aya and the
                        // highlight is removed.
                        if (PlayService.isplayingAudio) {
                            if (PlayService.isprevAudio) {
                                // Going back past position 0 sets istabprevPlaying and turns the
                                // pager to 79, one above this tab's 78. The player menu is hidden
                                // if surah tab - 1 lacks files.
                                if (position == 0) {
                                    if (!new LocalAudioManager(mActivity).checkStatusFiles(tab - 1)) {
                                        new SettingLayout(mActivity).HideMenuMediaPlay();
                                    }
                                    PlayService.istabprevPlaying = true;
                                    titleIndicator.setCurrentItem(79);
                                    return;

                                } else {
                                    audioindex = position - 1;
                                }
                            } else {
                                audioindex = position + 1;
                            }

                            // The next index plays only while it is below lvsize; reaching lvsize
                            // leaves the list.
                            if (audioindex < lvsize) {
                                PlayService.releaseMediaPlayer();
                                setListSelection(audioindex);
                                audioPlayer(tab, audioindex);
                            } else {
                                // Past the last row the menu is hidden when surah tab + 1 lacks
                                // files. istabPlaying is then set and the pager turns to 77, whose
                                // fragment starts at row 0 on resume.
                                if (!new LocalAudioManager(mActivity).checkStatusFiles(tab + 1)) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }

                                PlayService.releaseMediaPlayer();
                                adapter.setClearSelected();
                                PlayService.istabPlaying = true;
                                titleIndicator.setCurrentItem(77);

                            }
                        } else {
                            PlayService.releaseMediaPlayer();
                            //stopping mediaplayer
                            adapter.setClearSelected();
                        }
                    }
                } else {
                    // Normal mode, with no repeat, steps the same way as the branch above.
                    if (PlayService.isplayingAudio) {
                        if (PlayService.isprevAudio) {
                            if (position == 0) {
                                if (!new LocalAudioManager(mActivity).checkStatusFiles(tab - 1)) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.istabprevPlaying = true;

                                titleIndicator.setCurrentItem(79);
                                return;

                            } else {
                                audioindex = position - 1;
                            }
                        } else {
                            audioindex = position + 1;
                        }

                        if (audioindex < lvsize) {
                            PlayService.releaseMediaPlayer();
                            setListSelection(audioindex);
                            audioPlayer(tab, audioindex);
                        } else {

                            if (!new LocalAudioManager(mActivity).checkStatusFiles(tab + 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }

                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                            PlayService.istabPlaying = true;
                            titleIndicator.setCurrentItem(77);

                        }
                    } else {
                        PlayService.releaseMediaPlayer();
                        //stopping mediaplayer
                        adapter.setClearSelected();
                    }

                }

            }
        });
    }

}
