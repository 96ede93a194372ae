/*
 * Lists the ayat of one surah in a ViewPager tab and plays its recitation aya by aya.
 * onActivityCreated loads the list from JSON and wires taps to listOnSelected, whose popup starts
 * playback, shares the tapped aya's bitmap, adds a bookmark or records the last read position
 * through SurahActivity. audioPlayer attaches a completion listener that chooses between single
 * repeat, range repeat and continuesPlay, which steps forward or back through the list. Moving
 * into a neighbouring surah works through static PlayService flags plus a page change: this tab's
 * own page is 52, running off the end goes to page 51 and going back from index 0 goes to page 53.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.annotation.SuppressLint;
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

public class TabSurah062 extends Fragment implements FragmentInterface{

	/**
	 * Set in onActivityCreated before the first load; getSurahList passes them to
	 * ReadJsonSurahAsyntask on every reload.
	 */
	private String surahno, surahplace, surahname, ayacount;
	/**
	 * tsId and taId remember the surah and aya of the latest tap for the popup actions and
	 * resultAfterDownload; lvsize is the item count read after the first load, the forward limit
	 * in continuesPlay and the source of the last index used in onResume.
	 */
	private int tsId, taId, basmallah, lvsize;
	private RecyclerView mRecyclerView;
	private CustomLayoutManager linearLayoutManager;
	private List<Surah> mSurahList;
	private SurahRecyclerViewAdapter adapter;
	private Activity mActivity;
    private ViewPager titleIndicator;
	private Bitmap bitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle  savedInstanceState) {

		return inflater.inflate(R.layout.tab_surah_062, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		surahno		= "surah_062";
		basmallah	= 1;
		surahplace	= "Madinah";
		surahname	= "Hari Jumaat";
		ayacount	= "11 Ayat";

        // Looked up in the activity's layout, since the pager is outside this fragment's own view.
        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);

		mSurahList = getSurahList();

		adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
		linearLayoutManager = new CustomLayoutManager(mActivity);
		mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_062);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(adapter);

		// Read once; the reloads in onResume and onConfigurationChanged do not update it.
		lvsize = adapter.getItemCount();

		// The tapped item's surah and aya come from the adapter; the bitmap is stored for the
		// share action.
		adapter.setOnItemClickListener((view, position, mBitmap) -> {
            this.bitmap = mBitmap;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Requires an Activity host; the share and last-read actions additionally cast it to
		// SurahActivity.
		mActivity= (Activity) activity;

	}

	@Override
	public void onDestroyView() {
		// Removes the adapter from the list before the fragment's view is destroyed.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		mSurahList = getSurahList();
		adapter.swap(mSurahList);

		// Arms the one-time page switch used by setListSelection and the repeat callback.
		SettingService.istabCurrentTime = true;

		// Checked in this order: a forward handover, as set by a tab's continuesPlay, starts surah
		// 62 at index 0. A backward handover starts at the last index. Only when neither flag is
		// set does a pending ParamService jump apply. Each flag is cleared before use so it fires
		// once.
		if(PlayService.istabPlaying){
			PlayService.istabPlaying = false;
			setListSelection(0);
			audioPlayer(62,0);
		}else if(PlayService.istabprevPlaying){
			// Backward playback from the next surah's tab resumes at this tab's last aya.
			PlayService.istabprevPlaying = false;
			// With lvsize 12, both selection and audio use index 11.
			setListSelection(lvsize - 1);
			audioPlayer(62,lvsize - 1);
		}else if (ParamService.suraPara == 62){
			// ayaPara is used as a list position; suraPara is reset so the scroll is done once.
			setScrolltoPosition(ParamService.ayaPara);
			ParamService.suraPara = 0;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape and portrait reload identically.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		}else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		}
	}

	@Override
	public void listOnSelected(int tsid, int taid, int position) {

		// Stored in fields; the popup lambdas and resultAfterDownload read these instead of the
		// parameters.
		tsId = tsid;
		taId = taid;

		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@SuppressLint("InflateParams") View pView = inflater.inflate(R.layout.popup_surah, null);
		// Covers the whole window; the transparent background with outside touch enabled lets a
		// tap outside close it.
		final PopupWindow popupWindow = new PopupWindow(pView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(pView, Gravity.CENTER, 0, 0);
		popupWindow.showAsDropDown(pView);

		final TextView popupTitle 	                    = pView.findViewById(R.id.texttitle);
		final LinearLayout LnListenRecitation 			= pView.findViewById(R.id.ln_playmurottal);
		final LinearLayout LnShareAya 					= pView.findViewById(R.id.ln_shareaya);
		final LinearLayout LnAddBookmark 				= pView.findViewById(R.id.ln_tambahbookmark);
		final LinearLayout LnReadingHistory 			= pView.findViewById(R.id.ln_terakhirbaca);
		final LinearLayout LnClose 				        = pView.findViewById(R.id.ln_closepopup);

		// title_surah takes the surah name and the tapped aya number as format arguments.
		@SuppressLint("StringFormatInvalid")
		String textPopupTitle = String.format(getString(R.string.title_surah), "Al-Jumu'ah", taId );
		popupTitle.setText(textPopupTitle);

		LnListenRecitation.setOnClickListener(v -> {
			// A tap on index 0 is ignored and the popup stays open.
			if (position == 0) {
				// Nothing to do when user click the first position on the list view
			} else {
				// Stops current audio and drops any repeat mode, resetting its button, before new
				// playback starts.
				if (PlayService.isplayingAudio) {
					PlayService.releaseMediaPlayer();
					if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
						PlayService.ismultiRepeatAudio = false;
						PlayService.isrepeatAudio = false;
						new SettingLayout(mActivity).RepeatSurahButtonDefault();
					}
				}

				// Local audio for the surah plays at once, with aya 1 mapped to index 0; missing
				// audio hides the player menu, clears isplayingAudio and opens the download popup
				// for this surah and position.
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
					new DownloadSingleSurah(mActivity, tsId, position).showPopup();
				}
				popupWindow.dismiss();
			}
		});

		LnShareAya.setOnClickListener(v -> {
			((SurahActivity) mActivity).OnClickShare(bitmap);
			popupWindow.dismiss();

		});

		LnAddBookmark.setOnClickListener(v -> {

			new BookmarkWindow(mActivity, tsId, taId).showPopup();
			popupWindow.dismiss();
		});

		LnReadingHistory.setOnClickListener(v -> {
			((SurahActivity) mActivity).lastReadAction(tsId,taId);
			popupWindow.dismiss();

		});

		LnClose.setOnClickListener(v -> popupWindow.dismiss());
	}

	@Override
	public void setScrolltoPosition(int paraPos) {
		// Scrolls the item to the top without changing selection or audio.
		linearLayoutManager.scrollToPositionWithOffset(paraPos, 0);
	}

	@Override
	public void setRepeatSelection(int sura, int aya) {
		// Used for range repeat: the aya is both range-marked and selected after playback starts.
		audioPlayer(sura, aya);
		adapter.setSelectionMultiRepeat(aya);
		adapter.setSelection(aya);
		linearLayoutManager.scrollToPositionWithOffset(aya, 0);
	}

	private void setListSelection(int position) {
		// Only the first selection after onResume moves the pager to page 52; the flag is then
		// cleared.
		if (SettingService.istabCurrentTime) {
            //Set current/selected page
            titleIndicator.setCurrentItem(52);
			SettingService.istabCurrentTime = false;
		}
        if (PlayService.ismultiRepeatAudio){
            adapter.setSelectionMultiRepeat(position);
        }
		adapter.setSelection(position);
		linearLayoutManager.scrollToPositionWithOffset(position, 0);
	}

	@Override
	public void resultAfterDownload(int position) {
		//Start playback once the surah audio has been downloaded
		if (mActivity != null) {
			// Same mapping as the Listen action: aya 1 plays index 0, otherwise the list position
			// is the audio index. Nothing happens if mActivity was never set.
			if (taId == 1) {
				//audio for basmallah
				setListSelection(0);
				audioPlayer(tsId, 0);
			} else {
				//audio for other surah
				setListSelection(position);
				audioPlayer(tsId, position);
			}
			new SettingLayout(mActivity).ShowMenuMediaPlayer();
		}

	}

	private List<Surah> getSurahList() {
		try {
			// Blocks until the task delivers its list; on either caught exception it prints the
			// trace and returns null.
			return	new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void audioPlayer(int surah, int aya) {

		try {
			// A failed start is only printed; the listener below is still set on
			// PlayService.mediaPlayer.
			PlayService.playAudio(mActivity, surah, aya);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// surah and aya are captured per call, so each completion knows which aya just ended.
		PlayService.mediaPlayer.setOnCompletionListener(mp -> {

			// Precedence is single repeat, then range repeat, then ordinary continuation. With
			// startrepeat 2 and endrepeat 4, ending aya 4 restarts at 2 and reselects it, while
			// ending aya 3 falls through to continuesPlay.
			if (PlayService.isrepeatAudio) {
				PlayService.releaseMediaPlayer();
				audioPlayer(surah, aya);

				if (SettingService.istabCurrentTime) {
					titleIndicator.setCurrentItem(52);
					SettingService.istabCurrentTime = false;
				}
				adapter.setSelectionRepeat(aya);
				adapter.setSelection(aya);

			} else if(PlayService.ismultiRepeatAudio) {
				if (aya == PlayService.endrepeat){
					PlayService.releaseMediaPlayer();
					audioPlayer(surah,PlayService.startrepeat);
					if (SettingService.istabCurrentTime) {
						titleIndicator.setCurrentItem(52);
						SettingService.istabCurrentTime = false;
					}
					setListSelection(PlayService.startrepeat);
				}else {
					continuesPlay(surah, aya);
				}
			}else {
				continuesPlay(surah, aya);
			}
		});
	}

	private void continuesPlay(int surah, int aya) {
		// When isplayingAudio is false, the player is released and the highlight cleared.
		if (PlayService.isplayingAudio) {
            int i;
            if (PlayService.isprevAudio) {
                if (aya == 0) {
                	// Last ayat no 0, go to tab 53/previous surah when user touch prev button
                    if (!new LocalAudioManager(mActivity).checkStatusFiles(surah - 1)) {
                        //Todo Do you want to listen to verses of the previous surah, but no audio already exist
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }
                    // At index 0 going back, the previous page is flagged with istabprevPlaying
                    // and the pager moves to page 53; the menu is hidden first if surah - 1 has no
                    // local audio.
                    PlayService.istabprevPlaying = true;
                    titleIndicator.setCurrentItem(53);
                    return;
                } else {
                    //Prev ayat/decrement
                    i = aya - 1;
                }
            } else {
                //Next ayat/increment
                i = aya + 1;
            }

            // Valid indices are 0 to lvsize - 1. With lvsize 12, ending index 11 going forward
            // gives i = 12, so playback leaves this tab: the menu is hidden if surah + 1 lacks
            // local audio, selection is cleared, istabPlaying is set and the pager moves to page
            // 51.
            if (i < lvsize){
                PlayService.releaseMediaPlayer();
                setListSelection(i);
                audioPlayer(surah,i);
            } else {
                //Todo Do you want to listen to verses of the next surah, but no audio already exist
                if (!new LocalAudioManager(mActivity).checkStatusFiles(surah + 1)) {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                }
                PlayService.releaseMediaPlayer();
                adapter.setClearSelected();
                PlayService.istabPlaying = true;
                //Move to next page
                titleIndicator.setCurrentItem(51);
            }
        }else {
            PlayService.releaseMediaPlayer();
            adapter.setClearSelected();
        }
	}
}
