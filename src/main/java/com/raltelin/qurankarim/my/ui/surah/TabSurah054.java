/*
 * Shows surah 54 as a scrolling list of ayas inside a ViewPager tab and drives verse-by-verse
 * recitation for it. onActivityCreated loads the list from JSON, and each resume or orientation
 * change reloads it into the same adapter. Tapping a row opens a popup for playing, sharing,
 * bookmarking or marking the aya as last read. Shared static flags on PlayService, SettingService
 * and ParamService link it to the other tabs: its onResume starts surah 54 when the previous tab
 * set istabPlaying, and after its own last aya it sets that flag and switches the pager to page
 * 59.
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

public class TabSurah054 extends Fragment implements FragmentInterface{

    private SurahRecyclerViewAdapter adapter;
    private Activity mActivity;
    /**
     * Pager holding the surah tabs, found on the host activity; setCurrentItem on it brings this
     * tab or a neighbouring one into view.
     */
    private ViewPager titleIndicator;
    private RecyclerView mRecyclerView;
    private CustomLayoutManager linearLayoutManager;
    private List<Surah> mSurahList;

    private String surahno, ayacount;
    private int basmallah;
    private String surahplace, surahname;

    /**
     * Ids of the tapped row, read later by the popup buttons and by resultAfterDownload.
     */
    private int tsId,taId;
    /**
     * Row count fixed at view creation; the completion listener uses it to decide whether the next
     * row still belongs to this surah, and the swaps in onResume leave it unchanged.
     */
    private int lvsize;
    /**
     * Bitmap from the latest row click, sent by the share button.
     */
    private Bitmap bitmap;

    public TabSurah054(){

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity; the popup buttons also cast it to SurahActivity.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_054, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getSurahList forwards these values to ReadJsonSurahAsyntask, so they are set before the
        // first load.
        surahno = "surah_054";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Bulan";
        ayacount = "55 Ayat";

        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_054);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        lvsize = adapter.getItemCount();

        // Storing the bitmap before opening the popup lets share send the image of the row just
        // tapped.
        adapter.setOnItemClickListener((View view, int position, Bitmap bmp) -> {
            bitmap = bmp;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });

    }

    @Override
    public void onDestroyView() {
        // Removes the adapter, held in a field by this fragment, from the RecyclerView before the
        // view goes away.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fresh list goes into the existing adapter through swap, keeping the click listener
        // from onActivityCreated.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Lets the next setListSelection move the pager once for this resume.
        SettingService.istabCurrentTime = true;
        // The previous tab sets this after its last aya; clearing it first keeps another resume
        // from restarting playback, then surah 54 plays from row 0.
        if (PlayService.istabPlaying){
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(54, 0);
        }
        else if (ParamService.suraPara == 54){
            setScrolltoPosition(ParamService.ayaPara);
            ParamService.suraPara = 0;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait run the same reload; other orientation values change nothing.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int suraid, int ayaid, int posis) {

        tsId = suraid;
        taId = ayaid;

        final LayoutInflater inflater = (LayoutInflater)
                mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View popupView = inflater.inflate(R.layout.popup_surah, null);
        // Full-screen popup with a transparent background, so only the popup_surah content shows.
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        popupWindow.showAsDropDown(popupView);

        TextView texttitle = popupView.findViewById(R.id.texttitle);
        // The title uses the fixed name "Al-Qamar" with the aya id rather than the row position.
        texttitle.setText(String.format(getString(R.string.title_surah),"Al-Qamar",taId));

        LinearLayout btplay = popupView.findViewById(R.id.ln_playmurottal);
        btplay.setOnClickListener(v1 -> {
            // Row 0 gets no playback from this button, and the popup is not dismissed in that
            // case.
            if (posis != 0) {

                // Running audio is released first, and active repeat modes are reset along with
                // their button, so the new aya starts in normal mode.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
                    // Aya id 1 selects row 0 and plays aya 0; other ayas select row posis and play
                    // with the aya id, e.g. aya 9 plays as (54, 9).
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId, 0);
                    } else {
                        setListSelection(posis);
                        audioPlayer(tsId, taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, posis).showPopup();
                }
                popupWindow.dismiss();
            }
        });

        LinearLayout btshare = popupView.findViewById(R.id.ln_shareaya);
        // Shares the bitmap kept from the most recent row click.
        btshare.setOnClickListener(v12 -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupWindow.dismiss();
        });

        LinearLayout btbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
        btbookmark.setOnClickListener(v13 -> {
            new BookmarkWindow(mActivity, tsId, taId).showPopup();
            popupWindow.dismiss();
        });

        LinearLayout btlastread = popupView.findViewById(R.id.ln_terakhirbaca);
        // Stores this surah and aya as last read through SurahActivity.
        btlastread.setOnClickListener(v14 -> {
            ((SurahActivity)mActivity).lastReadAction(tsId,taId);
            popupWindow.dismiss();
        });

        LinearLayout close = popupView.findViewById(R.id.ln_closepopup);
        close.setOnClickListener(view12 -> {
            popupWindow.dismiss();
        });

    }

    @Override
    public void setScrolltoPosition(int posis) {
        // With offset 0 the target row lands at the top of the list.
        linearLayoutManager.scrollToPositionWithOffset(posis,0);
    }

    @Override
    public void setRepeatSelection(int sura, int aya) {
        // Here aya serves as the list position: it is played, marked for multi-repeat and
        // selected, then scrolled into view.
        audioPlayer(sura,aya);
        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);
        linearLayoutManager.scrollToPositionWithOffset(aya,0);
    }

    private void setListSelection(int i) {
        // Page 60 is selected only on the first selection after a resume; clearing the flag stops
        // later automatic advances from moving the pager.
        if (SettingService.istabCurrentTime){
            titleIndicator.setCurrentItem(60);
            SettingService.istabCurrentTime = false;
        }
        // Rows in multi-repeat mode get the extra highlight before the normal selection.
        if (PlayService.ismultiRepeatAudio){
            adapter.setSelectionMultiRepeat(i);
        }
        adapter.setSelection(i);
        linearLayoutManager.scrollToPositionWithOffset(i,0);
    }

    /**
     * Result After Download<br>
     * jika didownload dari menu surah
     * @param posis - list position of the aya
     */
    @Override
    public void resultAfterDownload(int posis) {
        // Playback is skipped when no activity is attached.
        if (mActivity !=null) {
            // Mirrors the play button: aya id 1 starts at row 0, otherwise the given position is
            // both selected and played.
            if (taId == 1) {
                setListSelection(0);
                audioPlayer(tsId, 0);
            } else {
                setListSelection(posis);
                audioPlayer(tsId, posis);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
        }
    }

    private List<Surah> getSurahList() {
        List<Surah> mSurahList = null;
        try {
            // get() blocks until the task returns; on interruption or failure the trace is printed
            // and null is returned.
            mSurahList = new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount)
                    .execute()
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return mSurahList;
    }

    private void audioPlayer(final int suraid, final int ayaid) {

        try {
            // Start failures are only printed; the listener is still attached to
            // PlayService.mediaPlayer.
            PlayService.playAudio(mActivity,suraid,ayaid);
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Each listener captures the ids of the aya it follows; completion checks single repeat
        // first, then multi-repeat at the range end, then stop or advance.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            /**
             * Single repeat audio
             */
            if (PlayService.isrepeatAudio){
                // Single repeat restarts the same aya and marks it as the repeat row.
                PlayService.releaseMediaPlayer();
                audioPlayer(suraid,ayaid);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(60);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(ayaid);
                adapter.setSelection(ayaid);
            }
            /**
             * Multi repeat audio
             */
            else if (PlayService.ismultiRepeatAudio && ayaid == PlayService.endrepeat){
                // Only the aya equal to endrepeat loops back to startrepeat; others in the range
                // advance normally. Example: range 10 to 12, after 12 ends row 10 plays.
                PlayService.releaseMediaPlayer();
                audioPlayer(suraid, PlayService.startrepeat);
                if (SettingService.istabCurrentTime){
                    titleIndicator.setCurrentItem(60);
                    SettingService.istabCurrentTime = false;
                }
                setListSelection(PlayService.startrepeat);
            }
            else {

                // Audio was stopped during this aya: release, clear the highlight and chain
                // nothing more.
                if (!PlayService.isplayingAudio){
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    return;
                }

                /**
                 * normal condition
                 * Play the next or previous aya
                 */
                int ayaidPosition;
                // Backwards from row 0 leaves the surah: the previous surah's files are checked,
                // istabprevPlaying is set, and the pager moves to page 61, the page TabSurah053
                // selects for itself, returning without a release here.
                if (PlayService.isprevAudio){
                    /**
                     * If playing backwards from the first item,
                     * move to the previous surah tab
                     */
                    if (ayaid == 0){
                        /**
                         * Check if files exists or not
                         */
                        if (!new LocalAudioManager(mActivity).checkStatusFiles(suraid-1)) {
                            new SettingLayout(mActivity).HideMenuMediaPlay();
                        }
                        PlayService.istabprevPlaying = true;
                        titleIndicator.setCurrentItem(61);
                        return;
                    }
                    // Example: ayaid 4 gives 3 backwards, and 5 in the forward branch below.
                    ayaidPosition = ayaid-1;
                }
                else {
                    ayaidPosition = ayaid+1;
                }
                // Example with lvsize 56: row 54 ending plays row 55; row 55 ending gives 56,
                // which is not below 56, so control passes to the next surah.
                if (ayaidPosition < lvsize){
                    PlayService.releaseMediaPlayer();
                    setListSelection(ayaidPosition);
                    audioPlayer(suraid, ayaidPosition);
                }
                /**
                 * After the last aya
                 * move on to the next surah
                 */
                else {

                    /**
                     * Check if files exists or not
                     */
                    if (!new LocalAudioManager(mActivity).checkStatusFiles(suraid+1)) {
                        // Missing audio for surah suraid+1 only hides the menu; the tab still
                        // switches.
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }

                    /**
                     * Switch to the next surah tab,
                     * which will play after resume
                     */
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    // The tab on page 59 is expected to see istabPlaying on resume, as this tab
                    // does for itself.
                    PlayService.istabPlaying = true;
                    titleIndicator.setCurrentItem(59);
                }

            }
        });

    }
}
