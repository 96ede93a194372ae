/*
 * Displays one surah's verses in a RecyclerView tab of a ViewPager, reading them from JSON via
 * ReadJsonSurahAsyntask with metadata fixed in onActivityCreated. A row tap opens a popup for
 * sharing, bookmarking, marking last read or playing from that row. Recitation runs on the static
 * PlayService player, whose completion callback advances, repeats an item or range, or passes
 * control to an adjacent pager page. Static flags link the tabs: istabPlaying makes a resuming tab
 * start at item 0, and istabCurrentTime lets the first selection after onResume switch the pager
 * to page 92.
 */
package com.raltelin.qurankarim.my.ui.surah;

import static com.raltelin.qurankarim.my.lib.ParamService.ayaPara;
import static com.raltelin.qurankarim.my.lib.ParamService.suraPara;
import static com.raltelin.qurankarim.my.lib.PlayService.endrepeat;
import static com.raltelin.qurankarim.my.lib.PlayService.ismultiRepeatAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isplayingAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isprevAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.isrepeatAudio;
import static com.raltelin.qurankarim.my.lib.PlayService.istabPlaying;
import static com.raltelin.qurankarim.my.lib.PlayService.istabprevPlaying;
import static com.raltelin.qurankarim.my.lib.PlayService.mediaPlayer;
import static com.raltelin.qurankarim.my.lib.PlayService.releaseMediaPlayer;
import static com.raltelin.qurankarim.my.lib.PlayService.startrepeat;
import static com.raltelin.qurankarim.my.lib.SettingService.istabCurrentTime;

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
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.readjson.ReadJsonSurahAsyntask;
import com.raltelin.qurankarim.my.ui.main.BookmarkWindow;
import com.raltelin.qurankarim.my.ui.main.DownloadSingleSurah;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class TabSurah022 extends Fragment implements FragmentInterface {

    private Activity mActivity;
    private SurahRecyclerViewAdapter adapter;
    private RecyclerView mRecyclerView;
    /**
     * tsId and taId record the surah and verse of the most recent tap for later popup actions and
     * resultAfterDownload; lvsize is the item count captured after the first load and limits
     * forward steps during playback.
     */
    private int tsId, taId, basmallah, lvsize;
    private String surahno, surahplace, surahname, ayacount;
    private ViewPager titleIndicator;
    private List<Surah> mSurahList;
    /**
     * Last tapped row's image, given to SurahActivity.OnClickShare when sharing.
     */
    private Bitmap bitmap;
    private CustomLayoutManager linearLayoutManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_022, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be assigned before getSurahList, which passes them to the JSON task.
        surahno = "surah_022";
        basmallah = 1;
        surahplace = "Madinah";
        surahname = "Haji";
        ayacount = "78 Ayat";

        // Looked up on the activity because the titles pager is outside this fragment's layout.
        titleIndicator = mActivity.findViewById(R.id.titles);

        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
        // Stored so scrolls can call scrollToPositionWithOffset with offset 0, aligning the row to
        // the top.
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_022);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        lvsize = adapter.getItemCount();

        // Saves the row bitmap for the Share action, then opens the popup with surah, verse and
        // adapter position of the tapped row.
        adapter.setOnItemClickListener((view, position, mbitmap) -> {
            bitmap  = mbitmap;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });

    }

    @Override
    public void onAttach(@NonNull Context mContext) {
        super.onAttach(mContext);
        // A non-Activity host causes ClassCastException here; all later UI work uses this
        // reference.
        mActivity = (Activity) mContext;
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter from the RecyclerView before its view is torn down.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloads the list on each resume and swaps it into the current adapter.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Enables the one-time pager switch in setListSelection.
        istabCurrentTime = true;

        // Set when another list's playback ran past its last item; clearing it here and starting
        // surah 22 at item 0 continues recitation in this tab.
        if(istabPlaying){
            istabPlaying = false;

            setListSelection(0);
            audioPlayer(22, 0);

        }else if(suraPara == 22){
            // A pending jump for surah 22 scrolls to ayaPara; resetting suraPara to 0 prevents the
            // same jump on the next resume.
            setScrolltoPosition(ayaPara);
            suraPara = 0;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape and portrait both reload and swap the list identically; other orientation
        // values change nothing.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }

    }

    @Override
    public void listOnSelected(int surahno, int ayaito, int listiSelectednya) {
        // Stored because the popup lambdas and resultAfterDownload run later.
        tsId = surahno;
        taId = ayaito;

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = layoutInflater.inflate(R.layout.popup_surah, null);
        // Fills the screen with a transparent background and closes on touches outside it.
        final PopupWindow mPopupWindow = new PopupWindow(mCustomView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAtLocation(mCustomView, Gravity.CENTER, 0, 0);
        mPopupWindow.showAsDropDown(mCustomView);

        TextView texttitle = mCustomView.findViewById(R.id.texttitle);
        // The fixed surah name plus the tapped verse number.
        texttitle.setText(String.format(getString(R.string.title_surah),"Al-Hajj",taId));

        LinearLayout ShareQuran = mCustomView.findViewById(R.id.ln_shareaya);
        ShareQuran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((SurahActivity) mActivity).OnClickShare(bitmap);

                mPopupWindow.dismiss();
            }
        });

        LinearLayout LnClose = mCustomView.findViewById(R.id.ln_closepopup);
        LnClose.setOnClickListener(view -> mPopupWindow.dismiss());

        LinearLayout LnTambahBookmark = mCustomView.findViewById(R.id.ln_tambahbookmark);
        LnTambahBookmark.setOnClickListener(view -> {

            // Opens a bookmark window for the stored tsId/taId and then closes the menu.
            BookmarkWindow mBookmarkWindow = new BookmarkWindow(mActivity,tsId,taId);
            mBookmarkWindow.showPopup();

            mPopupWindow.dismiss();
        });

        LinearLayout PlayMurottal  = mCustomView.findViewById(R.id.ln_playmurottal);
        PlayMurottal.setOnClickListener(v -> {
            // Position 0 is ignored by the play action.
            if(listiSelectednya!=0) {

                // Current playback is released and single and range repeat are turned off,
                // resetting the repeat button, so the new start is not looped by the previous
                // mode.
                if (isplayingAudio){
                    releaseMediaPlayer();

                    if (ismultiRepeatAudio || isrepeatAudio){

                        ismultiRepeatAudio = false;
                        isrepeatAudio = false;

                        SettingLayout mSettingLayout = new SettingLayout(mActivity);
                        mSettingLayout.RepeatSurahButtonDefault();

                    }
                }

                LocalAudioManager audioManager = new LocalAudioManager(mActivity);

                // Audio plays only if this surah's files exist locally; otherwise the menu is
                // hidden, isplayingAudio cleared and the download popup shown with the tapped
                // position, which returns via resultAfterDownload.
                if(audioManager.checkStatusFiles(tsId)){
                    // Verse 1 begins at item 0; other verses select their own position and play
                    // taId.
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(listiSelectednya);
                        audioPlayer(tsId, taId);
                    }

                    SettingLayout mSettingLayout = new SettingLayout(mActivity);
                    mSettingLayout.ShowMenuMediaPlayer();

                }else{
                    SettingLayout mSettingLayout = new SettingLayout(mActivity);
                    mSettingLayout.HideMenuMediaPlay();

                    isplayingAudio = false;

                    DownloadSingleSurah  mDownloadSingleSurah = new DownloadSingleSurah(mActivity,tsId,listiSelectednya);
                    mDownloadSingleSurah.showPopup();
                }

                mPopupWindow.dismiss();
            }
        });

        final LinearLayout LnTandaiDilBaca = mCustomView.findViewById(R.id.ln_terakhirbaca);
        LnTandaiDilBaca.setOnClickListener(view -> {

            ((SurahActivity) mActivity).lastReadAction(tsId,taId);

            mPopupWindow.dismiss();
        });

    }

    @Override
    public void setScrolltoPosition(int id) {
        linearLayoutManager.scrollToPositionWithOffset(id, 0);
    }

    @Override
    public void setRepeatSelection(int tab, int id) {

        // tab is passed as the surah number; the item is then marked for range repeat and
        // selection and scrolled to the top.
        audioPlayer(tab, id);

        adapter.setSelectionMultiRepeat(id);
        adapter.setSelection(id);
        linearLayoutManager.scrollToPositionWithOffset(id, 0);
    }

    private void setListSelection(int position){

        // Switches the pager to page 92 only on the first selection after onResume; resetting the
        // flag keeps further selections on the current page.
        if(istabCurrentTime) {
            titleIndicator.setCurrentItem(92);
            istabCurrentTime = false;
        }

        // Adds the multi-repeat mark while range repeat is on.
        if(ismultiRepeatAudio){
            adapter.setSelectionMultiRepeat(position);
        }

        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void resultAfterDownload(int listselected) {
        // Guards against running before onAttach has assigned mActivity.
        if(mActivity != null){
            // Follows the play action's rule: verse 1 starts from item 0, otherwise listselected
            // is both row and verse argument.
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(listselected);
                audioPlayer(tsId, listselected);
            }

            SettingLayout mSettingLayout = new SettingLayout(mActivity);
            mSettingLayout.ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList(){
        try {
            // get() blocks until the task finishes and returns its list; on ExecutionException or
            // InterruptedException the trace is printed and null is returned.
            return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount)
                    .execute()
                    .get();
        }catch (ExecutionException e){
            e.printStackTrace();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return null;
    }

    private void audioPlayer(int surahno, int ayaito) {

        try {
            // playAudio failures are printed and swallowed; the listener is then attached to
            // whatever PlayService.mediaPlayer holds.
            PlayService.playAudio(mActivity,surahno, ayaito);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fresh listener per clip captures surahno and ayaito; ayaito acts as the adapter
        // position for stepping.
        mediaPlayer.setOnCompletionListener(mediaPlayer -> {

            // Single repeat plays the same item again and marks it as repeating.
            if (isrepeatAudio) {
                releaseMediaPlayer();

                audioPlayer(surahno, ayaito);

                if(istabCurrentTime) {
                    titleIndicator.setCurrentItem(92);
                    istabCurrentTime = false;
                }

                adapter.setSelectionRepeat(ayaito);
                adapter.setSelection(ayaito);

            } else {

                // Range repeat jumps back to startrepeat after the endrepeat item; other items
                // continue with normal stepping.
                if (ismultiRepeatAudio && ayaito == endrepeat){
                    releaseMediaPlayer();

                    audioPlayer(surahno,startrepeat);

                    if(istabCurrentTime) {
                        titleIndicator.setCurrentItem(92);
                        istabCurrentTime = false;
                    }

                    setListSelection(startrepeat);

                }else{

                    // When playback was stopped elsewhere, the player is released and the
                    // highlight cleared rather than advancing.
                    if (!isplayingAudio){
                        releaseMediaPlayer();

                        adapter.setClearSelected();

                        return;
                    }

                    int setlistNext = ayaito;

                    if (isprevAudio) {
                        // Going backward at item 0 hands off to page 93 before any decrement, so
                        // the index stays non-negative; the menu is hidden if files for surahno -
                        // 1 are missing.
                        if (setlistNext == 0) {
                            LocalAudioManager audioManager = new LocalAudioManager(mActivity);

                            if(!audioManager.checkStatusFiles(surahno - 1)){
                                SettingLayout mSettingLayout = new SettingLayout(mActivity);
                                mSettingLayout.HideMenuMediaPlay();
                            }

                            istabprevPlaying = true;
                            titleIndicator.setCurrentItem(93);
                            return;
                        }

                        setlistNext--;
                    } else {
                        setlistNext++;
                    }

                    // Example: with lvsize 10, item 8 forward becomes 9 and plays; item 9 becomes
                    // 10, fails the check and ends the list.
                    if (setlistNext < lvsize) {

                        releaseMediaPlayer();

                        setListSelection(setlistNext);

                        audioPlayer(surahno, setlistNext);

                    } else {

                        // Past the last item: the menu is hidden if files for surahno + 1 are
                        // missing, playback stops, the highlight clears, and istabPlaying is
                        // raised before switching to page 91, for a resuming tab to read in
                        // onResume as this one does.
                        LocalAudioManager audioManager = new LocalAudioManager(mActivity);

                        if(!audioManager.checkStatusFiles(surahno + 1)){
                            SettingLayout mSettingLayout = new SettingLayout(mActivity);
                            mSettingLayout.HideMenuMediaPlay();
                        }

                        releaseMediaPlayer();

                        adapter.setClearSelected();

                        istabPlaying = true;
                        titleIndicator.setCurrentItem(91);
                    }
                }
            }
        });
    }
}
