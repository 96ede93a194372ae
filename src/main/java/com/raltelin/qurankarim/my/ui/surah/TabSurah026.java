/*
 * Shows one surah as a scrollable list of ayat inside the host activity's ViewPager and plays its
 * recitation one aya at a time. onActivityCreated loads the list through ReadJsonSurahAsyntask and
 * binds the adapter; tapping a row opens a popup whose play, share, bookmark and last-read actions
 * read the tapped sura and aya from tsId and taId. audioPlayer starts playback through the static
 * PlayService and attaches a completion listener that steps to the next or previous row, loops a
 * repeat range, or hands playback to another pager item. State is shared with other tabs only
 * through static flags in PlayService, SettingService and ParamService, which onResume checks to
 * resume playback or run a pending scroll.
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

public class TabSurah026 extends Fragment implements FragmentInterface{
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private RecyclerView mRecyclerView;
    private Activity mActivity;
    /**
     * lvsize is the adapter's item count after the first load. It is the exclusive upper bound
     * when playback steps forward and is not refreshed when onResume swaps in a new list.
     */
    private int basmallah,lvsize;
    private String surahno,surahplace,surahname,ayacount;
    private List<Surah> mSurahList;
    private ViewPager titleIndicator;
    /**
     * tsId and taId are written by listOnSelected and read later by the popup's click handlers and
     * by resultAfterDownload.
     */
    private int tsId,taId;
    /**
     * Image from the last row click. The popup's share action passes it to SurahActivity.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_026,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These are the inputs of ReadJsonSurahAsyntask, so they must be assigned before the first
        // getSurahList call.
        surahno = "surah_026";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Para Penyair";
        ayacount = "227 Ayat";

        // The pager is part of the activity's layout, so it is found through mActivity, which
        // onAttach has set before this method runs.
        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);

        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_026);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();

        // The bitmap is saved before the popup opens, so the share action later sends this row's
        // image.
        adapter.setOnItemClickListener((view, position, bitmap) -> {
            TabSurah026.this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);

        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // The RecyclerView is released from its adapter before the fragment's view goes away.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads and swaps the list, then sets istabCurrentTime so that the next
        // setListSelection moves the pager once.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        SettingService.istabCurrentTime = true;
        // A neighbouring tab sets istabPlaying when its forward playback ran past its last row.
        // This tab clears the flag and continues from row 0. istabprevPlaying is not checked here.
        if(PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(26, 0);
        }else{
            // A suraPara of 26 marks a pending jump to ayaPara. It is cleared so the scroll runs
            // only once.
            if(ParamService.suraPara == 26){
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The list is reloaded for portrait and landscape alike. Other orientation values reload
        // nothing.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);

        }
    }

    @Override
    public void listOnSelected(int suraId1, int ayaId1, int index) {
        tsId = suraId1;
        taId = ayaId1;

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.popup_surah, null);

        final PopupWindow popup = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(customView, Gravity.CENTER, 0, 0);
        popup.showAsDropDown(customView);

        TextView texttitle = (TextView) customView.findViewById(R.id.texttitle);
        // The title combines R.string.title_surah with the fixed surah name and the tapped aya
        // number.
        texttitle.setText(String.format(getString(R.string.title_surah), "Asy-Syua'ra", taId));

        LinearLayout lnPlayMurrotal = (LinearLayout) customView.findViewById(R.id.ln_playmurottal);
        lnPlayMurrotal.setOnClickListener(v -> {
            // Row 0 ignores Play and leaves the popup open. Otherwise current playback is
            // released, and an active single or range repeat is switched off with its button
            // reset, so playback restarts in normal mode.
            if (index != 0) {
                if(PlayService.isplayingAudio){
                    PlayService.releaseMediaPlayer();
                    if(PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // With local audio, aya 1 is played from row 0; any other aya selects row index
                // and plays aya taId. Without it, the player menu is hidden, isplayingAudio is
                // cleared and a download popup opens, after which resultAfterDownload starts
                // playback.
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(index);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, index).showPopup();
                }
                popup.dismiss();
            }
        });

        LinearLayout lnShareAya = (LinearLayout) customView.findViewById(R.id.ln_shareaya);
        lnShareAya.setOnClickListener(v -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popup.dismiss();
        });

        LinearLayout lntambahBookmark = (LinearLayout) customView.findViewById(R.id.ln_tambahbookmark);
        lntambahBookmark.setOnClickListener(v -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popup.dismiss();
        });

        LinearLayout lnterakhirBaca = (LinearLayout) customView.findViewById(R.id.ln_terakhirbaca);
        lnterakhirBaca.setOnClickListener(v -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popup.dismiss();
        });

        LinearLayout lnclose = (LinearLayout) customView.findViewById(R.id.ln_closepopup);
        lnclose.setOnClickListener(v -> {
            popup.dismiss();
        });
    }

    @Override
    public void setScrolltoPosition(int position) {
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void setRepeatSelection(int surahId, int position) {
        audioPlayer(surahId, position);
        adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * The pager moves to item 88 only on the first call after a resume, since istabCurrentTime is
     * cleared here. The range highlight is added only while range repeat is active.
     */
    private void setListSelection(int position){
        if(SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(88);
            SettingService.istabCurrentTime = false;
        }
        if(PlayService.ismultiRepeatAudio){
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int ayaId1) {
        // Nothing plays if the fragment was never attached. Because taId is from the last tap, an
        // aya-1 tap starts at row 0 regardless of ayaId1.
        if(mActivity != null){
            if(taId==1){
                setListSelection(0);
                audioPlayer(tsId, 0);
            }else{
                setListSelection(ayaId1);
                audioPlayer(tsId, ayaId1);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList(){
        try {
            // execute().get() waits on the calling thread for the task's result. An
            // ExecutionException or InterruptedException is printed and the method returns null.
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(int suraId1, int ayaId1) {
        try {
            // Start-up failures are only printed. The completion listener is attached to
            // PlayService.mediaPlayer either way.
            PlayService.playAudio(mActivity, suraId1, ayaId1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each branch that continues playback calls audioPlayer again, which attaches a new
        // listener to the new player, so playback advances one aya per completion.
        PlayService.mediaPlayer.setOnCompletionListener((MediaPlayer mediaPlayer) -> {
            // Single repeat replays the same aya and marks it again with the repeat highlight.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(suraId1, ayaId1);
                if(SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(88);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaId1);
                adapter.setSelection(ayaId1);
            }else if(PlayService.ismultiRepeatAudio) {
                // When range repeat finishes its end aya it restarts at startrepeat. Any other aya
                // in the range advances as in normal play.
                if(ayaId1 == PlayService.endrepeat)
                {
                    PlayService.releaseMediaPlayer();
                    audioPlayer(suraId1, PlayService.startrepeat);
                    if(SettingService.istabCurrentTime){
                        titleIndicator.setCurrentItem(88);
                        SettingService.istabCurrentTime = false;
                    }
                    setListSelection(PlayService.startrepeat);
                }else{
                    if(PlayService.isplayingAudio){
                        int position;
                        // The inner else belongs to the ayaId1 == 0 check and the outer else to
                        // isprevAudio: backward play uses ayaId1 - 1, forward play uses ayaId1 +
                        // 1. Backing past row 0 sets istabprevPlaying and moves the pager to item
                        // 89, hiding the menu first if the previous sura's audio is missing.
                        if (PlayService.isprevAudio)
                            if(ayaId1 == 0) {
                                if (!new LocalAudioManager(mActivity).checkStatusFiles(suraId1 - 1)) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.istabprevPlaying = true;
                                titleIndicator.setCurrentItem(89);
                                return;
                            }else
                                position = ayaId1 - 1;
                        else
                            position = (ayaId1 + 1);

                        // For example, with lvsize 228, finishing position 226 plays 227.
                        // Finishing 227 gives 228, which fails the check, so the player is
                        // released, the selection cleared, istabPlaying set and the pager moved to
                        // item 87.
                        if (position < lvsize) {
                            PlayService.releaseMediaPlayer();
                            setListSelection(position);
                            audioPlayer(suraId1, position);
                        } else {
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(suraId1 + 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                            PlayService.istabPlaying = true;
                            titleIndicator.setCurrentItem(87);
                        }
                    }else{
                        // Once playback has been stopped, completion only releases the player and
                        // clears the highlighted row.
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                    }
                }
            }else if(PlayService.isplayingAudio){
                int position;
                if (PlayService.isprevAudio)
                    if(ayaId1 == 0) {
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(suraId1- 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.istabprevPlaying = true;
                        titleIndicator.setCurrentItem(89);
                        return;
                    }else
                        position = ayaId1 - 1;
                else
                    position = (ayaId1 + 1);

                if (position < lvsize) {
                    PlayService.releaseMediaPlayer();
                    setListSelection(position);
                    audioPlayer(suraId1, position);
                } else {
                    if (!new LocalAudioManager(mActivity).checkStatusFiles(suraId1 + 1)) {
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    PlayService.istabPlaying = true;
                    titleIndicator.setCurrentItem(87);
                }
            }else{
                // Completion after a stop releases the player and leaves no row selected.
                PlayService.releaseMediaPlayer();
                adapter.setClearSelected();
            }
        });
    }
}
