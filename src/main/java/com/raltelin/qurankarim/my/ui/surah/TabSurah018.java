/*
 * Lists the verses of one surah in a RecyclerView inside a shared pager, opens a popup of actions
 * for a tapped verse, and plays recitation one verse after another. onActivityCreated sets the
 * surah constants, fills the adapter through a blocking ReadJsonSurahAsyntask call, and sends row
 * clicks to listOnSelected. audioPlayer starts PlayService and attaches a completion listener that
 * decides between replaying, looping a range, moving one verse, or moving the pager to another
 * page. Static flags on PlayService, SettingService and ParamService carry state between tabs and
 * resumes, so their set and clear order has to be kept.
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

public class TabSurah018 extends Fragment implements FragmentInterface {

    /**
     * Set in onAttach; every later method needs it as the Context and for view lookups.
     */
    private Activity mActivity;

    private SurahRecyclerViewAdapter adapter;
    private ViewPager titleIndicator;
    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    /**
     * Constants for ReadJsonSurahAsyntask, set in onActivityCreated before the first load and
     * reused on each reload.
     */
    private String surahno, Ayatcount, Surahname, Surahplace;
    /**
     * Tsid and Taid keep the surah and verse of the last tap for the popup and
     * resultAfterDownload; Lvsize is the row count that marks the end of playback.
     */
    private int Basmallah, Taid, Tsid, Lvsize;
    private CustomLayoutManager linearLayoutManager;
    /**
     * Holds the image from the most recent row click; the share action sends this value.
     */
    private Bitmap Bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_018, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_018";
        Basmallah = 1;
        Surahplace = "Mekah";
        Surahname = "Gua";
        Ayatcount = "110 Ayat";

        // The pager lives in the activity, not in this fragment's layout, so it is found through
        // mActivity.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_018);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Read once after the first load; the list swaps in onResume and onConfigurationChanged
        // leave it unchanged.
        Lvsize = adapter.getItemCount();

        // The first lambda argument is the row position; the surah and verse numbers come from the
        // adapter for that row.
        adapter.setOnItemClickListener((view, position, bitmap) -> {
            Bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an Activity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter before super lets the RecyclerView release its row views.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the verse list synchronously before acting on the playback flags.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Lets the first selection after this resume move the pager once.
        SettingService.istabCurrentTime = true;
        // istabPlaying is raised by a completion listener that ran past the end of a surah; this
        // tab consumes it and starts its own audio at row 0.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(18, 0);
        } else {
            // A suraPara of 18 requests a scroll to ayaPara. Clearing it to 0 limits the scroll
            // to this resume.
            if (ParamService.suraPara == 18) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait reload the same way; other orientation values change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int position, int ayat, int postion) {
        Tsid = position;
        Taid = ayat;
        int posSel = postion;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_surah, null);
        final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        mPopupWindow.showAsDropDown(popupView);
        TextView labeltitle = popupView.findViewById(R.id.texttitle);
        // The popup title pairs a fixed surah name with the verse number Taid.
        labeltitle.setText(String.format(getString(R.string.title_surah), "Al-Kahf", Taid));

        LinearLayout lnplaymurottal = popupView.findViewById(R.id.ln_playmurottal);
        lnplaymurottal.setOnClickListener(view1 -> {
            // Tapping play on row 0 has no effect, and the popup is not dismissed.
            if (posSel != 0) {
                // Releases current audio and resets both repeat modes so the chosen verse plays
                // once.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // With the surah's audio present, playback starts; without it, the menu is hidden
                // and DownloadSingleSurah receives posSel, whose completion reaches
                // resultAfterDownload.
                boolean statusfile = new LocalAudioManager(mActivity).checkStatusFiles(Tsid);
                if (statusfile) {
                    // Verse 1 uses row and audio index 0; for example, verse 7 selects posSel and
                    // calls audioPlayer(Tsid, 7).
                    if (Taid == 1) {
                        setListSelection(0);
                        audioPlayer(Tsid, 0);
                    } else {
                        setListSelection(posSel);
                        audioPlayer(Tsid, Taid);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, Tsid, posSel).showPopup();
                }

                mPopupWindow.dismiss();
            }
        });

        LinearLayout lnshareaya = popupView.findViewById(R.id.ln_shareaya);
        // The cast to SurahActivity is needed for OnClickShare; the Bitmap sent is the one saved
        // by the last click.
        lnshareaya.setOnClickListener(view12 -> {
            ((SurahActivity) mActivity).OnClickShare(Bitmap);
            mPopupWindow.dismiss();
        });

        LinearLayout lntambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        lntambahbookmark.setOnClickListener(view13 -> {
            new BookmarkWindow(mActivity, Tsid, Taid).showPopup();
            mPopupWindow.dismiss();
        });

        LinearLayout lnterakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca);
        // Stores the tapped surah and verse as the last read position through the host activity.
        lnterakhirbaca.setOnClickListener(view14 -> {
            ((SurahActivity) mActivity).lastReadAction(Tsid, Taid);
            mPopupWindow.dismiss();
        });

        LinearLayout lnclosepopup = popupView.findViewById(R.id.ln_closepopup);
        lnclosepopup.setOnClickListener(view15 -> mPopupWindow.dismiss());

    }

    @Override
    public void setScrolltoPosition(int ayat) {
        // A zero offset aligns the row with the top edge.
        linearLayoutManager.scrollToPositionWithOffset(ayat, 0);
    }

    @Override
    public void setRepeatSelection(int position, int ayat) {
        audioPlayer(position, ayat);
        adapter.setSelectionMultiRepeat(ayat);
        adapter.setSelection(ayat);
        linearLayoutManager.scrollToPositionWithOffset(ayat, 0);
    }

    /**
     * Moves the pager to page 96 only while the resume flag is up, and clears it so later calls
     * leave the pager alone.
     */
    private void setListSelection(int postion) {
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(96);
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(postion);
        }
        adapter.setSelection(postion);
        linearLayoutManager.scrollToPositionWithOffset(postion, 0);
    }

    @Override
    public void resultAfterDownload(int ayatPosition) {
        if (mActivity != null) {
            if (Taid == 1) {
                setListSelection(0);
                audioPlayer(Tsid, 0);
            } else {
                setListSelection(ayatPosition);
                audioPlayer(Tsid, ayatPosition);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    /**
     * get() waits on the calling thread for the task's result; both checked exceptions are logged
     * and yield null.
     */
    private List<Surah> getSurahList() {
        try {
            return new ReadJsonSurahAsyntask(mActivity, surahno, Basmallah, Surahplace, Surahname, Ayatcount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exceptions from playAudio are swallowed. The completion handler recurses into audioPlayer,
     * so each verse attaches a new listener.
     */
    private void audioPlayer(int surah, int ayat) {
        try {
            PlayService.playAudio(mActivity, surah, ayat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            int newAyat;
            // Single-verse repeat is tested first and replays the same ayat each time.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surah, ayat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(96);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayat);
                adapter.setSelection(ayat);
            } else if (PlayService.ismultiRepeatAudio && ayat == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surah, PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(96);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
                // Playback was stopped elsewhere, so the player is released and no row stays
                // highlighted.
                if (!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else {
                    if (PlayService.isprevAudio) {
                        // Going back past row 0 raises istabprevPlaying and moves the pager to
                        // page 97; return skips the bounds check.
                        if (ayat == 0) {
                            boolean statusfile = new LocalAudioManager(mActivity).checkStatusFiles(surah - 1);
                            if (!statusfile) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(97);

                            return;
                        } else {
                            newAyat = ayat - 1;
                        }
                    } else {
                        // Forward stepping: finishing row 9 plays row 10 unless 10 reaches Lvsize.
                        newAyat = ayat + 1;
                    }

                    if (newAyat < Lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(newAyat);
                        audioPlayer(surah, newAyat);
                    } else {
                        // Surah end: the menu is hidden if the next surah's audio is missing, and
                        // istabPlaying tells the resuming tab to start at row 0.
                        boolean statusfile = new LocalAudioManager(mActivity).checkStatusFiles(surah + 1);
                        if (!statusfile) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(95);
                    }
                }
            }
        });
    }
}
