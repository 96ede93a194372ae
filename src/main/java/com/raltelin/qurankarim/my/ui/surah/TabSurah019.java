/*
 * Shows the ayas of surah 19 in a RecyclerView, opens an action popup (play, share, bookmark, last
 * read) when a row is tapped, and drives aya-by-aya playback through PlayService. Playback state
 * is shared with other tabs through static flags in PlayService, SettingService and ParamService.
 * When playback runs past either end of the list, the completion listener sets a flag and turns
 * the activity's title pager, and the fragment whose onResume then runs reads that flag to carry
 * on. onAttach must supply mActivity before onActivityCreated builds the adapter and layout
 * manager that every later method uses.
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
 * Implements FragmentInterface so the host can call listOnSelected, setScrolltoPosition,
 * setRepeatSelection and resultAfterDownload on this tab.
 */
public class TabSurah019 extends Fragment implements FragmentInterface {

    private List<Surah> mSurahList;
    private SurahRecyclerViewAdapter adapter;
    private RecyclerView mRecyclerView;
    private CustomLayoutManager linearLayoutManager;
    private Activity mActivity;
    /**
     * Bitmap passed in by the last item click; the popup's share action sends this one, so it
     * belongs to the most recently tapped row.
     */
    private Bitmap bitmap;

    private ViewPager titleIndicator;
    /**
     * surahno through ayacount are only passed on to ReadJsonSurahAsyntask in getSurahList, so
     * they must be set before its first call.
     */
    private String surahno;
    private int basmallah;
    private String surahplace;
    private String surahname;
    private String ayacount;

    /**
     * Row count taken once when the adapter is built; the completion listener uses it as the upper
     * bound when stepping forward.
     */
    private int lvsize;
    /**
     * Surah and aya numbers of the last tapped row, read from the adapter; popup actions and
     * resultAfterDownload read these fields rather than taking them as parameters.
     */
    private int tsId;
    private int taId;

    public TabSurah019() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tab_surah_019, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initiate Variable Global
        surahno = "surah_019";
        basmallah = 1;
        surahplace = "Mekah";
        surahname = "Siti Maryam";
        ayacount = "98 Ayat";

        // The title pager belongs to the activity's layout; turning its pages is how this tab
        // hands playback to another tab.
        titleIndicator = mActivity.findViewById(R.id.titles);

        // Show ARRAY LIST
        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity,  mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);

        mRecyclerView = mActivity.findViewById(R.id.lv_surah_019);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        lvsize = adapter.getItemCount();

        // Listener ListView Push
        adapter.setOnItemClickListener((view, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every other method reads mActivity; the cast throws ClassCastException if the host
        // context is not an Activity.
        this.mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached from the view being destroyed; the adapter field itself is kept.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is read again from JSON on every resume, through a blocking call, and swapped
        // into the existing adapter.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Current Time List View
        SettingService.istabCurrentTime = true;

        // istabPlaying means the previous tab ran past its last aya, so this tab starts at row 0;
        // istabprevPlaying means backward playback left the other tab, so this one starts at its
        // last row. Each flag is cleared before use so the handoff happens once.
        if (PlayService.istabPlaying)
        {
            PlayService.istabPlaying = false;
            setListSelection(0);
            audioPlayer(19, 0);
        }
        else if (PlayService.istabprevPlaying)
        {
            PlayService.istabprevPlaying = false;
            PlayService.releaseMediaPlayer();
            // With n rows the last index is n - 1; for example, 10 rows gives index 9, which is
            // both selected and played.
            int lastaya = adapter.getItemCount() - 1;
            setListSelection(lastaya);
            audioPlayer(19, lastaya);
        }
        else
        {
            // A suraPara of 19 is a pending jump request. It is reset after scrolling so the
            // jump happens only once.
            if (ParamService.suraPara == 19)
            {
                setScrolltoPosition(ParamService.ayaPara);
                ParamService.suraPara = 0;
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations reload and swap the list the same way; any other orientation value
        // leaves it unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

    @Override
    public void listOnSelected(int tsId, int taId, int position) {
        this.tsId = tsId;
        this.taId = taId;


        LayoutInflater inflaterpopup = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup = inflaterpopup.inflate(R.layout.popup_surah, null);
        // Width and height of -1 are MATCH_PARENT, so the popup covers the screen; the transparent
        // ColorDrawable gives it the background that outside-touch dismissal needs.
        final PopupWindow pw = new PopupWindow(popup, -1, -1);
        pw.setBackgroundDrawable(new ColorDrawable(0));
        pw.setOutsideTouchable(true);
        pw.showAtLocation(popup, Gravity.CENTER, 0, 0);
        pw.showAsDropDown(popup);

        TextView popup_title = popup.findViewById(R.id.texttitle);
        // The title fills the R.string.title_surah format with a fixed surah label and the tapped
        // aya number.
        popup_title.setText(String.format(getString(R.string.title_surah), "Maryam", this.taId));

        LinearLayout ln_playmurottal = popup.findViewById(R.id.ln_playmurottal);
        ln_playmurottal.setOnClickListener(v -> {

            // Tapping play on row 0 does nothing, and the popup stays open.
            if (position != 0)
            {
                // Current playback is stopped first, and a running single or range repeat is
                // switched off with its button reset, so the new play starts in normal mode.
                if (PlayService.isplayingAudio)
                {
                    PlayService.releaseMediaPlayer();

                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio)
                    {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;

                        SettingLayout settingLayout = new SettingLayout(mActivity);
                        settingLayout.RepeatSurahButtonDefault();
                    }
                }

                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);

                // Audio plays only when this surah's files are stored locally; otherwise a
                // download popup is opened for the same surah and row.
                if (localAudioManager.checkStatusFiles(this.tsId))
                {

                    // Aya 1 plays from row 0; any other aya selects the tapped row and plays by
                    // aya number taId.
                    if (this.taId == 1)
                    {
                        setListSelection(0);
                        audioPlayer(this.tsId, 0);
                    }
                    else
                    {
                        this.setListSelection(position);
                        audioPlayer(this.tsId, this.taId);
                    }

                    SettingLayout settingLayout = new SettingLayout(mActivity);
                    settingLayout.ShowMenuMediaPlayer();
                }
                else
                {
                    SettingLayout settingLayout = new SettingLayout(mActivity);
                    settingLayout.HideMenuMediaPlay();

                    // Playback is marked as stopped while the download popup is shown.
                    PlayService.isplayingAudio = false;
                    DownloadSingleSurah downloadSingleSurah = new DownloadSingleSurah(mActivity, this.tsId, position);
                    downloadSingleSurah.showPopup();
                }

                pw.dismiss();
            }

        });

        LinearLayout ln_shareaya = popup.findViewById(R.id.ln_shareaya);
        ln_shareaya.setOnClickListener(v -> {
            ((SurahActivity) mActivity).OnClickShare(bitmap);
            pw.dismiss();
        });

        LinearLayout ln_tambahbookmark = popup.findViewById(R.id.ln_tambahbookmark);
        ln_tambahbookmark.setOnClickListener(v -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity, this.tsId, this.taId);
            bookmarkWindow.showPopup();

            pw.dismiss();
        });

        LinearLayout ln_terakhirbaca = popup.findViewById(R.id.ln_terakhirbaca);
        ln_terakhirbaca.setOnClickListener(v -> {
            ((SurahActivity) mActivity).lastReadAction(this.tsId, this.taId);
            pw.dismiss();
        });

        LinearLayout ln_closepopup = popup.findViewById(R.id.ln_closepopup);
        ln_closepopup.setOnClickListener(v -> pw.dismiss());
    }

    /**
     * Plays the given aya, marks it as both the range-repeat row and the selected row, and scrolls
     * it to the top; unlike setListSelection it never turns the pager.
     */
    @Override
	public void setRepeatSelection(int surah, int aya) {

		this.audioPlayer(surah, aya);

        adapter.setSelectionMultiRepeat(aya);
        adapter.setSelection(aya);

        linearLayoutManager.scrollToPositionWithOffset(aya, 0);
	}

	@Override
	public void setScrolltoPosition(int position) {
        // Offset 0 places the given row at the top of the list.
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
	}

    // Select item
    private void setListSelection(int position) {
        if (SettingService.istabCurrentTime)
        {
            titleIndicator.setCurrentItem(95);
            SettingService.istabCurrentTime = false;
        }

        if (PlayService.ismultiRepeatAudio)
        {
            adapter.setSelectionMultiRepeat(position);
        }

        adapter.setSelection(position);
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

	@Override
	public void resultAfterDownload(int position) {
        if (this.mActivity != null)
        {
        	if (this.taId == 1)
        	{
        		this.setListSelection(0);
        		this.audioPlayer(this.tsId, 0);
        	}
        	else
        	{
        		this.setListSelection(position);
        		this.audioPlayer(this.tsId, position);
        	}

        	SettingLayout settingLayout = new SettingLayout(mActivity);
        	settingLayout.ShowMenuMediaPlayer();
        }
	}

    /**
     * Blocks on get() until the JSON reader task finishes, so callers receive the complete list.
     * If the task throws or the wait is interrupted, the stack trace is printed and null is
     * returned, and that null reaches the adapter.
     */
    private List<Surah> getSurahList() {

        try
        {
            mSurahList = (List<Surah>) new ReadJsonSurahAsyntask(this.mActivity, this.surahno, this.basmallah, this.surahplace, this.surahname, this.ayacount).execute().get();
            return mSurahList;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;

	}

    /**
     * Plays one aya, then attaches a completion listener that decides what plays next. An
     * exception from playAudio is printed and ignored, and the listener is set on
     * PlayService.mediaPlayer as it stands after the call. surah and aya are final, so each
     * listener keeps the index it was created for.
     */
    private void audioPlayer(final int surah, final int aya) {

        try { PlayService.playAudio(mActivity, surah, aya); }
        catch (Exception e) { e.printStackTrace(); }

        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat replays the same aya; the recursive audioPlayer call attaches a fresh
            // listener to the new player.
            if (PlayService.isrepeatAudio)
            {
                PlayService.releaseMediaPlayer();

                audioPlayer(surah, aya);

                if (SettingService.istabCurrentTime)
                {
                    titleIndicator.setCurrentItem(95);
                    SettingService.istabCurrentTime = false;
                }

                adapter.setSelectionRepeat(aya);
                adapter.setSelection(aya);
            }
            else
            {
                // Range repeat loops back only at the end row. For example, with startrepeat 3 and
                // endrepeat 7, finishing aya 7 plays 3 again, while rows 3 to 6 fall through to
                // the normal advance below.
                if (PlayService.ismultiRepeatAudio && (aya == PlayService.endrepeat))
                {
                    PlayService.releaseMediaPlayer();

                    audioPlayer(surah, PlayService.startrepeat);

                    if (SettingService.istabCurrentTime)
                    {
                        titleIndicator.setCurrentItem(95);
                        SettingService.istabCurrentTime = false;
                    }

                    setListSelection(PlayService.startrepeat);
                }
                else
                {
                    if (PlayService.isplayingAudio)
                    {
                        int nextaya = 0;

                        // Backward mode steps down one row; at row 0 it hands off to the previous
                        // surah instead.
                        if (PlayService.isprevAudio)
                        {
                            if (aya == 0)
                            {
                                // Audio Manager
                                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);

                                // The player menu is hidden if surah - 1 has no local files, for
                                // example 18 while this tab plays 19.
                                if (!localAudioManager.checkStatusFiles((surah - 1)))
                                {
                                    SettingLayout settingLayout = new SettingLayout(mActivity);
                                    settingLayout.HideMenuMediaPlay();
                                }

                                // Nothing more plays here: the pager moves to page 96, and the
                                // flag waits for an onResume that starts from its last row.
                                PlayService.istabprevPlaying = true;
                                titleIndicator.setCurrentItem(96);

                                return;
                            }
                            else
                            {
                                nextaya = aya - 1;
                            }

                        }
                        else
                        {
                            nextaya = aya + 1;
                        }

                        // Playback continues while the next index stays inside the list. For
                        // example, with lvsize 99, aya 97 moves on to 98, but aya 98 gives 99,
                        // which is not below 99, so the surah has ended.
                        if (nextaya < lvsize)
                        {
                            PlayService.releaseMediaPlayer();

                            setListSelection(nextaya);
                            audioPlayer(surah, nextaya);
                        }
                        else
                        {

                            // Audio Manager
                            LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);

                            // The menu is hidden if surah + 1 has no local files, for example 20
                            // after 19.
                            if (!localAudioManager.checkStatusFiles((surah + 1)))
                            {
                                SettingLayout settingLayout = new SettingLayout(mActivity);
                                settingLayout.HideMenuMediaPlay();
                            }

                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();

                            // Untuk next sutah dan prev surah auto playing
                            PlayService.istabPlaying = true;
                            // The onResume that later reads istabPlaying starts its list from row
                            // 0.
                            titleIndicator.setCurrentItem(94);
                        }
                    }
                    else
                    {
                        // With isplayingAudio off, nothing follows: the finished player is
                        // released and no row stays highlighted.
                        PlayService.releaseMediaPlayer();

                        adapter.setClearSelected();
                    }
                }
            }
        }) ;

    }

}
