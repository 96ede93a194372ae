/*
 * Shows surah 107 as a scrolling list of ayat in a ViewPager tab, with a popup on each row for
 * playing, sharing, bookmarking and marking the last read spot. The list comes from
 * ReadJsonSurahAsyntask and goes to SurahRecyclerViewAdapter; it is loaded in onActivityCreated
 * and reloaded on every resume and orientation change. Playback is a chain: audioPlayer starts
 * PlayService and installs a completion listener that picks the next aya from the static repeat,
 * multi-repeat and previous flags, then calls audioPlayer again. Running off either end of the
 * list sets a PlayService flag and moves the pager to a neighbouring page. onResume here starts at
 * aya 0 when it finds istabPlaying set.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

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

@SuppressWarnings("deprecation")
public class TabSurah107 extends Fragment implements FragmentInterface{
	
	/**
	 * The activity's pager; moved to page 7 on the first row selection after a resume, and to page
	 * 6 or 8 when playback leaves either end of this list.
	 */
	private ViewPager titleIndicator;
	
	/**
	 * Host activity stored in onAttach; every view lookup, popup, service helper and dialog in
	 * this class goes through it.
	 */
	private Activity mActivity;
	
	private RecyclerView mRecyclerView;
	
	private CustomLayoutManager linearLayoutManager;
	
	private SurahRecyclerViewAdapter adapter;
	
	/**
	 * Row image handed over by the last item click, used by the popup's share action.
	 */
	private Bitmap bitmap;
	
	//list
	private int lvsize;
	/**
	 * Surah and aya of the last tapped row, set by listOnSelected and read by the popup handlers
	 * and resultAfterDownload.
	 */
	private int tsId;
	private int taId;
	
	//read json
	private List<Surah> mSurahList;
	
	/**
	 * Arguments for ReadJsonSurahAsyntask; they must be set before the first getSurahList call.
	 */
	private String surahno, surahplace, surahname, ayacount;
	private int basmallah;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		 View view = inflater.inflate(R.layout.tab_surah_107, container, false);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Set before getSurahList below, which passes these values to the reader task.
		surahno = "surah_107";
		basmallah = 1;
		surahplace = "Mekah";
		surahname = "Barangan Berguna";
		ayacount = "7 Ayat";
		
		// Views are looked up on the activity, so the pager and the list id must already be in the
		// activity's view tree here.
		titleIndicator = (ViewPager)mActivity.findViewById(R.id.titles);
		
		mSurahList = getSurahList();
		
		adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
		
		linearLayoutManager = new CustomLayoutManager(mActivity);
		
		mRecyclerView = (RecyclerView)mActivity.findViewById(R.id.lv_surah_107);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(adapter);
		
		// The row count is read once here and bounds the forward step in mediaNext; later swaps in
		// onResume and onConfigurationChanged do not update it.
		lvsize = adapter.getItemCount();
		
		// Each tap keeps the row's image for sharing and opens the action popup with that row's
		// surah, aya and position.
		adapter.setOnItemClickListener(new SurahRecyclerViewAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position, Bitmap bitmap) {
				TabSurah107.this.bitmap = bitmap;
				listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
			}
		});
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Stored before onActivityCreated, which needs it for every lookup.
		mActivity = (Activity) context;
	}
	
	@Override
	public void onDestroyView() {
		
		// Detaches the adapter before the view goes away, so the RecyclerView no longer references
		// it.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list on each return to the tab, then arms istabCurrentTime so the next
		// setListSelection moves the pager once.
		mSurahList = getSurahList();
		adapter.swap(mSurahList);
		
		SettingService.istabCurrentTime = true;
		
		// Set by a tab whose playback ran past its last row; clearing it first makes the hand-off
		// run once, and playback restarts here at row 0 and aya 0.
		if (PlayService.istabPlaying) {
			PlayService.istabPlaying = false;
			
			int ayno = 0;
			int no = 107;
			setListSelection(ayno);
			
			audioPlayer(no, ayno);
			
		} else {
			
			// A suraPara of 107 is a pending jump to ayaPara. Resetting it to 0 makes the jump
			// happen once.
			if (ParamService.suraPara == 107) {
				setScrolltoPosition(ParamService.ayaPara);
				ParamService.suraPara = 0;
			}
			
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations reload and swap the list; any other orientation value leaves the
		// adapter as it is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		}
	}
	
	@Override
	public void listOnSelected(int surah, int ayah, int position) {
		// Kept in fields so the popup's click handlers and a later resultAfterDownload use the
		// latest tapped aya.
		tsId = surah;
		taId = ayah;
		
		LayoutInflater layoutInflater
		= (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_surah, null);
		
		// Full-screen popup with a transparent background that closes on a touch outside it.
		final PopupWindow popupWindow = new PopupWindow(popupView,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		popupWindow.showAsDropDown(popupView);
		
		TextView texttitle = (TextView)popupView.findViewById(R.id.texttitle);
		// Fills R.string.title_surah with the surah name and the tapped aya number.
		texttitle.setText(String.format(getString(R.string.title_surah), "Al-Ma'un", taId));
		
		LinearLayout ln_playmurottal = (LinearLayout)popupView.findViewById(R.id.ln_playmurottal);
		ln_playmurottal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Row 0 has no play action: the tap does nothing and the popup stays open.
				if (position != 0) {
					// Running audio is released first, and any repeat or multi-repeat mode is
					// switched off with its button reset, so the new play runs forward normally.
					if (PlayService.isplayingAudio) {
						PlayService.releaseMediaPlayer();
						
						if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
							PlayService.ismultiRepeatAudio = false;
							PlayService.isrepeatAudio = false;
							
							new SettingLayout(mActivity).RepeatSurahButtonDefault();
						}
					}
					
					// Plays only when this surah's audio files are present; otherwise the player
					// menu is hidden, isplayingAudio is cleared and the download popup opens for
					// this surah and row.
					boolean cekstate = new LocalAudioManager(mActivity).checkStatusFiles(tsId);
					
					if (cekstate) {
						// An aya of 1 starts at row 0 with aya index 0; any other aya selects its
						// tapped row and plays aya taId.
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
			}
		});
		
		LinearLayout ln_shareaya = (LinearLayout)popupView.findViewById(R.id.ln_shareaya);
		// Shares the bitmap from the last row click through SurahActivity, so the host must be a
		// SurahActivity.
		ln_shareaya.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				((SurahActivity)mActivity).OnClickShare(bitmap);
				
				popupWindow.dismiss();
			}
		});
		
		LinearLayout ln_tambahbookmark = (LinearLayout)popupView.findViewById(R.id.ln_tambahbookmark);
		ln_tambahbookmark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Opens the bookmark dialog for the stored surah and aya.
				new BookmarkWindow(mActivity, TabSurah107.this.tsId, TabSurah107.this.taId).showPopup();
				
				popupWindow.dismiss();
			}
		});
		
		LinearLayout ln_terakhirbaca = (LinearLayout)popupView.findViewById(R.id.ln_terakhirbaca);
		// Records the stored surah and aya as the last read spot through the host activity.
		ln_terakhirbaca.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				((SurahActivity)mActivity).lastReadAction(tsId, taId);
				
				popupWindow.dismiss();
				
			}
		});
		
		LinearLayout ln_closepopup = (LinearLayout)popupView.findViewById(R.id.ln_closepopup);
		ln_closepopup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				popupWindow.dismiss();
				
			}
		});
		
	}
	
	/**
	 * Set Scroll To Position
	 * 
	 * @param scrolltoposition
	 */
	@Override
	public void setScrolltoPosition(int scrolltoposition) {
		// Offset 0 puts the row at the top edge; onResume uses this for the pending ParamService
		// jump.
		linearLayoutManager.scrollToPositionWithOffset(scrolltoposition, 0);
	}
	
	/**
	 * Set repeat position at listview
	 * 
	 * @param surah
	 * @param aya
	 */
	@Override
	public void setRepeatSelection(int surah, int aya) {
		
		// Starts audio for the aya, then gives its row the multi-repeat highlight and the
		// selection and scrolls it to the top; aya doubles as the row index.
		audioPlayer(surah, aya);
		
		adapter.setSelectionMultiRepeat(aya);
		adapter.setSelection(aya);
		linearLayoutManager.scrollToPositionWithOffset(aya, 0);
	}
	
	/**
	 * Set listview position
	 * 
	 * @param position
	 */
	private void setListSelection(int position) {
		
		// Moves the pager to page 7 only on the first selection after onResume armed the flag,
		// then clears it.
		if (SettingService.istabCurrentTime) {
			titleIndicator.setCurrentItem(7);
			SettingService.istabCurrentTime = false;
		}
		
		// During multi-repeat the row also gets the range highlight.
		if (PlayService.ismultiRepeatAudio) {
			adapter.setSelectionMultiRepeat(position);
		}
		adapter.setSelection(position);
		linearLayoutManager.scrollToPositionWithOffset(position, 0);
		
	}
	
	/**
	 * Result after download
	 * 
	 * @param positions
	 */
	@Override
	public void resultAfterDownload(int positions) {
		
		// Skips the work when the fragment no longer has an activity.
		if (mActivity != null) {
			
			// Same start rule as the play action, except that positions, not taId, is passed as
			// the aya index.
			if (taId == 1) {
				setListSelection(0);
				audioPlayer(tsId, 0);
			} else {
				setListSelection(positions);
				audioPlayer(tsId, positions);
			}
			
			new SettingLayout(mActivity).ShowMenuMediaPlayer();
		}
		
	}
	
	/**
	 * Read json file
	 */
	private List<Surah> getSurahList() {
		
		// Stays null if the task fails or the wait is interrupted, and that null goes straight to
		// the adapter.
		List<Surah> surahlist = null;
		
		try {
			// get() blocks the calling thread until the task finishes, so the list is complete
			// when this returns.
			surahlist = (List<Surah>) new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount)
					.execute(new String[0]).get();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return surahlist;
	}
	
	/**
	 * Mediaplayer
	 * 
	 * @param surah
	 * @param aya
	 */
	private void audioPlayer(final int surah, final int aya) {
		
		try {
			// Errors from starting playback are only logged; the listener below is still set on
			// PlayService.mediaPlayer.
			PlayService.playAudio(mActivity, surah, aya);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each call installs a fresh listener that captures this surah and aya, so every finished
		// aya picks the next one and calls audioPlayer again.
		PlayService.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer arg0) {
				// Single repeat replays the same aya and keeps the repeat highlight on its row.
				if (PlayService.isrepeatAudio) {
					PlayService.releaseMediaPlayer();
					
					int nosurah = surah;
					int noaya = aya;
					
					audioPlayer(nosurah, noaya);
					
					if (SettingService.istabCurrentTime) {
						titleIndicator.setCurrentItem(7);
						SettingService.istabCurrentTime = false;
					}
					
					adapter.setSelectionRepeat(noaya);
					adapter.setSelection(noaya);
				} else if (PlayService.ismultiRepeatAudio) {
					// Multi-repeat loops the range: with startrepeat 2 and endrepeat 4 the chain
					// plays 2, 3, 4, then jumps back to 2; before the end it steps on as in normal
					// playback.
					if (aya == PlayService.endrepeat) {
						PlayService.releaseMediaPlayer();
						
						int nosura = surah;
						int noaya = PlayService.startrepeat;
						
						audioPlayer(nosura, noaya);
						
						if (SettingService.istabCurrentTime) {
							titleIndicator.setCurrentItem(7);
							SettingService.istabCurrentTime = false;
						}
						setListSelection(noaya);
					} else {
						
						mediaNext();
					}
					
				} else {
					
					mediaNext();
					
				}
				
			}
			
			private void mediaNext() {
				int count;
				
				// Once isplayingAudio is cleared, the chain stops here and the selection is
				// cleared.
				if (!PlayService.isplayingAudio) {
					
					PlayService.releaseMediaPlayer();
					adapter.setClearSelected();
					
				} else {
					
					if (PlayService.isprevAudio) {
						
						// Stepping back from aya 0 leaves this list: the menu is hidden if surah -
						// 1 has no files, istabprevPlaying is set and the pager moves to page 8.
						if (aya == 0) {
							
							boolean cekstate = new LocalAudioManager(mActivity).checkStatusFiles(surah - 1);
							if (!cekstate) {
								new SettingLayout(mActivity).HideMenuMediaPlay();
							}
							
							PlayService.istabprevPlaying = true;
							titleIndicator.setCurrentItem(8);
							return;
						}
						// Example: from aya 3, previous mode gives count 2 and forward mode gives
						// count 4.
						count = aya - 1;
						
					} else {
						count = aya + 1;
					}
					
					// count serves as both row and aya index; a value below lvsize plays within
					// this list.
					if (count < lvsize) {
						PlayService.releaseMediaPlayer();
						
						int nosura = surah;
						int noaya = count;
						
						setListSelection(count);
						audioPlayer(nosura, noaya);
					} else {
						
						// Past the last row the player is released, the selection cleared and
						// istabPlaying set before the pager moves to page 6, the same flag that
						// onResume here turns into a restart at aya 0.
						boolean cekstate = new LocalAudioManager(mActivity).checkStatusFiles(surah + 1);
						if (!cekstate) {
							new SettingLayout(mActivity).HideMenuMediaPlay();
						}
						
						PlayService.releaseMediaPlayer();
						adapter.setClearSelected();
						
						PlayService.istabPlaying = true;
						titleIndicator.setCurrentItem(6);
					}
					
				}
				
			}
			
		});
		
	}
}
