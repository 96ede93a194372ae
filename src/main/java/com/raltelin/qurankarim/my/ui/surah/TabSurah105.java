/*
 * Shows one surah as a scrollable list of ayah rows and drives recitation playback for it from
 * inside a tabbed activity. The list comes from a JSON reading task that runs to completion before
 * the caller continues, first in onActivityCreated and again on every resume and orientation
 * change. Tapping a row opens a popup whose buttons play, share, bookmark or mark last read.
 * Playback goes through audioPlayer, whose completion listener chains row after row, repeats, or
 * hands over to a neighbouring tab through the title ViewPager. Coordination with other tabs rests
 * on static flags in PlayService, SettingService and ParamService, so the order in which they are
 * set and cleared matters.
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

public class TabSurah105 extends Fragment implements FragmentInterface {

    /**
     * Surah and ayah ids of the row last tapped, set in listOnSelected and read later by the popup
     * buttons and by resultAfterDownload, so they refer to the most recent tap.
     */
    private int tsId;
    private int taId;
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    /**
     * Row image handed over by the adapter's click callback; the share button passes it to the
     * host activity.
     */
    private Bitmap bitmap;
    private CustomLayoutManager linearLayoutManager;
    /**
     * Pager owned by the activity; changing its page index brings this tab forward or passes
     * playback to another tab.
     */
    private ViewPager titleIndicator;
    /**
     * Row count captured once after the first load; the completion listener treats any index at or
     * past it as the end of this surah.
     */
    private int lvsize;
    /**
     * Arguments for ReadJsonSurahAsyntask, fixed in onActivityCreated before the first
     * getSurahList call.
     */
    private String surahno;
    private int basmallah;
    private String surahplace;
    private String surahname;
    private String ayacount;

    public TabSurah105() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.tab_surah_105, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // These must be set before getSurahList runs, since the task is built from them.
        surahno = "surah_105";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Gajah";
        ayacount = "5 Ayat";

        // Views are looked up through the activity, so these ids are found only once this
        // fragment's view is attached to the activity's hierarchy.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_105);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // lvsize stays fixed from here on, even though onResume and onConfigurationChanged swap in
        // freshly read lists.
        lvsize = adapter.getItemCount();

        // The bitmap is kept for sharing, and the row's surah and ayah ids feed the popup.
        adapter.setOnItemClickListener((view, position, btmp) -> {
            bitmap = btmp;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity would fail this cast; the share and last-read buttons
        // further require a SurahActivity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the RecyclerView recycle its row views before the fragment's
        // view goes away.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume keeps the rows current, at the cost of a blocking read each
        // time the tab returns.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Arms a one-shot flag: the next selection in this tab moves the pager to this tab once
        // and clears it.
        SettingService.istabCurrentTime = true;

        // A neighbouring tab sets istabPlaying when its playback ran past its last row and moved
        // the pager here, so this tab picks up from its first row. Otherwise a pending jump in
        // ParamService aimed at surah 105 scrolls to the requested ayah and is cleared so it runs
        // only once.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(105,0);
        } else if (ParamService.suraPara == 105) {
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations reload the list; any other orientation value leaves it as it is.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsid, int taid, final int position) {
        tsId = tsid;
        taId = taid;

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.popup_surah,null);

        final PopupWindow popupWindow = new PopupWindow(
                customView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        // The popup fills the window with a transparent background and closes on a touch outside
        // it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(customView, Gravity.CENTER, 0,0);
        popupWindow.showAsDropDown(customView);

        TextView textview = customView.findViewById(R.id.texttitle);
        String text = getString(R.string.title_surah);
        // The title string is formatted with the surah's name and the tapped ayah number.
        String result = String.format(text,"Al-Fil",taId);
        textview.setText(result);

        LinearLayout playmurottal = customView.findViewById(R.id.ln_playmurottal);
        playmurottal.setOnClickListener(v -> {
            // A tap on row 0 does nothing here, and the popup stays open.
            if (position != 0) {
                // Any running audio is stopped first, and an active single or range repeat is
                // switched off with its button reset, so the new playback starts in plain mode.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();

                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // With the surah's audio files present, ayah 1 selects row 0 and plays index 0,
                // and any other ayah selects its row and passes taId as the audio index. Without
                // the files, the player menu is hidden, the playing flag is cleared and a download
                // popup opens for this surah and row.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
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
                    // Download Surah
                    new DownloadSingleSurah(mActivity, tsId, position).showPopup();
                }
            popupWindow.dismiss();
            }
        });

        LinearLayout shareaya = customView.findViewById(R.id.ln_shareaya);
        shareaya.setOnClickListener(v -> {
            // share through the hosting activity
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout tambahbookmark = customView.findViewById(R.id.ln_tambahbookmark);
        tambahbookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popupWindow.dismiss();
        });

        LinearLayout terakhirbaca = customView.findViewById(R.id.ln_terakhirbaca);
        terakhirbaca.setOnClickListener(v -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        LinearLayout closepopup = customView.findViewById(R.id.ln_closepopup);
        closepopup.setOnClickListener(v -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position) {
        // Puts the row at the top of the list with no offset.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int surahId, int position){
        // Starts audio at position, then marks the row both as part of a range repeat and as
        // selected before scrolling to it.
        audioPlayer(surahId,position);
        adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    private void setListSelection(int position) {
        // Only the first selection after a resume switches the pager to page 9, so later
        // selections don't pull the pager back to this tab.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(9);
            SettingService.istabCurrentTime = false;
        }

        if(PlayService.ismultiRepeatAudio){
            adapter.setSelectionMultiRepeat(position);
        }

        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position,0);
    }

    @Override
    public void resultAfterDownload(final int position) {
        // Runs once a download finishes; the mActivity check skips all work if the fragment was
        // never attached. In the else branch, position serves as both the row and the audio index.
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

    private List<Surah> getSurahList() {
        try {
            // execute().get() waits for the task, so the calling lifecycle callback on the main
            // thread is held until the JSON is read. On failure the error is printed and null is
            // returned, and callers hand that null to the adapter unchanged.
            return new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(int surahId, final int position) {
        try {
            // An exception from starting playback is only printed; the listener below is still
            // attached to whatever PlayService.mediaPlayer holds.
            PlayService.playAudio(mActivity,surahId, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each call installs a fresh listener that captures surahId and position, and each
        // continuing branch calls audioPlayer again, so the chain advances one row per completion.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {

            // Single repeat replays the same row. Range repeat jumps back to startrepeat only when
            // the row that finished equals endrepeat.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, position);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(9);
                    SettingService.istabCurrentTime = false;
                }

                adapter.setSelectionRepeat(position);
                adapter.setSelection(position);

            } else if (PlayService.ismultiRepeatAudio && position == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId, PlayService.startrepeat);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(9);
                    SettingService.istabCurrentTime = false;
                }

                setListSelection(PlayService.startrepeat);

            } else {
                if (PlayService.isplayingAudio) {
                    int i;
                    if (PlayService.isprevAudio){
                        // Going backward from row 0 leaves this surah. The player menu is hidden
                        // if the previous surah's files are missing, istabprevPlaying tells the
                        // receiving tab to continue, and the pager moves to page 10.
                        if (position == 0){
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(surahId - 1)){
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }

                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(10);
                            return;
                        } else {
                            i = position - 1;
                        }
                    } else {
                        i = position + 1;
                    }

                    // For example, with lvsize 6 and forward play, finishing row 2 plays row 3,
                    // while finishing row 5 gives i = 6, which is not below 6 and falls to the
                    // handover.
                    if (i < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(i);
                        audioPlayer(surahId, i);
                    } else {

                        // Past the last row, the menu is hidden if the next surah's files are
                        // missing, playback stops and the highlight clears. Setting istabPlaying
                        // before moving the pager to page 8 lets that tab's onResume start at its
                        // first row.
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(surahId + 1)){
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }

                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();

                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(8);
                    }

                } else {
                    // Playback was stopped elsewhere, so the player is released and the highlight
                    // cleared.
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                }
            }
        });
    }
}
