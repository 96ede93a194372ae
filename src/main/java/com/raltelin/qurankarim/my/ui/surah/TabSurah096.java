/*
 * Lists the verses of one surah in a RecyclerView and drives verse-by-verse audio for them.
 * onActivityCreated sets the surah descriptors, loads the list synchronously with getSurahList and
 * routes row clicks to listOnSelected's action popup. audioPlayer plays through PlayService and
 * registers a completion listener that repeats, loops a range, or steps to an adjacent row. When
 * stepping runs past either end, it hands off to another ViewPager page using static PlayService
 * flags. onResume consumes the forward (istabPlaying) and backward (istabprevPlaying) hand-off
 * flags as well as pending scroll requests.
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

public class TabSurah096 extends Fragment implements FragmentInterface
{
	/**
	 * Assigned in onAttach; onActivityCreated and every service call depend on it already being
	 * set.
	 */
	private Activity 				mActivity;
	private List<Surah> 			mSurahList;
	private RecyclerView 			mRecyclerView;
	private SurahRecyclerViewAdapter adapter;
	private CustomLayoutManager linearLayoutManager;
	/**
	 * lvsize is the adapter's item count from the first load and bounds row stepping; tsId and
	 * taId remember the tapped row's sura and aya for the popup actions and resultAfterDownload.
	 */
	private int 					lvsize,basmallah,tsId,taId;
	/**
	 * Handed to ReadJsonSurahAsyntask unchanged on each reload.
	 */
	private String 					surahno,ayacount,surahname,surahplace;
	/**
	 * Image of the last clicked row, used by the share action.
	 */
	private Bitmap					bitmap;
	/**
	 * Activity-level pager; setCurrentItem on it moves playback between pages.
	 */
	private ViewPager				titleIndicator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.tab_surah_096, container, false);
		return rootView;
	}
	
	public void onActivityCreated (Bundle savedInstanceState) 
	{
	    super.onActivityCreated(savedInstanceState);
	    surahno			=	"surah_096";
		basmallah		=	1;
		surahplace		=	"Mekah";
		surahname		=	"Segumpal Darah";
		ayacount		=	"19 Ayat";
		
		// The list must exist before the adapter is created, and the adapter must be attached
		// before lvsize is taken below.
		titleIndicator	=	(ViewPager) mActivity.findViewById(R.id.titles);
		mSurahList		=	getSurahList();
		adapter			=	new SurahRecyclerViewAdapter(mActivity,mSurahList);
		
		linearLayoutManager = new CustomLayoutManager(mActivity);
		mRecyclerView = (RecyclerView)mActivity.findViewById(R.id.lv_surah_096);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(adapter);
		
		// Taken once; later list swaps leave it unchanged.
		lvsize 			=	adapter.getItemCount();
		
		adapter.setOnItemClickListener(
				(View view, int position, Bitmap bmp) -> {
					// Saved first so sharing uses the image of the row just tapped.
					bitmap = bmp;
					listOnSelected(adapter.getSura(position), adapter.getAya(position),position);
				}
		);
	}
	
	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		this.mActivity = (Activity) context;
	}

	@Override
	public void onDestroyView() 
	{
		// Detaches the adapter before the view is destroyed so the RecyclerView no longer
		// references it.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Blocking reload of the list on every resume.
		mSurahList	= getSurahList();
		adapter.swap(mSurahList);
		// One-time flag: the next selection or completion callback switches the pager to page 18,
		// then clears it.
		SettingService.istabCurrentTime = true;
		// Forward hand-off from another page: clear the flag and play surah 96 from row 0.
		if (PlayService.istabPlaying){
			PlayService.istabPlaying = false;
			setListSelection(0);
			audioPlayer(96, 0);
		}else if (PlayService.istabprevPlaying){
			// istabprevPlaying is raised by the following tab when stepping back past its first
			// row; playback continues here from the last row.
			PlayService.istabprevPlaying = false;
			PlayService.releaseMediaPlayer();
			// lvsize - 1 is the last row; with 20 rows it selects and plays index 19.
			setListSelection(lvsize - 1);
			audioPlayer(96, lvsize - 1);
		}else if (ParamService.suraPara == 96){
			setScrolltoPosition(ParamService.ayaPara);
			ParamService.suraPara = 0;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Only portrait and landscape reload the list; other orientation values leave it as it is.
		if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		}else if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		}
		
	}
	
	@SuppressWarnings({ "deprecation", "unused" })
	@Override
	public void listOnSelected(int tsid, int taid, int position) 
	{
		// Stored in fields for the popup lambdas and for resultAfterDownload, which runs once a
		// download completes.
		tsId=tsid;
		taId=taid;
		
		LayoutInflater inflater = (LayoutInflater)
				mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
		
		View popupView = inflater.inflate(R.layout.popup_surah, null);
		int width 		= 	LinearLayout.LayoutParams.MATCH_PARENT;
		int height 		= 	LinearLayout.LayoutParams.MATCH_PARENT;
		// Full-size, transparent popup; setOutsideTouchable lets touches outside it dismiss it.
		PopupWindow popupWindow = new PopupWindow(popupView, width, height);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true); 
		popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		popupWindow.showAsDropDown(popupView);
			
		TextView title 		= (TextView) popupView.findViewById(R.id.texttitle);
		title.setText(String.format(getString(R.string.title_surah), "Al-'Alaq", taId));
		
		LinearLayout lnPlay	= (LinearLayout) popupView.findViewById(R.id.ln_playmurottal); 
		lnPlay.setOnClickListener(
	            (View v) -> {
					// Position 0 is ignored and the popup stays open.
					if (position!=0){
						// Any track already playing is released, and single or range repeat is
						// turned off with the repeat button reset.
						if (PlayService.isplayingAudio){
							PlayService.releaseMediaPlayer();
							if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
								PlayService.ismultiRepeatAudio	= false;
								PlayService.isrepeatAudio		= false;
								new SettingLayout(mActivity).RepeatSurahButtonDefault();
							}
						}
						if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)){
							// Aya 1 plays from row 0 (tapping aya 1 at position 1 uses index 0);
							// other ayas select position and play audio index taId.
							if (taId == 1){
								setListSelection(0);
								audioPlayer(tsId, 0);
							}else{
								setListSelection(position);
								audioPlayer(tsId, taId);
							}
							new SettingLayout(mActivity).ShowMenuMediaPlayer();
						}else{
							// Files missing: hide the player menu, clear isplayingAudio and open
							// the download popup with position, which comes back via
							// resultAfterDownload.
							new SettingLayout(mActivity).HideMenuMediaPlay();
							PlayService.isplayingAudio = false;
							new DownloadSingleSurah(mActivity, tsId, position).showPopup();
						}
						popupWindow.dismiss();
					}
	            }
		);
		
		LinearLayout lnShare	= (LinearLayout) popupView.findViewById(R.id.ln_shareaya); 
		lnShare.setOnClickListener(
	            (View v) -> {
	            	((SurahActivity) mActivity).OnClickShare(bitmap);
					popupWindow.dismiss();
	            }
		);
		
		LinearLayout lnBokmark	= (LinearLayout) popupView.findViewById(R.id.ln_tambahbookmark); 
		lnBokmark.setOnClickListener(
	            (View v) -> {
	            	new BookmarkWindow(mActivity,tsId, taId).showPopup();
					popupWindow.dismiss();
	            }
		);
		
		LinearLayout lnLastread	= (LinearLayout) popupView.findViewById(R.id.ln_terakhirbaca); 
		lnLastread.setOnClickListener(
	            (View v) -> {
					((SurahActivity) mActivity).lastReadAction(tsId, taId);
					popupWindow.dismiss();
	            }
		);
		
		LinearLayout lnClose	= (LinearLayout) popupView.findViewById(R.id.ln_closepopup); 
		lnClose.setOnClickListener(
	            (View v) -> {
	            	popupWindow.dismiss();
	            }
		);
	}

	@Override
	public void setScrolltoPosition(int ayat) 
	{
		linearLayoutManager.scrollToPositionWithOffset(ayat,0);
	}
	
	@Override
	public void setRepeatSelection(final int tsid, final int taid)
	{
		audioPlayer(tsid, taid);
    	adapter.setSelectionMultiRepeat(taid);
    	adapter.setSelection(taid);
    	linearLayoutManager.scrollToPositionWithOffset(taid,0);
	}
	
	private void setListSelection(final int position) 
	{
		// The first selection after a resume jumps the pager to page 18 once.
		if (SettingService.istabCurrentTime){
			titleIndicator.setCurrentItem(18);
			SettingService.istabCurrentTime = false;
		}
		// During range repeat the row is also marked as inside the range.
		if (PlayService.ismultiRepeatAudio){
			adapter.setSelectionMultiRepeat(position);
		}
		adapter.setSelection(position);
		// Scrolls the row to the top with offset 0.
		linearLayoutManager.scrollToPositionWithOffset(position,0);
	}

	@Override
	public void resultAfterDownload(int position)
	{	
		// Skipped when no activity was attached.
		if (mActivity != null){
			// Aya 1 maps to row 0 as in the popup, but other ayas play audio index position
			// instead of taId.
			if (taId == 1){
				setListSelection(0);
				audioPlayer(tsId, 0);
			}else{
				setListSelection(position);
				audioPlayer(tsId, position);
			}
			new SettingLayout(mActivity).ShowMenuMediaPlayer();
		}
	}


	private List<Surah> getSurahList()
	{
		List<Surah> surahs = null;
		try {
			// get() blocks until the task completes; ExecutionException or InterruptedException
			// only prints a trace and leaves null, which the adapter then receives.
			surahs = new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount).execute().get();
		} catch (ExecutionException e) { e.printStackTrace(); } catch (InterruptedException e) { e.printStackTrace(); }
		return surahs;
	}
	
	/**
	 * The parameters shadow the fields, and the completion lambda captures them, so every callback
	 * resumes from its own track.
	 */
	private void audioPlayer(final int tsId, final int taId)
	{
			try {
				PlayService.playAudio(mActivity,tsId, taId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Registered on PlayService.mediaPlayer after playAudio, even if playAudio threw.
			PlayService.mediaPlayer.setOnCompletionListener(
		            (MediaPlayer mp) -> {
    					// Single repeat: release, replay the same track and re-highlight it.
    					if (PlayService.isrepeatAudio){
    						PlayService.releaseMediaPlayer();
        					audioPlayer(tsId, taId);
        					if (SettingService.istabCurrentTime){
        						titleIndicator.setCurrentItem(18);
        						SettingService.istabCurrentTime = false;
        					}
        					adapter.setSelectionRepeat(taId);
        					adapter.setSelection(taId);
        				}else if (PlayService.ismultiRepeatAudio 
        						&& taId == PlayService.endrepeat){
        					// Range repeat restarts at startrepeat only when the finished track is
        					// endrepeat; other tracks continue with normal stepping.
        					PlayService.releaseMediaPlayer();
        					audioPlayer(tsId, PlayService.startrepeat);
        					if (SettingService.istabCurrentTime)
        					{
        						titleIndicator.setCurrentItem(18);
        						SettingService.istabCurrentTime = false;
        					}
        					setListSelection(PlayService.startrepeat);
        				
        				}else{
        					
        					if (PlayService.isplayingAudio){
        						if (PlayService.isprevAudio){
        							// Backing up past row 0 raises istabprevPlaying and moves to
        							// page 19, hiding the menu first if sura tsId-1 is not stored
        							// locally.
        							if (taId == 0){
        								if (!new LocalAudioManager(mActivity).checkStatusFiles(tsId-1)){
        									new SettingLayout(mActivity).HideMenuMediaPlay();
        								}
        								PlayService.istabprevPlaying = true;
        								titleIndicator.setCurrentItem(19);
        							}else{
        								// Steps back one row; the else branch needs taId - 1 to be
        								// at least lvsize.
        								if (taId - 1 < lvsize){
            								PlayService.releaseMediaPlayer();
            								setListSelection(taId -1);
                							audioPlayer(tsId, taId -1);
            							}else{
            								if (!new LocalAudioManager(mActivity).checkStatusFiles(tsId+1)){
            									new SettingLayout(mActivity).HideMenuMediaPlay();
            								}
            								PlayService.releaseMediaPlayer();
            								adapter.setClearSelected();
            								
            								PlayService.istabPlaying = true;
            								titleIndicator.setCurrentItem(17);
            							}
        							}
        						}else{
        							// Steps forward while a next row exists; with lvsize 20, taId
        							// 18 plays row 19 and taId 19 hands off.
        							if (taId + 1 < lvsize){
        								PlayService.releaseMediaPlayer();
        								setListSelection(taId + 1);
                						audioPlayer(tsId, taId + 1);
            						}else{
            							// Past the last row: hide the menu if sura tsId+1 lacks
            							// files, release, clear the highlight, raise istabPlaying
            							// for the next page and switch to page 17.
            							if (!new LocalAudioManager(mActivity).checkStatusFiles(tsId+1)){
            								new SettingLayout(mActivity).HideMenuMediaPlay();
            							}
            							PlayService.releaseMediaPlayer();
            							adapter.setClearSelected();
            							
            							PlayService.istabPlaying = true;
            							titleIndicator.setCurrentItem(17);
            						}
        						}
        					}else{
        						// When isplayingAudio is false the player is released and the
        						// highlight cleared without stepping.
        						PlayService.releaseMediaPlayer();
        						adapter.setClearSelected();
        					}
        					
        				}
		            }
			);
	}

}
