/*
 * Renders surah 70 as a RecyclerView of ayat on one page of the activity's title ViewPager, and
 * plays its audio aya by aya. onActivityCreated sets the surah constants, then blocks on
 * ReadJsonSurahAsyntask through getSurahList to fill the adapter, relying on onAttach having
 * stored mActivity. A row tap opens a popup whose actions work on the surah and aya saved in tsId
 * and taId. Static flags in PlayService, SettingService and ParamService carry playback and
 * navigation state between the surah tabs. The completion listener from audioPlayer either
 * repeats, loops a range, steps to an adjacent aya, or hands playback to a neighbouring tab
 * through the pager.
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

public class TabSurah070 extends Fragment implements FragmentInterface {

    /**
     * Assigned in onAttach; every other method dereferences it, so they all depend on attachment
     * having happened.
     */
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private List<Surah> mSurahList;
    private Bitmap bitmap;
    private String surahno, surahplace, surahname, ayacount;
    /**
     * lvsize caches the item count from onActivityCreated as the upper bound for forward stepping;
     * tsId and taId remember the tapped row's surah and aya after listOnSelected returns.
     */
    private int basmallah, lvsize, tsId, taId;
    /**
     * Looked up in the activity, so it is the shared title pager and not a view of this fragment.
     */
    private ViewPager titleIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_070, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set before getSurahList runs, since the task is constructed from these values.
        surahno = "surah_070";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Tempat-tempat Naik";
        ayacount = "44 Ayat";

        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);

        // The call waits on the task and yields null when it fails; the adapter receives the
        // result without a check.
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_070);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Not refreshed when onResume or onConfigurationChanged swap the list.
        lvsize = adapter.getItemCount();

        // The row's bitmap is saved for sharing, and the adapter supplies the surah and aya
        // numbers for that position.
        adapter.setOnItemClickListener((view, position, bmp) -> {
            bitmap = bmp;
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
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume rereads the JSON and swaps the data into the existing adapter.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Arming this flag lets the next setListSelection or completion listener move the pager to
        // this tab once.
        SettingService.istabCurrentTime = true;

        // A neighbour tab's completion listener sets istabPlaying before paging here when it ran
        // off its end; this tab then plays from row 0 and clears the flag so the next resume does
        // not replay.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(70,0);
        } else if (ParamService.suraPara == 70) {
            // For a requested jump, ParamService.suraPara equal to 70 scrolls to ayaPara, and
            // resetting suraPara to 0 makes the jump one-shot.
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait reload identically; any other orientation value keeps the current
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
    public void listOnSelected(int tsurah, int taya, int position) {

        // The popup listeners and resultAfterDownload read these fields after this method returns.
        tsId = tsurah;
        taId = taya;


        final LayoutInflater layoutInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View pv = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupWindow = new PopupWindow(pv, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(pv, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(pv);

        TextView title = (TextView) pv.findViewById(R.id.texttitle);
        // The header shows the surah name and the tapped aya number through the title_surah
        // format.
        title.setText(String.format(getString(R.string.title_surah), "Al-Ma'arij", taId));
        LinearLayout ln_playmurottal = (LinearLayout) pv.findViewById(R.id.ln_playmurottal);

        ln_playmurottal.setOnClickListener(view -> {
            // Row 0 ignores the play action, and the popup stays open.
            if (position != 0) {
                // Any playing audio is stopped before anything starts; an active single or range
                // repeat is switched off and the repeat button restored.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        SettingLayout settingLayout = new SettingLayout(mActivity);
                        settingLayout.RepeatSurahButtonDefault();
                    }
                }

                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);

                // Local files for the surah allow immediate playback; otherwise a download is
                // offered.
                if (localAudioManager.checkStatusFiles(tsId)) {
                    // Aya 1 maps to track 0 in row 0; another aya selects its row and plays by aya
                    // number, e.g. aya 12 plays audioPlayer(70, 12).
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId,0);
                    } else {
                        setListSelection(position);
                        audioPlayer(tsId,taId);
                    }

                    SettingLayout settingLayout = new SettingLayout(mActivity);
                    settingLayout.ShowMenuMediaPlayer();

                } else {
                    // Missing audio hides the player menu, clears isplayingAudio, and opens
                    // DownloadSingleSurah with the surah and the row position.
                    SettingLayout settingLayout = new SettingLayout(mActivity);
                    settingLayout.HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, tsId, position);
                    downloadSingleSurah.showPopup();
                }

                // Reached only when the row is not 0, after either branch.
                popupWindow.dismiss();

            }
        });


        LinearLayout lnshareaya = (LinearLayout) pv.findViewById(R.id.ln_shareaya);

        // The bitmap from the last row click goes to SurahActivity.OnClickShare, so the host must
        // be a SurahActivity for the cast to succeed.
        lnshareaya.setOnClickListener(v -> {

            ((SurahActivity) mActivity).OnClickShare(bitmap);

            popupWindow.dismiss();
        });

        LinearLayout lntambahbookmark = (LinearLayout) pv.findViewById(R.id.ln_tambahbookmark);

        // Bookmark and last-read both use the surah and aya stored when the popup opened.
        lntambahbookmark.setOnClickListener(v -> {

            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            bookmarkWindow.showPopup();

            popupWindow.dismiss();
        });

        LinearLayout lnterakhir = (LinearLayout) pv.findViewById(R.id.ln_terakhirbaca);

        lnterakhir.setOnClickListener(view -> {

            ((SurahActivity) mActivity).lastReadAction(tsId, taId);

            popupWindow.dismiss();
        });

        LinearLayout lnclosepop = (LinearLayout) pv.findViewById(R.id.ln_closepopup);

        lnclosepop.setOnClickListener(v -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(final int position) {
        // An offset of 0 puts the row at the top of the visible list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int position, int ayacount) {
        // ayacount here is the parameter, which shadows the field; it is the aya index played for
        // surah position, then highlighted for multi-repeat and selection and scrolled to.
        audioPlayer(position,ayacount);
        adapter.setSelectionMultiRepeat(ayacount);
        adapter.setSelection(ayacount);
        linearLayoutManager.scrollToPositionWithOffset(ayacount, 0);
    }

    /**
     * Selects a row and scrolls it to the top, first paging the title pager to this tab if
     * istabCurrentTime is armed.
     */
    private void setListSelection(int position) {
        // page index of this surah in the title pager
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(44);
            // The flag is disarmed at once, so the pager moves only once per arming.
            SettingService.istabCurrentTime = false;
        }
        // The multi-repeat highlight applies only in that mode; the plain selection always
        // applies.
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position) {
        // Does nothing if mActivity was never set.
        if (mActivity != null) {
            // This makes the same choice as the play action, but a later aya is played by the
            // position argument rather than taId.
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
     * execute().get() waits for the background task on the calling thread; either exception prints
     * a trace and makes the method return null.
     */
    private List<Surah> getSurahList() {
        try {
            ReadJsonSurahAsyntask readJSONFeedTask = new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount);
            return readJSONFeedTask.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The parameters hide the fields of the same names. A failing playAudio is only printed, and
     * the completion listener is installed on PlayService.mediaPlayer afterwards anyway.
     */
    private void audioPlayer(int tsId, int taId){
        try {
            PlayService.playAudio(mActivity, tsId, taId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // on completion: repeat, loop the repeat range, or move to the next/previous aya or surah tab
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat replays the same aya after releasing the player; the recursive call
            // installs a listener on the new player.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsId, taId);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(44);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(taId);
                adapter.setSelection(taId);
            } else {
                // Range repeat jumps back to startrepeat once the aya equal to endrepeat finishes.
                if (PlayService.ismultiRepeatAudio && taId == PlayService.endrepeat) {
                    PlayService.releaseMediaPlayer();
                    audioPlayer(tsId, PlayService.startrepeat);
                    if (SettingService.istabCurrentTime) {
                        titleIndicator.setCurrentItem(44);
                        SettingService.istabCurrentTime = false;
                    }
                    setListSelection(PlayService.startrepeat);
                } else {
                    // With isplayingAudio off, the player is released and the selection cleared
                    // instead of stepping on.
                    if (PlayService.isplayingAudio) {
                        int position;
                        if (PlayService.isprevAudio) {
                            // Going back past aya index 0 shows page 45, the previous surah's tab,
                            // sets istabprevPlaying, and returns before any stepping.
                            if (taId == 0) {
                                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                                // The player menu is hidden if the previous surah's files are
                                // absent.
                                if (!localAudioManager.checkStatusFiles(tsId - 1)) {
                                    SettingLayout settingLayout = new SettingLayout(mActivity);
                                    settingLayout.HideMenuMediaPlay();
                                }
                                PlayService.istabprevPlaying = true;
                                titleIndicator.setCurrentItem(45);
                                return;
                            }
                            // This steps by one: taId 4 gives 3 backwards and 5 forwards.
                            position = taId - 1;
                        } else {
                            position = taId + 1;
                        }
                        // For example, with lvsize 45, index 44 steps to 45, which fails this test
                        // and hands playback to the next surah.
                        if (position < lvsize) {
                            PlayService.releaseMediaPlayer();
                            setListSelection(position);
                            audioPlayer(tsId, position);
                        } else {
                            LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                            // The player menu is hidden if the next surah's files are absent.
                            if (!localAudioManager.checkStatusFiles(tsId + 1)) {
                                SettingLayout settingLayout = new SettingLayout(mActivity);
                                settingLayout.HideMenuMediaPlay();
                            }
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                            // The tab shown next reads istabPlaying in onResume and starts at row
                            // 0.
                            PlayService.istabPlaying = true;
                            // Page 43 is the next surah's tab; pages count down as surah numbers
                            // rise, with 44 for this surah and 45 for the previous one.
                            titleIndicator.setCurrentItem(43);
                        }
                    } else {
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                    }
                }
            }
        });
    }
}
