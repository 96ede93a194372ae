/*
 * Shows surah 58 as a list of ayat in a pager of surah tabs and plays its audio aya by aya. The
 * rows are loaded from a JSON asset by an awaited background task. The list is refreshed on
 * creation, on each resume and on each orientation change. A row tap opens a full-screen popup for
 * play, share, bookmark, last-read and close. Static flags in PlayService, SettingService and
 * ParamService carry playback state between tabs. A completion listener uses them to step through
 * ayat and, at either end of the list, to switch the pager to another page with flags set for that
 * tab's onResume.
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
import android.view.WindowManager;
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

/**
 * listOnSelected, setScrolltoPosition, setRepeatSelection and resultAfterDownload come from
 * FragmentInterface and are the methods callable from outside besides the lifecycle ones.
 */
public class TabSurah058 extends Fragment implements FragmentInterface {

    public TabSurah058() {
    }

    private Activity mActivity;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    private RecyclerView mRecyclerView;
    private CustomLayoutManager linearLayoutManager;
    /**
     * lvsize is the row count read once after adapter creation and compared against the next index
     * at end of playback. tsId and taId hold the surah and aya of the last tapped row for the
     * popup buttons and resultAfterDownload.
     */
    private int lvsize, tsId, taId;
    private ViewPager titleIndicator;
    private String surahno, surahplace, surahname, ayacount;
    private int basmallah;
    /**
     * Image delivered with the last row click and passed to the activity's share action.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_surah_058, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Needs mActivity from onAttach. Views are found on the activity rather than on this
        // fragment's own layout. The strings feed the JSON loader and must be assigned before
        // getSurahList.
        super.onActivityCreated(savedInstanceState);
        surahno = "surah_058";
        basmallah = 1;
        surahplace = "Madinah";
        surahname = "Perempuan yang Merayu";
        ayacount = "22 Ayat";
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_058);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Taken only here; later list swaps leave it unchanged.
        lvsize = adapter.getItemCount();
        // The click saves the row image and converts the adapter position into surah and aya
        // numbers for the popup.
        adapter.setOnItemClickListener((v, pos, bm) -> {
            this.bitmap = bm;
            listOnSelected(adapter.getSura(pos), adapter.getAya(pos), pos);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity; the share and last-read buttons also cast it to
        // SurahActivity.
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
        // The list is reloaded and swapped in at every resume.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Lets the next setListSelection move the pager once.
        SettingService.istabCurrentTime = true;
        // Raised when playback ran off the end of a surah; audio restarts here at row 0 and the
        // flag is cleared.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(58, 0);
        } else {
            // A jump request for surah 58 is used once: scroll to ayaPara, then reset suraPara to
            // 0.
            if (ParamService.suraPara == 58) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait reload identically; other orientation values do nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int sura, int aya, int pos) {
        this.tsId = sura;
        this.taId = aya;
        final int position = pos;
        LayoutInflater layoutInflater = (LayoutInflater)
                mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_surah, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);
        //Judul
        TextView txttitle = popupView.findViewById(R.id.texttitle);
        txttitle.setText(String.format(getString(R.string.title_surah), "Al-Mujadilah", taId));
        //Play Mutorrat
        LinearLayout btnplayMurottat = popupView.findViewById(R.id.ln_playmurottal);
        btnplayMurottat.setOnClickListener(v -> {
            // Play is ignored at index 0, and the popup stays open.
            if (position != 0) {
                // Current audio is released first; any repeat mode is cleared and its button reset
                // before the new aya starts.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // With local files present, playback starts and the player menu shows. Without
                // them, the menu is hidden, isplayingAudio is cleared and a download popup opens
                // for this surah and row.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    // Aya 1 uses index 0 for both row and audio; e.g. aya 1 plays index 0, aya 7
                    // plays index 7 with the tapped row selected.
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
                popupWindow.dismiss();
            }
        });
        //Share Aya
        LinearLayout btnSharePopup = popupView.findViewById(R.id.ln_shareaya);
        btnSharePopup.setOnClickListener(v -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });
        //Bookmark
        LinearLayout btnBookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        btnBookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popupWindow.dismiss();
        });
        //Last Read Position
        LinearLayout btnTempatterakhir = popupView.findViewById(R.id.ln_terakhirbaca);
        btnTempatterakhir.setOnClickListener(v -> {
            ((SurahActivity)mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });
        //Menu Close
        LinearLayout btnCancel = popupView.findViewById(R.id.ln_closepopup);
        btnCancel.setOnClickListener(v -> popupWindow.dismiss());
    }


    @Override
    public void setScrolltoPosition(int position) {
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int suraId, int ayaId) {
        audioPlayer(suraId, ayaId);
        adapter.setSelectionMultiRepeat(ayaId);
        adapter.setSelection(ayaId);
        linearLayoutManager.scrollToPositionWithOffset(ayaId, 0);
    }

    /**
     * Selects and scrolls to a row. Only the first call after a resume moves the pager, here to
     * page 56, and then clears the flag.
     */
    private void setListSelection(int position) {
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(56);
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

    /**
     * Mengembalikan daftar Surah dari asset JSon
     *
     * @return: Daftar Surah json
     */
    private List<Surah> getSurahList() {
        ReadJsonSurahAsyntask asyntask = new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount);
        try {
            return asyntask.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Plays one aya and sets a completion listener that picks the next step. Each step calls
     * audioPlayer again, so the listener is set on each new player. A failing playAudio is only
     * printed, and the listener is still set on PlayService.mediaPlayer.
     */
    private void audioPlayer(int juzId, int ayaId) {
        try {
            PlayService.playAudio(mActivity, juzId, ayaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat: the same index plays again and is re-marked as the repeat selection.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(juzId, ayaId);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(56);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);
            } else {
                // Range repeat wraps from endrepeat back to startrepeat.
                if (PlayService.ismultiRepeatAudio && ayaId == PlayService.endrepeat) {
                    PlayService.releaseMediaPlayer();
                    audioPlayer(juzId, PlayService.startrepeat);
                    if (SettingService.istabCurrentTime) {
                        titleIndicator.setCurrentItem(56);
                        SettingService.istabCurrentTime = false;
                    }
                    setListSelection(PlayService.startrepeat);
                } else {
                    if (PlayService.isplayingAudio) {
                        int nextAya;
                        if (PlayService.isprevAudio) {
                            // Backward past index 0: set istabprevPlaying and switch the pager to
                            // page 57, hiding the menu if files for juzId-1 are missing; the
                            // player is not released here.
                            if (ayaId == 0) {
                                if (!new LocalAudioManager(mActivity).checkStatusFiles(juzId-1)) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.istabprevPlaying = true;
                                titleIndicator.setCurrentItem(57);
                                return;
                            }
                            nextAya = ayaId - 1;
                        } else {
                            nextAya = ayaId + 1;
                        }
                        // Example: with lvsize 23, finishing index 22 gives nextAya 23, which is
                        // not below 23, so playback leaves this list; finishing 21 plays 22.
                        if (nextAya < lvsize) {
                            PlayService.releaseMediaPlayer();
                            setListSelection(nextAya);
                            audioPlayer(juzId, nextAya);
                        } else {
                            // End of list: release, clear the highlight and set istabPlaying for
                            // the tab resumed next. The pager then moves to page 55, and the menu
                            // is hidden if files for juzId + 1 are missing.
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(juzId + 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                            PlayService.istabPlaying = true;
                            titleIndicator.setCurrentItem(55);
                        }
                    } else {
                        // Playback was stopped elsewhere, so only release and clear the highlight.
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                    }
                }
            }
        });
    }
}
