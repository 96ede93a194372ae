/*
 * Displays the ayas of one surah in a RecyclerView hosted in a pager tab, and drives aya-by-aya
 * audio for them. The host activity is stored in onAttach. onActivityCreated then reads the aya
 * list synchronously via ReadJsonSurahAsyntask, binds it, and sends row clicks to a popup offering
 * play, share, bookmark, last read and close. audioPlayer starts each aya and installs a
 * completion listener that chains to the neighbouring aya, loops a repeat range, or turns the
 * pager when either end of the list is reached. Coordination with the other tabs runs through
 * static flags on PlayService, SettingService and ParamService.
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
 * FragmentInterface and can be called on this tab from outside.
 */
public class TabSurah076 extends Fragment implements
        FragmentInterface {

    /**
     * Sura and aya ids captured when a row opens the popup. The popup listeners and
     * resultAfterDownload use them later.
     */
    private int tsId, taId;
    private CustomLayoutManager linearLayoutManager;
    /**
     * Item count taken once after the adapter is first set. It bounds forward stepping in
     * audioPlayer, and swaps in onResume or onConfigurationChanged do not refresh it.
     */
    private int lvsize;
    private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    private Activity mActivity;
    /**
     * Image delivered with the latest row click. The share action passes it to the activity.
     */
    private Bitmap bitmap;

    /**
     * Inputs to the JSON read task. They are set in onActivityCreated ahead of the first
     * getSurahList call.
     */
    private String surahno, surahplace, surahname, ayacount;
    private int basmallah;
    /**
     * Activity-level pager that this tab moves by index to switch surahs.
     */
    private ViewPager titleIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_076, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        surahno = "surah_076";
        basmallah = 1;
        surahplace = "Madinah";
        surahname = "Manusia";
        ayacount = "31 Ayat";

        // Both views are looked up through the activity, not through this fragment's inflated
        // view.
        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_076);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();

        // Row clicks pass the adapter's sura and aya ids together with the raw row index, since
        // the play logic treats aya id 1 and row index separately.
        adapter.setOnItemClickListener((v, position, image) -> {
            bitmap = image;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity. The share and last-read actions also require it to be a
        // SurahActivity.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Unhooking the adapter removes the list's observer from it, because the adapter field
        // survives this view.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume rereads the list and swaps it into the current adapter.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // below for jump if resume at last curent play surah
        SettingService.istabCurrentTime = true;

        // Set by a completion listener that ran past a tab's last row and turned the pager. Here
        // it is cleared, and surah 76 starts from index 0 after that row is selected and scrolled
        // to.
        if (PlayService.istabPlaying) {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(76, 0);

        } else if (ParamService.suraPara == 76) {
            // A suraPara of 76 is a pending jump request. It is cleared after use so it fires
            // once.
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape and portrait both reload and swap the list; other orientation values change
        // nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void listOnSelected(int surahId, int ayaId, int position) {

        tsId = surahId;
        taId = ayaId;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_surah, null);

        // Popup filling the screen, with a transparent drawable as its background.
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        popup.showAsDropDown(layout);

        LinearLayout mPlay = (LinearLayout) layout.findViewById(R.id.ln_playmurottal);
        LinearLayout mShare = (LinearLayout) layout.findViewById(R.id.ln_shareaya);
        LinearLayout mBookmark = (LinearLayout) layout.findViewById(R.id.ln_tambahbookmark);
        LinearLayout mLastread = (LinearLayout) layout.findViewById(R.id.ln_terakhirbaca);
        LinearLayout mClose = (LinearLayout) layout.findViewById(R.id.ln_closepopup);
        TextView title = (TextView) layout.findViewById(R.id.texttitle);

        String surah76 = "Al-Insan";

        // Title made from this surah's fixed name and the aya id taId through the title_surah
        // format string.
        title.setText(String.format(getString(R.string.title_surah), surah76, taId));

        mPlay.setOnClickListener(view -> {

            // Play is ignored for row 0, and the popup is not dismissed.
            if (!(position == 0)) {
                // Releases any running player and turns off single and range repeat, resetting
                // their button, so playback restarts without looping.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();

                    // stop repeat selected
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;

                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager lAudioM = new LocalAudioManager(mActivity);
                // When the audio check fails, the media menu is hidden, playing is marked false,
                // and a download popup is shown for this sura and row instead of playing.
                boolean audioStatus = lAudioM.checkStatusFiles(tsId);

                if (audioStatus) {
                    // Aya id 1 selects and plays index 0; any other aya selects its row and plays
                    // taId.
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
                // Reached only after playing or opening the download popup.
                popup.dismiss();
            }
        });

        mClose.setOnClickListener(view -> popup.dismiss());

        mShare.setOnClickListener(view -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            popup.dismiss();
        });

        mBookmark.setOnClickListener(view -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popup.dismiss();
        });

        mLastread.setOnClickListener(view -> {
            ((SurahActivity) mActivity).lastReadAction(tsId, taId);
            popup.dismiss();
        });
    }

    @Override
    public void setScrolltoPosition(int n) {
        // Scrolls row n to the top with no offset. onResume uses it for a pending ParamService
        // jump.
        linearLayoutManager.scrollToPositionWithOffset(n, 0);
    }

    // start repeat playback from the given aya
    @Override
    public void setRepeatSelection(int tId, int taId) {
        // Here taId is the parameter, not the field, so the field keeps its value. The
        // range-repeat highlight is applied unconditionally.
        audioPlayer(tId, taId);
        adapter.setSelectionMultiRepeat(taId);
        adapter.setSelection(taId);
        linearLayoutManager.scrollToPositionWithOffset(taId, 0);
    }

    // set list selection background
    private void setListSelection(int position) {

        // onResume raises istabCurrentTime, so only the first selection after a resume moves the
        // pager to index 38 before the flag is cleared.
        if (SettingService.istabCurrentTime) {
            titleIndicator.setCurrentItem(38);
            SettingService.istabCurrentTime = false;
        }
        // Range-repeat highlighting applies only while a range repeat is active, while the plain
        // highlight and scroll always apply.
        if (PlayService.ismultiRepeatAudio)
            adapter.setSelectionMultiRepeat(position);
        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int position) {

        // Skips all work until onAttach has stored the activity.
        if (mActivity != null) {
            // Mirrors the play button except that non-first ayas play index position, not taId.
            // For example, position 12 selects and plays index 12, and taId 1 uses index 0.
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

        List<Surah> surahList = null;
        ReadJsonSurahAsyntask readJsonTask = new ReadJsonSurahAsyntask(
                mActivity,
                surahno,
                basmallah,
                surahplace,
                surahname,
                ayacount);

        try {
            // get() waits for the task's result. Either caught exception leaves surahList null,
            // which is then returned.
            surahList = readJsonTask.execute().get();

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return surahList;
    }

    /**
     * Plays the aya through PlayService and attaches a completion listener to
     * PlayService.mediaPlayer. The listener may call audioPlayer again, which attaches the next
     * listener and so continues the chain. Errors from playAudio are printed and not rethrown.
     */
    private void audioPlayer(int surahId, int ayaId) {
        try {
            PlayService.playAudio(mActivity, surahId, ayaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer
                .setOnCompletionListener(mediaPlayer -> {
                    // Single repeat: the finished aya is played again and its row keeps the repeat
                    // mark.
                    if (PlayService.isrepeatAudio) {
                        PlayService.releaseMediaPlayer();
                        audioPlayer(surahId, ayaId);
                        if (SettingService.istabCurrentTime) {
                            titleIndicator.setCurrentItem(38);
                            SettingService.istabCurrentTime = false;
                        }
                        adapter.setSelectionRepeat(ayaId);
                        adapter.setSelection(ayaId);

                    } else if (PlayService.ismultiRepeatAudio) {
                        // At the range end the run restarts at startrepeat. For example, a range
                        // of 2 to 4 plays 2, 3, 4 and then 2 again.
                        if (ayaId == PlayService.endrepeat) {
                            PlayService.releaseMediaPlayer();
                            audioPlayer(surahId, PlayService.startrepeat);
                            if (SettingService.istabCurrentTime) {
                                titleIndicator.setCurrentItem(38);
                                SettingService.istabCurrentTime = false;
                            }
                            setListSelection(PlayService.startrepeat);
                        } else {
                            // continue playing if interval less than range
                            if (!PlayService.isplayingAudio) {
                                // The chain ends when isplayingAudio is false: the player is
                                // released and the selection cleared.
                                PlayService.releaseMediaPlayer();
                                adapter.setClearSelected();
                            } else {
                                int start;
                                // The next index is ayaId + 1, or ayaId - 1 when isprevAudio is
                                // set.
                                if (PlayService.isprevAudio) {
                                    // Going back from index 0 sets istabprevPlaying and turns the
                                    // pager to index 39, returning without releasing the player.
                                    if (ayaId == 0) {
                                        LocalAudioManager lAudioM = new LocalAudioManager(mActivity);
                                        boolean audioStatus = lAudioM.checkStatusFiles(surahId - 1);
                                        if (!audioStatus) {
                                            new SettingLayout(mActivity).HideMenuMediaPlay();
                                        }
                                        PlayService.istabprevPlaying = true;
                                        titleIndicator.setCurrentItem(39);
                                        return;
                                    } else {
                                        start = ayaId - 1;
                                    }
                                } else {
                                    start = ayaId + 1;
                                }

                                // Past the last row, for example start 31 with an lvsize of 31,
                                // the player is released and the selection cleared. istabPlaying
                                // is set so the receiving tab's onResume restarts playback, and
                                // the pager turns to index 37. The media menu is hidden if the
                                // next surah's audio is missing.
                                if (start < lvsize) {
                                    PlayService.releaseMediaPlayer();
                                    setListSelection(start);
                                    audioPlayer(surahId, start);
                                } else {
                                    LocalAudioManager lAudioM = new LocalAudioManager(mActivity);
                                    boolean audioStatus = lAudioM.checkStatusFiles(surahId + 1);
                                    if (!audioStatus) {
                                        new SettingLayout(mActivity).HideMenuMediaPlay();
                                    }
                                    PlayService.releaseMediaPlayer();
                                    adapter.setClearSelected();
                                    PlayService.istabPlaying = true;
                                    titleIndicator.setCurrentItem(37);
                                }
                            }
                        }
                    } else {
                        // continue playing if status isPlayingAudio
                        if (!PlayService.isplayingAudio) {
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();
                        } else {
                            // Plain playback uses the same neighbour stepping and tab turning as
                            // the interior of a repeat range.
                            int start;
                            if (PlayService.isprevAudio) {
                                if (ayaId == 0) {
                                    LocalAudioManager lAudioM = new LocalAudioManager(mActivity);
                                    boolean audioStatus = lAudioM.checkStatusFiles(surahId - 1);
                                    if (!audioStatus) {
                                        new SettingLayout(mActivity).HideMenuMediaPlay();
                                    }
                                    PlayService.istabprevPlaying = true;
                                    titleIndicator.setCurrentItem(39);
                                    return;
                                } else {
                                    start = ayaId - 1;
                                }
                            } else {
                                start = ayaId + 1;
                            }

                            if (start < lvsize) {
                                PlayService.releaseMediaPlayer();
                                setListSelection(start);
                                audioPlayer(surahId, start);

                            } else {
                                LocalAudioManager lAudioM = new LocalAudioManager(mActivity);
                                boolean audioStatus = lAudioM.checkStatusFiles(surahId + 1);
                                if (!audioStatus) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.releaseMediaPlayer();
                                adapter.setClearSelected();
                                PlayService.istabPlaying = true;
                                titleIndicator.setCurrentItem(37);
                            }
                        }
                    }
                });
    }
}
