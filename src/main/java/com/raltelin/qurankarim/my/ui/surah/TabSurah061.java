/*
 * Shows one surah as a scrollable list of ayat inside a ViewPager tab and plays its recitation aya
 * by aya. onActivityCreated loads the ayat from JSON, binds them to a RecyclerView and routes item
 * taps to listOnSelected, whose popup offers playback, sharing, bookmarking and marking the last
 * read aya. Playback state lives in static fields of PlayService, SettingService and ParamService
 * that other tabs also use. audioPlayer, continuesPlay and onResume hand playback to neighbouring
 * pages by setting flags and switching the ViewPager page. This tab selects page 53 for itself,
 * moves to page 52 when playback runs past the last aya, and moves to page 54 when going back from
 * index 0.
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

public class TabSurah061 extends Fragment implements FragmentInterface {

	/**
	 * Filled in onActivityCreated and passed together to ReadJsonSurahAsyntask on every reload, so
	 * they must be set before the first getSurahList call.
	 */
	private String surahno, surahplace, surahname, ayacount;
	/**
	 * tsId and taId hold the surah and aya of the last tapped item and are read later by the popup
	 * actions and resultAfterDownload; lvsize is the item count taken after the first load and
	 * bounds forward playback in continuesPlay.
	 */
	private int tsId, taId, basmallah, lvsize;
	private RecyclerView mRecyclerView;
	private CustomLayoutManager linearLayoutManager;
	private List<Surah> mSurahList;
	private SurahRecyclerViewAdapter adapter;
	private Activity mActivity;
    private ViewPager titleIndicator;
	/**
	 * Bitmap handed over by the adapter with the last tap; the share action passes it to
	 * SurahActivity.
	 */
	private Bitmap bitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle  savedInstanceState) {

		return inflater.inflate(R.layout.tab_surah_061, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		surahno		= "surah_061";
		basmallah	= 1;
		surahplace	= "Madinah";
		surahname	= "Barisan";
		ayacount	= "14 Ayat";

        // The ViewPager is in the host activity's layout rather than this fragment's view, so it
        // is looked up through mActivity.
        titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);

		// Must run after the surah fields above are set, since getSurahList reads them.
		mSurahList = getSurahList();

		adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
		linearLayoutManager = new CustomLayoutManager(mActivity);
		mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_061);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(adapter);

		// Taken once here; later reloads in onResume and onConfigurationChanged swap lists without
		// changing lvsize.
		lvsize = adapter.getItemCount();

		// The adapter supplies the surah and aya of the tapped item; the bitmap is kept so the
		// share action can use it after the popup opens.
		adapter.setOnItemClickListener((view, position, mBitmap) -> {
            this.bitmap = mBitmap;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must be an Activity; the share and last-read actions further cast it to
		// SurahActivity.
		mActivity= (Activity) activity;

	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter from the list found in onActivityCreated before the view is torn
		// down.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		mSurahList = getSurahList();
		adapter.swap(mSurahList);

		// Lets the next setListSelection or repeat callback move the ViewPager to this tab's page
		// exactly once.
		SettingService.istabCurrentTime = true;

		// istabPlaying is set by continuesPlay when playback runs off the end of a tab's list;
		// here it restarts surah 61 at index 0. Otherwise a pending ParamService request scrolls
		// to ayaPara, and suraPara is reset so the scroll happens only once.
		if(PlayService.istabPlaying){
			PlayService.istabPlaying = false;
			setListSelection(0);
			audioPlayer(61,0);
		}else if (ParamService.suraPara == 61){
			setScrolltoPosition(ParamService.ayaPara);
			ParamService.suraPara = 0;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations reload the list the same way.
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

		// Kept in fields because the click lambdas and resultAfterDownload read tsId and taId
		// rather than the parameters.
		tsId = tsid;
		taId = taid;

		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@SuppressLint("InflateParams") View pView = inflater.inflate(R.layout.popup_surah, null);
		// Full-screen popup; the transparent background together with outside touch lets a tap
		// outside the content dismiss it.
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

		// title_surah is formatted with the surah name and the tapped aya number.
		@SuppressLint("StringFormatInvalid")
		String textPopupTitle = String.format(getString(R.string.title_surah), "As-Saff", taId );
		popupTitle.setText(textPopupTitle);

		LnListenRecitation.setOnClickListener(v -> {
            // Position 0 does nothing and leaves the popup open.
            if (position == 0) {
                // Nothing to do when user click the first position on the list view
            } else {
                // A running recitation is stopped first; single or range repeat is switched off
                // and its button reset, so the new playback starts in plain sequential mode.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }

                // With the surah's audio on the device, aya 1 starts at list and audio index 0 and
                // any other aya plays at its own number; without it, the media menu is hidden,
                // isplayingAudio cleared and a download popup opened for this surah and position.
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
		// Offset 0 puts the item at the top edge of the list.
		linearLayoutManager.scrollToPositionWithOffset(paraPos, 0);
	}

	@Override
	public void setRepeatSelection(int sura, int aya) {
		// Playback starts first, then the item is marked both as range-repeat and as selected and
		// scrolled to the top.
		audioPlayer(sura, aya);
		adapter.setSelectionMultiRepeat(aya);
		adapter.setSelection(aya);
		linearLayoutManager.scrollToPositionWithOffset(aya, 0);
	}

	private void setListSelection(int position) {
		// istabCurrentTime stays true only until the first selection after onResume, so the switch
		// to page 53 happens once and later selections only move the highlight.
		if (SettingService.istabCurrentTime) {
            //Set current/selected page
            titleIndicator.setCurrentItem(53);
			SettingService.istabCurrentTime = false;
		}
        // The range highlight is updated only while range repeat is on.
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
			// Skipped entirely if mActivity was never set. As in the Listen action, aya 1 maps to
			// index 0; otherwise the list position serves as both selection and audio aya.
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
			// execute().get() blocks the caller until the task returns its list; on
			// ExecutionException or InterruptedException the trace is printed and null is
			// returned, which callers pass on to the adapter.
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
			// Errors from playAudio are only printed; the completion listener below is still
			// attached to whatever PlayService.mediaPlayer holds.
			PlayService.playAudio(mActivity, surah, aya);

		} catch (Exception e) {
			e.printStackTrace();
		}

        // The listener captures this call's surah and aya, so each finished aya knows which one it
        // follows.
        PlayService.mediaPlayer.setOnCompletionListener(mp -> {

            // Single repeat replays the same aya. Range repeat jumps from endrepeat back to
            // startrepeat: with startrepeat 3 and endrepeat 5, finishing aya 5 restarts at 3,
            // while finishing aya 4 goes through continuesPlay to 5. Otherwise play moves on.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(surah, aya);

                if (SettingService.istabCurrentTime) {
                    titleIndicator.setCurrentItem(53);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(aya);
                adapter.setSelection(aya);

            } else if(PlayService.ismultiRepeatAudio) {
                if (aya == PlayService.endrepeat){
                    PlayService.releaseMediaPlayer();
                    audioPlayer(surah,PlayService.startrepeat);
                    if (SettingService.istabCurrentTime) {
                        titleIndicator.setCurrentItem(53);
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
        // When isplayingAudio is false, playback stops and the highlight is cleared instead of
        // advancing.
        if (PlayService.isplayingAudio){
            int i;
            if (PlayService.isprevAudio) {
                if (aya == 0){
                    // Last ayat no 0, go to tab 54/previous surah when user touch prev button
                    if (!new LocalAudioManager(mActivity).checkStatusFiles(surah-1)){
                        //Todo Do you want to listen to verses of the previous surah, but no audio already exist
                        new SettingLayout(mActivity).HideMenuMediaPlay();
                    }
                    // Going back from index 0 leaves this surah: istabprevPlaying is raised for
                    // the previous page and the pager moves to page 54, after the menu is hidden
                    // if surah - 1 has no local audio.
                    PlayService.istabprevPlaying = true;
                    titleIndicator.setCurrentItem(54);
                    return;
                }else {
                    //Prev ayat/decrement
                    i = aya - 1;
                }
            } else {
                //Next ayat/increment
                i = aya + 1;
            }

            // Indices run 0 to lvsize - 1. With lvsize 15, finishing index 14 going forward gives
            // i = 15, which leaves this surah: the menu is hidden if surah + 1 lacks local audio,
            // selection is cleared, istabPlaying is set and the pager moves to page 52.
            if (i < lvsize){
                PlayService.releaseMediaPlayer();
                setListSelection(i);
                audioPlayer(surah,i);
            } else {
                //Todo Do you want to listen to verses of the next surah, but no audio already exist
                if (!new LocalAudioManager(mActivity).checkStatusFiles(surah + 1)){
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                }
                PlayService.releaseMediaPlayer();
                adapter.setClearSelected();
                PlayService.istabPlaying = true;
                //Move to next page
                titleIndicator.setCurrentItem(52);
            }
        }else {
            PlayService.releaseMediaPlayer();
            adapter.setClearSelected();
        }
	}
}
