/*
 * Shows one surah's ayat in a RecyclerView on a ViewPager page and plays their audio one aya after
 * another. The list is loaded by blocking on a JSON-reading task in onActivityCreated, onResume
 * and on orientation changes, and each new list is pushed into the adapter with swap. Tapping an
 * item opens a full-screen popup whose actions play, share, bookmark or mark the aya as last read.
 * Playback runs through audioPlayer, whose completion listener picks the next index from static
 * flags in PlayService. At the end of the list it sets a flag and switches the ViewPager page, so
 * the neighbouring tab's onResume can continue playback.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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

public class TabSurah055 extends Fragment implements FragmentInterface {
    
    /**
     * Set in onAttach and used for view lookups, services and every helper object this fragment
     * creates.
     */
    private Activity mActivity; 
    private ViewPager titleIndicator;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private List<Surah> mSurahList;
    /**
     * Item count taken once after the adapter is built. audioPlayer treats any index at or past it
     * as the end of the surah, and later swap calls do not refresh it.
     */
    private int lvsize;
    /**
     * The fixed arguments passed to ReadJsonSurahAsyntask. They are assigned in onActivityCreated
     * before the first getSurahList call.
     */
    private String surahno;
    private int basmallah;
    private String surahplace;
    private String surahname;
    private String ayacount;

    /**
     * Surah and aya numbers of the last tapped item. The popup actions and resultAfterDownload
     * read them after listOnSelected returns.
     */
    private int tsId;
    private int taId;
    /**
     * Share image passed in by the adapter's click callback and read later by the popup's share
     * action.
     */
    private Bitmap bitmap;


    public TabSurah055() {
        // required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_surah_055, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The loader fields below must be set before getSurahList runs, because the task is built
        // from them. Views are looked up on the activity rather than on the inflated fragment
        // view.
        super.onActivityCreated(savedInstanceState);
        surahno = "surah_055";
        basmallah = 1;
        surahplace = "Madinah";
        surahname = "Yang Maha Pemurah";
        ayacount = "78 Ayat";

        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_055);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();
        // The callback hands over the tapped position and a bitmap. The bitmap is kept for
        // sharing, and the item's surah and aya numbers are passed on to the popup.
        adapter.setOnItemClickListener((view, position, shareBitmap) -> {
            bitmap = shareBitmap;
            listOnSelected(adapter.getSura(position),adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter makes the RecyclerView let go of it before the view is torn down.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // reset value
        mSurahList = getSurahList();
        adapter.swap(mSurahList);
        // Setting this flag lets the first setListSelection after a resume bring this tab's page
        // to the front.
        SettingService.istabCurrentTime = true;
        // A neighbouring tab sets istabPlaying when its forward playback runs past its last aya,
        // and this surah then starts at index 0. The flag is cleared first so that a later resume
        // does not restart playback.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(55, 0);
        } else {
            // A suraPara of 55 is a pending jump request. It is cleared after scrolling so the
            // jump happens only once.
            if (ParamService.suraPara == 55) {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload and swap the list. Any other orientation value leaves the
        // current list in place.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }

    }

    @Override
    public void listOnSelected(int numbsurah, int numbaya, int positionSurah) {
        tsId = numbsurah;
        taId = numbaya;
        LayoutInflater inflater = (LayoutInflater)
                mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.popup_surah, null);
        // The popup fills the screen and has a transparent background drawable, so touches outside
        // its content can dismiss it.
        final PopupWindow popupWindow = new PopupWindow(container,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Define dismiss click behaviour
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Dismiss when touched outside
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(container, Gravity.CENTER,0,0);
        // Show anchored to the popup view
        popupWindow.showAsDropDown(container);

        // Displaying Text
        TextView tv = container.findViewById(R.id.texttitle);
        // Joins the fixed surah name with the tapped aya number through the title_surah format
        // string.
        tv.setText(String.format(getString(R.string.title_surah),"Ar-Rahman",taId));

        LinearLayout ln_playmurottal = container.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(v -> {
            // Position 0 is excluded from playback. Pressing play there does nothing and leaves
            // the popup open.
            if (positionSurah !=0) {
                // Any running audio is released first. Repeat modes are switched off and the
                // repeat button reset, so the new selection plays in normal sequence.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                // When the surah's audio files are present, aya number 1 plays from index 0. Any
                // other aya selects its list position and plays by its aya number. For example,
                // aya 5 at position 5 selects 5 and plays (55, 5).
                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId,0);
                    } else {
                        setListSelection(positionSurah);
                        audioPlayer(tsId,taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    // Without local files, the media menu is hidden, playback is marked stopped,
                    // and a download popup opens for this surah and position.
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    // lakukan pengunduhan audio
                    DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, tsId,positionSurah);
                    downloadSingleSurah.showPopup();
                }
                popupWindow.dismiss();
            }
        });

        LinearLayout ln_shareaya = container.findViewById(R.id.ln_shareaya);
        ln_shareaya.setOnClickListener(v -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout ln_tambahbookmark = container.findViewById(R.id.ln_tambahbookmark);
        ln_tambahbookmark.setOnClickListener(v -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, tsId, taId);
            bookmarkWindow.showPopup();
            popupWindow.dismiss();
        });

        LinearLayout ln_terakhirbaca = container.findViewById(R.id.ln_terakhirbaca);
        ln_terakhirbaca.setOnClickListener(v -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popupWindow.dismiss();
        });

        LinearLayout ln_closePopup = container.findViewById(R.id.ln_closepopup);
        ln_closePopup.setOnClickListener(v -> popupWindow.dismiss());
    }

    @Override
    public void setScrolltoPosition(int lastpos) {
        // Puts the given index at the top of the list with no offset. onResume uses it for pending
        // jump requests from ParamService.
        linearLayoutManager.scrollToPositionWithOffset(lastpos, 0);
    }

    @Override
    public void setRepeatSelection(int tsIdx, int taIdx) {
        // Starts audio at taIdx, marks that index for multi-repeat and as current, and scrolls to
        // it. Unlike setListSelection, it never changes the ViewPager page.
        audioPlayer(tsIdx, taIdx);
        adapter.setSelectionMultiRepeat(taIdx);
        adapter.setSelection(taIdx);
        linearLayoutManager.scrollToPositionWithOffset(taIdx, 0);
    }

    private void setListSelection(int positionAya) {
        // Only the first call after onResume, while istabCurrentTime is true, switches the
        // ViewPager to page 59, this tab's own page. The flag is then cleared so later calls leave
        // the page alone.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(59);
            SettingService.istabCurrentTime = false;
        }
        if (PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(positionAya);
        }
        adapter.setSelection(positionAya);
        linearLayoutManager.scrollToPositionWithOffset(positionAya, 0);
    }

    @Override
    public void resultAfterDownload(int positionSurah) {
        // Resumes the play action after a download, using the tsId and taId stored by
        // listOnSelected. It does nothing while mActivity is null. Aya 1 again starts at index 0;
        // otherwise the given position is both selected and played.
        if (mActivity != null) {
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId,0);
            } else {
                setListSelection(positionSurah);
                audioPlayer(tsId, positionSurah);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        try {
            ReadJsonSurahAsyntask jsonSurahTask = new ReadJsonSurahAsyntask(mActivity,surahno, basmallah, surahplace, surahname, ayacount);
            // get() makes the calling thread wait until the task finishes. On ExecutionException
            // or InterruptedException the stack trace is printed and null is returned.
            return jsonSurahTask.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(int tsIndex, int taIndex) {
		try {
            // A failure while starting playback is only printed. The completion listener below is
            // still attached to PlayService.mediaPlayer.
            PlayService.playAudio(mActivity, tsIndex, taIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}

        // event after audio finish playing
        //noinspection ConstantConditions
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {
            // Single repeat replays the same index. The recursive call attaches a fresh listener
            // to the new player.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsIndex, taIndex);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(59);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(taIndex);
                adapter.setSelection(taIndex);
            } else if (PlayService.ismultiRepeatAudio && taIndex == PlayService.endrepeat) {
                PlayService.releaseMediaPlayer();
                audioPlayer(tsIndex, PlayService.startrepeat);
                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(59);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            } else {
                // If playback was stopped in the meantime, the player is released and the
                // highlight cleared instead of advancing.
                if (!PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                } else {
                    int nextIndex;
                    if (PlayService.isprevAudio) {
                        // Backward playback past index 0 hands off to page 60. The media menu is
                        // hidden when surah tsIndex - 1 has no local files, and istabprevPlaying
                        // is set before the page switch.
                        if (taIndex == 0) {
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(tsIndex - 1)) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                            PlayService.istabprevPlaying = true;
                            titleIndicator.setCurrentItem(60);
                            return;
                        }
                        nextIndex = taIndex - 1;
                    } else {
                        nextIndex = taIndex + 1;
                    }
                    // With lvsize 10, finishing index 9 gives 10, which is not below 10. The surah
                    // then ends: istabPlaying is set and the pager moves to page 58, after the
                    // media menu is hidden if surah tsIndex + 1 lacks local files.
                    if (nextIndex < lvsize) {
                        PlayService.releaseMediaPlayer();
                        setListSelection(nextIndex);
                        audioPlayer(tsIndex, nextIndex);
                    } else {
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(tsIndex + 1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                        PlayService.istabPlaying = true;
                        titleIndicator.setCurrentItem(58);
                    }
                }
            }
        });
    }
}
