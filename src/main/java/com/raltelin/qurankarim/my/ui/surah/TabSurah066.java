/*
 * Displays another surah's verses in a RecyclerView page of the shared ViewPager and plays their
 * recitation one verse at a time. The list is read from JSON in onActivityCreated and re-read on
 * every resume or orientation change. A row tap opens a popup for playing, sharing, bookmarking or
 * saving the last-read position. audioPlayer chains verses through MediaPlayer completion
 * callbacks. State shared with sibling tabs lives in static flags of PlayService, SettingService
 * and ParamService, which this fragment reads in onResume and sets before it changes pages;
 * mActivity must be set by onAttach before any other method runs.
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

//surat at-tahrim
public class TabSurah066 extends Fragment implements FragmentInterface {

	private Activity mActivity;
	/**
	 * tsId and taId keep the sura and aya ids of the most recently tapped row for the popup
	 * actions and resultAfterDownload; lvsize bounds forward auto-advance.
	 */
	private int basmallah,tsId,taId,lvsize;
	/**
	 * Values passed to ReadJsonSurahAsyntask on each load, assigned in onActivityCreated.
	 */
	private String surahname,ayacount,surahno,surahplace;
	private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    /**
     * Row image from the last click, used by the share action.
     */
    private Bitmap bitmap;
    private List<Surah> mSurahList;
    private ViewPager titleIndicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_066, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getSurahList depends on these fields, so they are assigned before the first load below.
        surahno = "surah_066";
        basmallah = 1;
        surahplace = "Madinah";
        surahname = "Mengharamkan";
        ayacount = "12 Ayat";
        // The activity's ViewPager; setCurrentItem on it switches to another surah tab during
        // continuous playback.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_066);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Read once from the freshly built adapter; list swaps made later do not change it.
        lvsize = adapter.getItemCount();
        // Storing the bitmap first makes the popup's share button send the clicked row's image.
        adapter.setOnItemClickListener((view, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
	}

    @Override
    public void onDestroyView(){
    	// Detaches the adapter from the RecyclerView before the view is torn down.
    	mRecyclerView.setAdapter(null);
    	super.onDestroyView();
    }

    @Override
    public void onResume(){
    	super.onResume();

        // Every resume re-reads the JSON list and swaps it into the existing adapter.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Signals a freshly shown tab; the next selection or repeat step moves the pager once and
        // resets it to false.
        SettingService.istabCurrentTime = true;
        // A tab that finished its last verse sets istabPlaying and changes page; if this tab is
        // resumed, it consumes the flag and plays surah 66 from row 0.
        if(PlayService.istabPlaying) {
        	PlayService.istabPlaying = false;
        	setListSelection(0);
            audioPlayer(66,0);
        } else if(ParamService.suraPara == 66) {
        	setScrolltoPosition(ParamService.ayaPara);
        	ParamService.suraPara = 0;
        }
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape and portrait take identical reload-and-swap steps; any other orientation value
        // changes nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

	@Override
	public void listOnSelected(int postsuraId, int postayaId, int pos) {
		//untuk pop up windows
        tsId = postsuraId;
        taId = postayaId;
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewLayout = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupwindow_obj = new PopupWindow(viewLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupwindow_obj.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupwindow_obj.setOutsideTouchable(true);
        popupwindow_obj.showAtLocation(viewLayout, Gravity.CENTER, 0, 0);
        popupwindow_obj.showAsDropDown(viewLayout);
        TextView textsurah = viewLayout.findViewById(R.id.texttitle);
        // The title resource's format string is filled with the fixed surah name and the aya id.
        textsurah.setText(String.format(getString(R.string.title_surah), "At-Tahrim", taId));

        //untuk play audio
        LinearLayout lnplayaudio = viewLayout.findViewById(R.id.ln_playmurottal);
        lnplayaudio.setOnClickListener(view -> {
            // Position 0 is excluded from playback through this button.
            if (pos != 0) {
                // Releases any running audio and turns off single and multi repeat, restoring the
                // repeat button, before starting the chosen verse.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        //set default
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                // If the surah's audio file is not stored locally, the player menu is hidden,
                // isplayingAudio is cleared and a download popup opens with this row position
                // instead.
                boolean isExist = localAudioManager.checkStatusFiles(tsId);
                if(isExist) {
                    // For aya 1 playback begins at row 0 with aya 0; for example, tapping aya 5 at
                    // row 5 selects row 5 and plays aya 5.
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId,0);
                    } else {
                        setListSelection(pos);
                        audioPlayer(tsId,taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, pos).showPopup();
                }
                popupwindow_obj.dismiss();
            }
        });

        //untuk share
        LinearLayout lnshare = viewLayout.findViewById(R.id.ln_shareaya);
        lnshare.setOnClickListener(view -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupwindow_obj.dismiss();
        });
        //untuk bookmark
        LinearLayout lntambahbookmark = viewLayout.findViewById(R.id.ln_tambahbookmark);
        lntambahbookmark.setOnClickListener(view -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity,tsId,taId);
            bookmarkWindow.showPopup();
            popupwindow_obj.dismiss();
        });
        //untuk terakhir baca
        LinearLayout lnterakhirbaca = viewLayout.findViewById(R.id.ln_terakhirbaca);
        lnterakhirbaca.setOnClickListener(v -> {
            ((SurahActivity)mActivity).lastReadAction(tsId,taId);
            popupwindow_obj.dismiss();
        });
        //untuk close popup
        LinearLayout lnclose = viewLayout.findViewById(R.id.ln_closepopup);
        lnclose.setOnClickListener(v -> popupwindow_obj.dismiss());
	}

    @Override
    public void setScrolltoPosition(int pos) {
        // Scrolls with zero offset so row pos sits at the top of the list.
        linearLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    @Override
    public void setRepeatSelection(int postsId,final int postaId) {
        audioPlayer(postsId,postaId);
        adapter.setSelectionMultiRepeat(postaId);
        adapter.setSelection(postaId);
        linearLayoutManager.scrollToPositionWithOffset(postaId, 0);
    }

    private void setListSelection(int int_position){
        // While istabCurrentTime is set, the pager is moved to item 48 and the flag cleared, so
        // this happens once per visit.
        if(SettingService.istabCurrentTime){
            //untuk change fragment selanjutnya
            titleIndicator.setCurrentItem(48);
            SettingService.istabCurrentTime = false;
        }

        //cek untuk multirepeataudio
        if(PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(int_position);
        }

        adapter.setSelection(int_position);
        linearLayoutManager.scrollToPositionWithOffset(int_position, 0);
    }

    @Override
	public void resultAfterDownload(int pos){
		// Runs only after onAttach has set mActivity.
		if(mActivity != null) {
		    // Same start rule as the play button, but a non-1 aya plays aya pos rather than taId.
		    if(taId == 1){
		        setListSelection(0);
		        audioPlayer(tsId,0);
            } else {
                setListSelection(pos);
		        audioPlayer(tsId,pos);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
		}
	}

    /**
     * Waits on the reader task's get() for the parsed list. On ExecutionException or
     * InterruptedException it prints the trace and returns null, which the caller passes to the
     * adapter.
     */
    private List<Surah> getSurahList(){
        try {
            ReadJsonSurahAsyntask jsonSurahAsyntask = new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount);
            return jsonSurahAsyntask.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts one verse and registers a completion listener that decides the next step. Each
     * follow-up verse is a recursive audioPlayer call with its own listener, so playback proceeds
     * one verse per call.
     */
    private void audioPlayer(final int postsId,final int postaId) {
        try {
            PlayService.playAudio(mActivity,postsId, postaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single-verse repeat: release, replay the same aya, consume the fresh-tab flag if
            // set, and refresh the repeat and normal highlights.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(postsId,postaId);
                if(SettingService.istabCurrentTime){
                    //untuk change fragment selanjutnya
                    titleIndicator.setCurrentItem(48);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(postaId);
                adapter.setSelection(postaId);
            } else {
                // Advances normally unless multi-repeat is active and this aya equals endrepeat,
                // which instead jumps back to startrepeat.
                if(!PlayService.ismultiRepeatAudio || postaId!=PlayService.endrepeat) {
                    if(PlayService.isplayingAudio) {
                        int aya = postaId;
                        // Backward mode at row 0 hides the player menu when the previous surah's
                        // audio (postsId-1) is absent, sets istabprevPlaying, moves the pager to
                        // item 49 and ends the chain here.
                        if(PlayService.isprevAudio) {
                            if(postaId == 0) {
                                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                                boolean isExist = localAudioManager.checkStatusFiles(postsId-1);
                                if (!isExist) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.istabprevPlaying = true;
                                //for change fragment
                                titleIndicator.setCurrentItem(49);
                                return;
                            }
                            aya -= 1;
                        } else {
                            aya += 1;
                        }
                        // Forward play continues while aya is below lvsize. For example, with
                        // lvsize 13, finishing aya 11 plays 12, and finishing 12 gives 13, which
                        // takes the else branch.
                        if(aya<lvsize) {
                            PlayService.releaseMediaPlayer();
                            setListSelection(aya);
                            audioPlayer(postsId,aya);
                        } else {
                            // After the last row, the player menu is hidden if the next surah's
                            // audio (postsId+1) is missing. The player is released, the highlight
                            // cleared, and istabPlaying set before the pager moves to item 47,
                            // whose onResume resumes play at row 0.
                            LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                            boolean isExist = localAudioManager.checkStatusFiles(postsId+1);
                            if (!isExist) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            //PENTING PelepasanSumberDayaMediaPlayer
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();

                            //for change fragment
                            PlayService.istabPlaying = true;
                            titleIndicator.setCurrentItem(47);
                        }

                    } else {
                        // When playback has been stopped, the finished verse only releases the
                        // player and clears the selection.
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                    }

                } else {
                    // The end of the multi-repeat range was reached, so the range restarts from
                    // PlayService.startrepeat with that row reselected.
                    PlayService.releaseMediaPlayer();
                    audioPlayer(postsId, PlayService.startrepeat);
                    if(SettingService.istabCurrentTime){
                        //untuk change fragment selanjutnya
                        titleIndicator.setCurrentItem(48);
                        SettingService.istabCurrentTime = false;
                    }
                    setListSelection(PlayService.startrepeat);
                }
            }
        });
    }
}
