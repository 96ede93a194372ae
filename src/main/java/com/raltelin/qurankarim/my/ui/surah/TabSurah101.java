/*
 * Shows one surah's verses in a RecyclerView inside a pager page and drives verse-by-verse audio
 * playback for them. onAttach stores the activity, and onActivityCreated then loads the verse list
 * through a blocking JSON task and wires up the adapter. A row tap opens a popup whose actions
 * play, share, bookmark or mark last read. Playback state lives in static flags on PlayService,
 * SettingService and ParamService, which this fragment shares with the activity and with other
 * surah tabs. audioPlayer installs a completion listener that advances, repeats or hands playback
 * to another pager page, and onResume picks up a handed-off playback or performs a pending scroll.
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

public class TabSurah101 extends Fragment implements FragmentInterface{

    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private Activity mActivity;
    private List<Surah> mSurahList;
    private CustomLayoutManager linearLayoutManager;
    private ViewPager titleIndicator;
    /**
     * Sura and aya ids of the row last tapped, as read back from the adapter. The popup listeners
     * read these fields when clicked, not when created, so a later tap overwrites what they use.
     */
    private int tsId, taId;
    /**
     * Image passed along with the last row click; the share action sends this stored image.
     */
    private Bitmap bitmap;
    /**
     * Adapter row count taken once after the first load. The completion listener compares the next
     * aya index against it, and later swap calls do not refresh it.
     */
    private int lvsize;

    /**
     * Arguments for ReadJsonSurahAsyntask; getSurahList depends on them being assigned before it
     * runs.
     */
    private String surahno, surahplace, surahname, ayacount;
    private int basmallah;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_101,container,false);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These must be assigned before getSurahList below, because they are passed straight into
        // the JSON task.
        surahno = "surah_101";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Hari Yang Hingar Bingar";
        ayacount = "11 Ayat";

        // mActivity is already set here because onAttach runs before this callback.
        titleIndicator = mActivity.findViewById(R.id.titles);

        // The load blocks the main thread until the task finishes; if it fails, the adapter
        // receives null.
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_101);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();
        // The click callback supplies the row position and an image. The row's sura and aya ids
        // are read back from the adapter before the popup opens.
        adapter.setOnItemClickListener((view, position, files) -> {
            bitmap = files;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });

    }

    @Override
    public void onAttach( Context context) {
        super.onAttach(context);
        mActivity = (Activity)context;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before the view is torn down drops the RecyclerView's link to it.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded and swapped on every resume, so the rows are rebuilt each time the
        // tab returns.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Arms a one-time pager jump to page 13; the next setListSelection or repeat step that
        // sees the flag performs the jump and clears it.
        SettingService.istabCurrentTime = true;
        // istabPlaying is raised by a completion listener that ran past the last verse of a surah.
        // The tab that resumes next clears it and plays from row 0.
        if(PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(101,0);
        } else {
            // A suraPara of 101 marks a pending jump to ayaPara. It is reset after one scroll so
            // later resumes do not jump again.
            if(ParamService.suraPara == 101) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait both reload the list; any other orientation value leaves it
        // unchanged.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsId, int taId, int position) {
        this.tsId = tsId;
        this.taId = taId;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.popup_surah,null);
        PopupWindow popupWindow = new PopupWindow(
                v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(v, Gravity.CENTER,0,0);
        popupWindow.showAsDropDown(v);
        TextView textView = v.findViewById(R.id.texttitle);
        // The popup title combines the fixed surah name with the tapped aya id.
        textView.setText(String.format(getString(R.string.title_surah),"Al-Qari\'ah", this.taId));

        LinearLayout playmurottal = v.findViewById(R.id.ln_playmurottal);
        playmurottal.setOnClickListener(v12 -> {
            // A tap on row 0 does nothing for this action, and the popup stays open.
            if(position != 0) {
                // Any running audio is stopped first, and single or range repeat is cancelled with
                // its button reset, so the new verse starts fresh.
                if(PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if(PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // When audio files exist, aya 1 plays audio index 0 and highlights row 0. Any
                // other aya plays by its aya id and highlights the tapped row; for example, aya 4
                // plays (101, 4).
                if(new LocalAudioManager(mActivity).checkStatusFiles(this.tsId)) {
                    if(this.taId == 1) {
                        setListSelection(0);
                        audioPlayer(this.tsId,0);
                    } else {
                        setListSelection(position);
                        audioPlayer(this.tsId,this.taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    // Without files, the player menu is hidden, playback is marked stopped and a
                    // download popup for this surah opens.
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity,this.tsId,position).showPopup();
                }
                popupWindow.dismiss();
            }
        });
        LinearLayout shareaya = v.findViewById(R.id.ln_shareaya);
        shareaya.setOnClickListener(v1 -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });
        LinearLayout tambahbookmark = v.findViewById(R.id.ln_tambahbookmark);
        tambahbookmark.setOnClickListener(v13 -> {
            // The bookmark popup receives the ids of the tapped verse.
            new BookmarkWindow(mActivity,this.tsId, this.taId).showPopup();
            popupWindow.dismiss();
        });
        LinearLayout terakhirbaca = v.findViewById(R.id.ln_terakhirbaca);
        terakhirbaca.setOnClickListener(v14 -> {
            ((SurahActivity)mActivity).lastReadAction(this.tsId, this.taId);
            popupWindow.dismiss();
        });
        LinearLayout closepopup = v.findViewById(R.id.ln_closepopup);
        closepopup.setOnClickListener(v15 -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int position) {
        linearLayoutManager.scrollToPositionWithOffset(position,0);
    }

    @Override
    public void setRepeatSelection(int tsId, int taId) {
        // Starts the verse and marks its row as the range-repeat selection, then scrolls it to the
        // top.
        audioPlayer(tsId,taId);
        adapter.setSelectionMultiRepeat(taId);
        adapter.setSelection(taId);
        linearLayoutManager.scrollToPositionWithOffset(taId,0);
    }

    //Playing List Function
    private void setListSelection(int position) {
        // The pager jump to page 13 happens at most once per arming in onResume.
        if(SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(13);
            SettingService.istabCurrentTime = false;
        }
        // In range-repeat mode the row also gets the repeat marker.
        if(PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(position);
        }
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position,0);
    }

    @Override
    public void resultAfterDownload(int position) {
        // Does nothing while mActivity is still null, that is, before onAttach has run.
        if(mActivity != null) {
            // This uses the same mapping as the play action, except that the audio index is the
            // row position passed in rather than taId.
            if(this.taId == 1) {
                setListSelection(0);
                audioPlayer(this.tsId,0);
            } else {
                setListSelection(position);
                audioPlayer(this.tsId,position);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        try {
            // execute().get() waits for the task's result on the calling thread.
            return new ReadJsonSurahAsyntask(mActivity,surahno,basmallah, surahplace,surahname, ayacount).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached only after one of the exceptions above, so callers may get null.
        return null;
    }

    //Playing Function
    private void audioPlayer(int surahId, int ayaId) {
        try {
            // A failure is only printed; the listener below is still attached to whatever
            // mediaPlayer PlayService holds.
            PlayService.playAudio(mActivity,surahId,ayaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each call installs a fresh listener that captures surahId and ayaId, so playback
        // proceeds through one audioPlayer call per verse.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat replays the same verse and re-marks its row.
            if(PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surahId,ayaId);
                if(SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(13);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaId);
                adapter.setSelection(ayaId);
            } else {
                // In range repeat, finishing the end verse restarts at the start verse. For
                // example, with a range of 3 to 6, finishing 6 plays 3, while finishing 4 takes
                // the normal step below.
                if(PlayService.ismultiRepeatAudio && (ayaId == PlayService.endrepeat)) {
                    PlayService.releaseMediaPlayer();
                    audioPlayer(surahId,PlayService.startrepeat);
                    if(SettingService.istabCurrentTime) {
                        titleIndicator.setCurrentItem(13);
                        SettingService.istabCurrentTime = false;
                    }
                    setListSelection(PlayService.startrepeat);
                } else {
                    if(PlayService.isplayingAudio) {
                        int nextAya;
                        if(PlayService.isprevAudio) {
                            // Stepping backward from row 0 leaves this surah: the player menu is
                            // hidden if the previous surah's files are missing, a flag is set and
                            // the pager moves to page 14.
                            if(ayaId == 0) {
                                if(!new LocalAudioManager(mActivity).checkStatusFiles(surahId - 1)) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.istabprevPlaying = true;
                                titleIndicator.setCurrentItem(14);
                                return;
                            } else {
                                nextAya = ayaId - 1;
                            }
                        } else {
                            nextAya = ayaId + 1;
                        }
                        // For example, with 12 rows, a next index of 11 still plays here, while 12
                        // ends the surah.
                        if(nextAya < lvsize) {
                            PlayService.releaseMediaPlayer();
                            setListSelection(nextAya);
                            audioPlayer(surahId,nextAya);
                        } else {
                            // Past the last row, the player menu is hidden if the next surah's
                            // files are missing. The selection is cleared, and istabPlaying lets
                            // the tab resumed on page 12 continue playback.
                            if(!new LocalAudioManager(mActivity).checkStatusFiles(surahId + 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                            PlayService.istabPlaying = true;
                            titleIndicator.setCurrentItem(12);
                        }
                    } else {
                        // If playback was switched off meanwhile, the player is released and the
                        // highlight is cleared.
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                    }
                }
            }
        });
    }
}
