/*
 * Shows one surah's verse list as a tab of a shared title pager, opens an action popup for a
 * tapped verse, and chains verse audio through the static PlayService player. onActivityCreated
 * loads the list with a blocking JSON task, binds it to the RecyclerView, and sends row taps to
 * listOnSelected, whose buttons act on the stored surah and verse ids. audioPlayer starts playback
 * and installs a completion listener that repeats a verse, loops a range, steps to the adjacent
 * verse, or hands playback to a neighbouring tab through PlayService and SettingService flags.
 * onResume reads those flags when this tab becomes visible, including a hand-over that starts from
 * the last verse.
 */
package com.raltelin.qurankarim.my.ui.surah;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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

public class TabSurah098 extends Fragment implements FragmentInterface {

	/**
	 * Surah and verse ids of the last tapped row, set by listOnSelected and read later by the
	 * popup buttons and resultAfterDownload.
	 */
	private int tsId,taId;
	private String surahno,surahplace,surahname,ayacount;
	/**
	 * lvsize is the row count taken once in onActivityCreated and is the bound for stepping
	 * through verses in the completion listener.
	 */
	private int basmallah,lvsize;
	private Activity mActivity;
	private List<Surah> mSurahList;
	private ViewPager titleIndicator;
	private RecyclerView mRecyclerView;
	/**
	 * Row image from the last item click, sent by the share button.
	 */
	private Bitmap bitmap;
	
	private SurahRecyclerViewAdapter adapter;
	private CustomLayoutManager linearLayoutManager;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.tab_surah_098, container, false);
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These values are passed to ReadJsonSurahAsyntask on every reload, so they are set before
		// the first getSurahList call.
		surahno="surah_098";
		basmallah=1;
		surahplace="Madinah";
		surahname="Bukti yang Nyata";
		ayacount="8 Ayat";
		
		// The pager lives in the host activity's layout, so it is looked up through mActivity; its
		// current page picks the visible surah tab.
		titleIndicator= (ViewPager) mActivity.findViewById(R.id.titles);
		mSurahList=getSurahList();
		adapter= new SurahRecyclerViewAdapter(mActivity,mSurahList);
		linearLayoutManager = new CustomLayoutManager(mActivity);
		mRecyclerView= (RecyclerView) mActivity.findViewById(R.id.lv_surah_098);
		mRecyclerView.setLayoutManager(linearLayoutManager);
	    mRecyclerView.setAdapter(adapter);
		// Not refreshed by the swaps in onResume or onConfigurationChanged.
		lvsize= adapter.getItemCount();
		adapter.setOnItemClickListener(new SurahRecyclerViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View itemView, int position,Bitmap bmpv) {
				bitmap=bmpv;
				listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
			}
		});
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Every popup, service call and view lookup uses this activity; the share and last-read
		// buttons further cast it to SurahActivity.
		mActivity = (Activity) activity;
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter when the view is destroyed so the RecyclerView no longer refers to
		// it.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mSurahList = getSurahList();
		adapter.swap(mSurahList);
		// Arms a one-shot pager jump used by setListSelection and the repeat restart below.
		SettingService.istabCurrentTime= true;
		// A tab whose playback ran past its last verse sets istabPlaying before switching pages;
		// this tab then plays from row 0.
		if(PlayService.istabPlaying == true){
			PlayService.istabPlaying=false;
			setListSelection(0);
			audioPlayer(98, 0);
		}else if(PlayService.istabprevPlaying == true){
			PlayService.istabprevPlaying=false;
			setListSelection(lvsize - 1);
			audioPlayer(98, lvsize - 1);
		}else if(ParamService.suraPara == 98){
			setScrolltoPosition(ParamService.ayaPara);
			ParamService.suraPara=0;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations reload and swap the list the same way.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSurahList= getSurahList();
		    adapter.swap(mSurahList);
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        	mSurahList= getSurahList();
		    adapter.swap(mSurahList);
        }
	}

	@Override
	public void listOnSelected(int suraid, int ayaid, final int position) {
		// Kept in fields because the button listeners run later and read these, not the
		// parameters.
		tsId=suraid;
		taId=ayaid;
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_surah, null);
		// Full-screen popup with a transparent background that closes on outside touch; every
		// button dismisses it after acting.
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(popupView, Gravity.CENTER,0,0);
		popupWindow.showAsDropDown(popupView);
		
		final TextView titlePopup = (TextView) popupView.findViewById(R.id.texttitle);
		String tlPopup = getString(R.string.title_surah);
		String tlPopupText = String.format(tlPopup,"Al-Bayyinah",taId);
		titlePopup.setText(tlPopupText);
		
		LinearLayout l0 = (LinearLayout) popupView.findViewById(R.id.ln_playmurottal);
		l0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The play button does nothing for row 0.
				if(position != 0){
					// Current playback is stopped; an active verse or range repeat is switched off
					// and its button reset, so the new verse plays once.
					if (PlayService.isplayingAudio) {
						PlayService.releaseMediaPlayer();
						if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
							PlayService.ismultiRepeatAudio = false;
							PlayService.isrepeatAudio = false;
							SettingLayout SM = new SettingLayout(mActivity);
							SM.RepeatSurahButtonDefault();
						}
					}
					LocalAudioManager SAM = new LocalAudioManager(mActivity);
					Boolean checkFilesStatus = SAM.checkStatusFiles(tsId);

					// Plays only if this surah's files exist locally; otherwise the player menu is
					// hidden, the playing flag cleared and a download popup opened.
					if (checkFilesStatus) {
						// Verse 1 starts from row 0 and audio index 0; any other verse selects its
						// row and plays audio index taId.
						if (taId == 1) {
							setListSelection(0);
							audioPlayer(tsId, 0);
						} else {
							setListSelection(position);
							audioPlayer(tsId, taId);
						}
						SettingLayout sl = new SettingLayout(mActivity);
						sl.ShowMenuMediaPlayer();
					} else {
						SettingLayout sl = new SettingLayout(mActivity);
						sl.HideMenuMediaPlay();
						PlayService.isplayingAudio = false;
						new DownloadSingleSurah(mActivity, tsId, position).showPopup();
					}
					popupWindow.dismiss();
				}
			}
		});

		LinearLayout lnshare = (LinearLayout) popupView.findViewById(R.id.ln_shareaya);
		lnshare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SurahActivity) mActivity).OnClickShare(bitmap);
				popupWindow.dismiss();
			}
		});

		LinearLayout l1 = (LinearLayout) popupView.findViewById(R.id.ln_tambahbookmark);
		l1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new BookmarkWindow(mActivity, tsId, taId).showPopup();
				popupWindow.dismiss();
			}
		});
		
		LinearLayout l3= (LinearLayout) popupView.findViewById(R.id.ln_terakhirbaca);
		l3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SurahActivity) mActivity).lastReadAction(tsId, taId);
				popupWindow.dismiss();
			}
		});
		
		LinearLayout l2 = (LinearLayout) popupView.findViewById(R.id.ln_closepopup);
		l2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}
	
	@Override
	public void setScrolltoPosition(int position) {
		linearLayoutManager.scrollToPositionWithOffset(position, 0);
	}
	
	@Override
	public void setRepeatSelection(int surid, int ayaid) {
		audioPlayer(surid, ayaid);
		adapter.setSelectionMultiRepeat(ayaid);
		adapter.setSelection(ayaid);
		linearLayoutManager.scrollToPositionWithOffset(ayaid, 0);
	}
	
	/**
	 * Marks and scrolls to a row, moving the pager to this tab (page 16) only while the resume
	 * flag is armed.
	 */
	private void setListSelection(int posisi) {
		// page 16 of the title pager is this surah's tab
		if(SettingService.istabCurrentTime==true){
			titleIndicator.setCurrentItem(16);
			SettingService.istabCurrentTime=false;
		}
		// In range-repeat mode the row is also marked as part of the range.
		if (PlayService.ismultiRepeatAudio) {
			adapter.setSelectionMultiRepeat(posisi);
		}
		adapter.setSelection(posisi);
		// Offset 0 places the row at the top of the visible list.
		linearLayoutManager.scrollToPositionWithOffset(posisi, 0);
	}

	@Override
	public void resultAfterDownload(int posisi) {
		// Same selection rule as the play button, except that posisi serves as both the row and
		// the audio index when taId is not 1.
		if(mActivity!= null){
			if (taId == 1) {
				setListSelection(0);
				audioPlayer(tsId, 0);
			} else {
				setListSelection(posisi);
				audioPlayer(tsId, posisi);
			}
			SettingLayout SL = new SettingLayout(mActivity);
			SL.ShowMenuMediaPlayer();
		}
	}
	
	private List<Surah> getSurahList() {
		List<Surah> model = null;
		try {
			// execute().get() blocks the calling thread until the task ends; on failure or
			// interruption the trace is printed and null is returned.
			model = 
			new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,
									  surahplace,surahname, ayacount)
									  .execute().get();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return model;
	}
	
	private void audioPlayer(final int surid, final int ayid) {
		try {
			// A failed start is only printed; the listener is still attached to whatever
			// PlayService.mediaPlayer holds after the call.
			PlayService.playAudio(mActivity, surid, ayid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		PlayService.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Verse repeat: the same verse is replayed, which attaches a new listener, and its
				// row is marked again.
				if (PlayService.isrepeatAudio) {
					PlayService.releaseMediaPlayer();
					audioPlayer(surid, ayid);
					if(SettingService.istabCurrentTime==true){
						titleIndicator.setCurrentItem(16);
						SettingService.istabCurrentTime=false;
					}
					adapter.setSelectionRepeat(ayid);
					adapter.setSelection(ayid);
				}else if(PlayService.ismultiRepeatAudio && ayid == PlayService.endrepeat){
					PlayService.releaseMediaPlayer();
					audioPlayer(surid, PlayService.startrepeat);
					if(SettingService.istabCurrentTime==true){
						titleIndicator.setCurrentItem(16);
						SettingService.istabCurrentTime=false;
					}
					setListSelection(PlayService.startrepeat);
				} else {
					// Steps back one verse when isprevAudio is set, otherwise forward; with lvsize
					// 9, verse 7 forward gives 8 and plays, while verse 8 gives 9 and hands over.
					if(PlayService.isplayingAudio== true){
						int arg2 = ayid;
						int countlv = lvsize;
						int ayaid = 0;
						if (PlayService.isprevAudio) {
							// At row 0 going back, the player is released and page 17 is shown
							// with istabprevPlaying set; the menu is hidden if that surah's files
							// are missing.
							if(arg2 == 0){
								LocalAudioManager SAM = new LocalAudioManager(mActivity);
								if(!SAM.checkStatusFiles(surid-1)){
									SettingLayout SM	 = new SettingLayout(mActivity);
									SM.HideMenuMediaPlay();
								}
								// move to the previous surah's tab
								PlayService.releaseMediaPlayer();
								PlayService.istabprevPlaying = true;
								titleIndicator.setCurrentItem(17);
								return;
							}else{
								ayaid = arg2 - 1;
							}
						} else {
							ayaid = arg2 + 1;
						}
						if (ayaid < countlv) {
							PlayService.releaseMediaPlayer();
							setListSelection(ayaid);
							audioPlayer(surid, ayaid);
						}else{
							// Past the last row: hide the menu if the next surah's files are
							// missing, clear the highlight and set istabPlaying before showing
							// page 15.
							boolean sw = false;
							LocalAudioManager SAM = new LocalAudioManager(mActivity);
							sw= SAM.checkStatusFiles(surid+1);
							if(sw==false){
								SettingLayout SM	 = new SettingLayout(mActivity);
								SM.HideMenuMediaPlay();
							}
							// move to the next surah's tab
							PlayService.releaseMediaPlayer();
							adapter.setClearSelected();
							PlayService.istabPlaying = true;
							titleIndicator.setCurrentItem(15);
						}
					}else{
						// Playback was stopped meanwhile, so the player is released and the
						// highlight cleared.
						PlayService.releaseMediaPlayer();
						adapter.setClearSelected();
					}
				}
			}

		});
	}
}
