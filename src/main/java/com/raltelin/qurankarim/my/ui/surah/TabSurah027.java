/*
 * Shows the verse list for surah_027 in a RecyclerView inside one pager page and drives
 * verse-by-verse audio playback for it. A verse tap opens a popup whose actions play, share,
 * bookmark or mark the verse as last read. Playback goes through PlayService's static player and
 * flags, which this fragment reads and writes alongside other tabs. audioPlayer attaches a
 * completion listener that picks the next step: repeat the same verse, loop a start–end range,
 * step forward or back, or hand playback to another pager page by setting a PlayService flag and
 * changing the pager item. onResume reloads the list and either resumes a handed-off playback from
 * position 0 or scrolls to a position requested through ParamService.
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
import android.view.ViewGroup.LayoutParams;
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

@SuppressWarnings("all")
public class TabSurah027 extends Fragment
		implements FragmentInterface {
	
	/**
	 * Verse rows from getSurahList, reloaded on every resume and orientation change; null when
	 * loading fails.
	 */
	private List<Surah> mSurahList;
	/**
	 * Host activity set in onAttach; every view lookup, popup and service call in this fragment
	 * goes through it.
	 */
	private Activity mActivity;
	private RecyclerView mRecyclerView;
	private SurahRecyclerViewAdapter adapter;
	private CustomLayoutManager linearLayoutManager;
	/**
	 * Pager looked up in the activity layout (R.id.titles), not in this fragment's view; playback
	 * changes its page to hand off.
	 */
	private ViewPager titleIndicator;
	/**
	 * tsId and taId hold the sura and aya of the last tapped row for the popup actions and
	 * resultAfterDownload; lvsize is the adapter's item count taken once at creation and bounds
	 * the stepping in audioPlayer.
	 */
	private int tsId, taId, lvsize, basmallah;
	private String surahname, surahplace, ayacount, surahno;
	/**
	 * Row image delivered with the last item click, passed unchanged to the share action.
	 */
	private Bitmap bitmap;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates; the list is wired in onActivityCreated, which finds its views through the
		// activity.
		return inflater.inflate(R.layout.tab_surah_027, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Metadata that getSurahList hands to ReadJsonSurahAsyntask, so it must be set before the
		// first load below.
		surahno = "surah_027";
		basmallah = 1;
		surahplace = "Mekah";
		surahname = "Semut";
		ayacount = "93 Ayat";
		
		titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);
		
		// Loads synchronously and passes whatever comes back, null on failure, to the adapter.
		mSurahList = getSurahList();
		adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
		linearLayoutManager = new CustomLayoutManager(mActivity);
		mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_027);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(adapter);
		// Counted only here; later swaps in onResume and onConfigurationChanged do not refresh it.
		lvsize = adapter.getItemCount();
		
		// The click hands over the adapter position as ayatId; sura and aya numbers come from the
		// adapter, and the position itself becomes listOnSelected's status.
		adapter.setOnItemClickListener((view, ayatId, bitmap) -> {
			this.bitmap = bitmap;
			listOnSelected(adapter.getSura(ayatId), adapter.getAya(ayatId), ayatId);
		});
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// onAttach runs before onActivityCreated, so mActivity is set before the list is built;
		// the cast requires an Activity host.
		mActivity = (Activity) context;
	}
	
	@Override
	public void onDestroyView() {
		// Detaches the adapter from the RecyclerView before the view is torn down.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mSurahList = getSurahList();
		adapter.swap(mSurahList);
		
		// Arms the one-shot pager move checked in setListSelection and the completion listener,
		// once per resume.
		SettingService.istabCurrentTime = true;
		
		// Another page sets istabPlaying when its playback runs off the end of its list; this page
		// clears it and starts surah 27 at position 0. Otherwise a pending jump naming surah 27 in
		// ParamService.suraPara scrolls to ayaPara and is cleared so it fires once.
		if (PlayService.istabPlaying) {
			PlayService.istabPlaying = false;
			setListSelection(0);
			audioPlayer(27, 0);
		} else if (ParamService.suraPara == 27) {
			setScrolltoPosition(ParamService.ayaPara);
			ParamService.suraPara = 0;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		
		// Configuration.ORIENTATION_LANDSCAPE is 2 and ORIENTATION_PORTRAIT is 1; both reload and
		// swap the list the same way, and other values do nothing.
		if (newConfiguration.orientation == 2) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		} else if (newConfiguration.orientation == 1) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		}
		
	}
	
	@Override
	public void listOnSelected(int surahpos, int ayapos, int status) {
		// Kept in fields because the click lambdas below and a later resultAfterDownload read them
		// after this method returns.
		tsId = surahpos;
		taId = ayapos;
		
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_surah, null);
		// Full-screen popup over a transparent background, shown centred.
		final PopupWindow window = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		window.showAtLocation(layout, Gravity.CENTER, 0, 0);
		window.showAsDropDown(layout);
		
		TextView texttitle = (TextView) layout.findViewById(R.id.texttitle);
		// Fills R.string.title_surah with the fixed surah name and the aya number taId.
		texttitle.setText(String.format(getString(R.string.title_surah), "An-Naml", taId));
		
		LinearLayout ln_playmurottal = (LinearLayout) layout.findViewById(R.id.ln_playmurottal);
		ln_playmurottal.setOnClickListener(v -> {
			
			// status is the tapped adapter position, so for position 0 the play action does
			// nothing and the popup stays open.
			if (status != 0) {
				
				// Stopping current audio also turns off single and range repeat and resets the
				// repeat button, so the new verse plays straight through.
				if (PlayService.isplayingAudio) {
					PlayService.releaseMediaPlayer();
					if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
						PlayService.ismultiRepeatAudio = false;
						PlayService.isrepeatAudio = false;
						new SettingLayout(mActivity).RepeatSurahButtonDefault();
					}
				}
				
				// With the surah's audio files present, play starts here: taId 1 selects position
				// 0 and plays aya 0, any other aya selects row status and plays taId. Example:
				// tapping the row with aya 5 selects that row and plays aya 5.
				if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
					
					if (taId == 1) {
						setListSelection(0);
						audioPlayer(tsId, 0);
					} else {
						setListSelection(status);
						audioPlayer(tsId, taId);
					}
					new SettingLayout(mActivity).ShowMenuMediaPlayer();
				} else {
					
					// Without the files the player menu is hidden, playback is marked stopped and
					// a download popup opens with tsId and status.
					new SettingLayout(mActivity).HideMenuMediaPlay();
					PlayService.isplayingAudio = false;
					new DownloadSingleSurah(mActivity, tsId, status).showPopup();
				}
				
				window.dismiss();
			}
		});
		
		LinearLayout ln_shareaya = (LinearLayout) layout.findViewById(R.id.ln_shareaya);
		// Shares the bitmap from the latest item click through the host, which must be a
		// SurahActivity.
		ln_shareaya.setOnClickListener(v -> {
			((SurahActivity) mActivity).OnClickShare(bitmap);
			window.dismiss();
		});
		
		LinearLayout ln_tambahbookmark = (LinearLayout) layout.findViewById(R.id.ln_tambahbookmark);
		ln_tambahbookmark.setOnClickListener(v -> {
			// Bookmark and last-read both use tsId and taId from this tap.
			new BookmarkWindow(mActivity, tsId, taId).showPopup();
			window.dismiss();
		});
		
		LinearLayout ln_terakhirbaca = (LinearLayout) layout.findViewById(R.id.ln_terakhirbaca);
		ln_terakhirbaca.setOnClickListener(v -> {
			
			((SurahActivity) mActivity).lastReadAction(tsId, taId);
			window.dismiss();
		});
		
		LinearLayout ln_closepopup = (LinearLayout) layout.findViewById(R.id.ln_closepopup);
		ln_closepopup.setOnClickListener(v -> window.dismiss());
	}
	
	@Override
	public void setScrolltoPosition(int surahposition) {
		// Puts the given position at the top of the list with offset 0.
		linearLayoutManager.scrollToPositionWithOffset(surahposition, 0);
	}
	
	@Override
	public void setRepeatSelection(int surah, int aya) {
		
		// Range-repeat entry point: plays the aya, marks it as range-repeat and selected, and
		// scrolls it to the top without touching the pager.
		audioPlayer(surah, aya);
		adapter.setSelectionMultiRepeat(aya);
		adapter.setSelection(aya);
		linearLayoutManager.scrollToPositionWithOffset(aya, 0);

	}
	
	private void setListSelection(int position) {
		// The pager moves to page index 87 only on the first selection after onResume; clearing
		// the flag keeps later selections from moving it again.
		if (SettingService.istabCurrentTime) {
			titleIndicator.setCurrentItem(87);
			SettingService.istabCurrentTime = false;
		}
		
		// Range-repeat marking is added only while multi-repeat is on; the plain selection and
		// scroll always happen.
		if (PlayService.ismultiRepeatAudio) {
			adapter.setSelectionMultiRepeat(position);
		}
		
		adapter.setSelection(position);
		linearLayoutManager.scrollToPositionWithOffset(position, 0);
	}
	
	@Override
	public void resultAfterDownload(int status) {
		
		// Skipped with no activity attached. taId from the last tap decides: 1 starts at position
		// 0, otherwise status is both the selected row and the aya played.
		if (mActivity != null) {
			if (taId == 1) {
				setListSelection(0);
				audioPlayer(tsId, 0);
			} else {
				setListSelection(status);
				audioPlayer(tsId, status);
			}
			
			new SettingLayout(mActivity).ShowMenuMediaPlayer();
		}
		
	}
	
	private List<Surah> getSurahList() {
		
		try {
			
			// execute().get() waits for the task's result on the calling thread, so the list is
			// complete when this returns.
			return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
			
		} catch (ExecutionException e) {
			
			e.printStackTrace();
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
		
		// Either exception is printed and the caller receives null.
		return null;
		
	}
	
	private void audioPlayer(int sura, int aya) {
		
		try {
			PlayService.playAudio(mActivity, sura, aya);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Each call registers a fresh listener on PlayService.mediaPlayer that captures sura and
		// aya, so each finished verse decides the next step from those values.
		PlayService.mediaPlayer.setOnCompletionListener(mp -> {
			
			// Single repeat restarts the same aya and marks it repeated; the pager moves only if
			// this resume has not moved it yet.
			if (PlayService.isrepeatAudio) {
				PlayService.releaseMediaPlayer();
				audioPlayer(sura, aya);
				
				if (SettingService.istabCurrentTime) {
					titleIndicator.setCurrentItem(87);
					SettingService.istabCurrentTime = false;
				}
				adapter.setSelectionRepeat(aya);
				adapter.setSelection(aya);
				
			} else {
				if (PlayService.ismultiRepeatAudio) {
					// Range repeat reaching endrepeat jumps back to startrepeat. Example:
					// startrepeat 3 and endrepeat 6, so after aya 6 ends, playback restarts at 3
					// and row 3 is selected.
					if (aya == PlayService.endrepeat) {
						PlayService.releaseMediaPlayer();
						audioPlayer(sura, PlayService.startrepeat);
						
						if (SettingService.istabCurrentTime) {
							titleIndicator.setCurrentItem(87);
							SettingService.istabCurrentTime = false;
						}
						
						setListSelection(PlayService.startrepeat);
					} else {
						
						// isplayingAudio false means playback was stopped, so the player is
						// released and the highlight cleared instead of advancing.
						if (!PlayService.isplayingAudio) {
							PlayService.releaseMediaPlayer();
							adapter.setClearSelected();
						} else {
							
							int nextpos;
							// Stepping back from aya 0 leaves this list: the player menu is hidden
							// if the previous surah's files are missing, istabprevPlaying is set,
							// the pager moves to page 88 and the listener returns.
							if (PlayService.isprevAudio) {
								if (aya == 0) {
									
									if (!new LocalAudioManager(mActivity).checkStatusFiles(sura - 1)) {
										new SettingLayout(mActivity).HideMenuMediaPlay();
									}
									
									PlayService.istabprevPlaying = true;
									titleIndicator.setCurrentItem(88);
									return;
									
								} else {
									nextpos = aya - 1;
								}
							} else {
								nextpos = aya + 1;
							}
							
							// A step stays in this list while nextpos is below lvsize. Example:
							// lvsize 10 and aya 9 give nextpos 10, so the player is released, the
							// selection cleared, istabPlaying set and the pager moved to page 86;
							// a fragment resumed with istabPlaying starts at position 0, as
							// onResume above does.
							if (nextpos < lvsize) {
								PlayService.releaseMediaPlayer();
								setListSelection(nextpos);
								audioPlayer(sura, nextpos);
							} else {
								if (!new LocalAudioManager(mActivity).checkStatusFiles(sura + 1)) {
									new SettingLayout(mActivity).HideMenuMediaPlay();
								}
								
								PlayService.releaseMediaPlayer();
								adapter.setClearSelected();
								PlayService.istabPlaying = true;
								titleIndicator.setCurrentItem(86);
							}
							
						}
					}
				} else {
					// Without range repeat the same stepping applies: forward by default, backward
					// when isprevAudio is set, with the same page 88 and 86 handoffs at either
					// end.
					if (!PlayService.isplayingAudio) {
						PlayService.releaseMediaPlayer();
						adapter.setClearSelected();
					} else {
						
						int nextpos;
						if (!PlayService.isprevAudio) {
							nextpos = aya + 1;
						} else {
							if (aya == 0) {
								
								if (!new LocalAudioManager(mActivity).checkStatusFiles(sura - 1)) {
									new SettingLayout(mActivity).HideMenuMediaPlay();
								}
								
								PlayService.istabprevPlaying = true;
								titleIndicator.setCurrentItem(88);
								return;
								
							} else {
								nextpos = aya - 1;
							}
						}
						
						if (nextpos < lvsize) {
							PlayService.releaseMediaPlayer();
							setListSelection(nextpos);
							audioPlayer(sura, nextpos);
						} else {
							
							// The next surah's files are checked only to decide whether the player
							// menu stays visible; the handoff happens either way.
							if (!new LocalAudioManager(mActivity).checkStatusFiles(sura + 1)) {
								new SettingLayout(mActivity).HideMenuMediaPlay();
							}
							
							PlayService.releaseMediaPlayer();
							adapter.setClearSelected();
							PlayService.istabPlaying = true;
							titleIndicator.setCurrentItem(86);
						}
						
					}
				}
			}
		});
		
	}
	
}
