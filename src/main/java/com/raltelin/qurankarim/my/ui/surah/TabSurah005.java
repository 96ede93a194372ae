/*
 * Lists one surah's ayat in a RecyclerView and plays their audio one item at a time.
 * onActivityCreated loads the list through a blocking JSON task and routes item taps to
 * listOnSelected, which opens a popup with play, share, bookmark, last-read and close actions.
 * Playback runs through audioPlayer, whose completion listener repeats one item, loops a range,
 * steps forward or backward, or hands off to another pager page. Shared state lives in static
 * flags on PlayService, SettingService and ParamService. onResume reads those flags to start
 * playback from the top or scroll to a requested aya, so it must run after onActivityCreated has
 * built the adapter.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
 * setScrolltoPosition, setRepeatSelection and resultAfterDownload come from FragmentInterface and
 * can be called from outside this fragment; listOnSelected is also reached from item taps.
 */
public class TabSurah005 extends Fragment implements FragmentInterface {

	/**
	 * Set in onAttach and used for inflation, view lookups and building helpers;
	 * resultAfterDownload does nothing while it is null.
	 */
	private Activity mActivity;
	/**
	 * Image handed over by the most recently tapped item; the share action sends this one.
	 */
	private Bitmap bitmap;
	/**
	 * Sura and aya of the last tapped item, kept in fields because the popup click handlers and
	 * resultAfterDownload run later and read them from here.
	 */
	private int taId, tsId;
	
	private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private List<Surah> mSurahList;
    /**
     * lvsize is the item count taken once after the first load; the completion listener compares
     * the next position with it to decide between advancing and handing off.
     */
    private int lvsize, basmallah;
    /**
     * Passed unchanged, together with basmallah, to every ReadJsonSurahAsyntask run in
     * getSurahList.
     */
    private String surahno, surahplace, surahname, ayacount;
    private CustomLayoutManager linearLayoutManager;
    private ViewPager titleIndicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.tab_surah_005, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These must be assigned before the first getSurahList call on the next line group, since
		// that call reads them.
		surahno = "surah_005";
		basmallah = 1;
		surahplace = "Madinah";
		surahname = "Hidangan";
		ayacount = "120 Ayat";

		// The pager and the list are looked up on the activity rather than on this fragment's own
		// view.
		titleIndicator = mActivity.findViewById(R.id.titles);
		mSurahList = getSurahList();
		adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
		linearLayoutManager = new CustomLayoutManager(mActivity);
		
		mRecyclerView = mActivity.findViewById(R.id.lv_surah_005);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Example: if the load yields 10 items, lvsize becomes 10, so positions 0 to 9 advance
        // normally and finishing position 9 hands off.
        lvsize = adapter.getItemCount();
        adapter.setOnItemClickListener(new SurahRecyclerViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view ,int position,Bitmap bmp) {
				// Stored before listOnSelected so that the share action uses this item's image.
				bitmap = bmp;
				// The item's sura and aya become tsId and taId, and the list position becomes
				// selection.
				listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
			}
		});
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The cast assumes the host context is an Activity.
		mActivity = (Activity) context;
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter before super lets the RecyclerView let go of it when the view is
		// torn down.
		mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on every resume and swapped into the adapter built in
		// onActivityCreated.
		mSurahList = getSurahList();
		adapter.swap(mSurahList);
		
		// While this flag is true, the next selection or repeat moves the pager to a fixed index
		// once and then clears it.
		SettingService.istabCurrentTime = true;
		// istabPlaying is raised when another page's playback runs off its end; consuming it here
		// restarts sura 5 at position 0.
		if (PlayService.istabPlaying) {
        	PlayService.istabPlaying = false;			
			setListSelection(0);
			audioPlayer(5, 0);			
        } else {
			// A suraPara of 5 requests a scroll to ayaPara. Zeroing it makes the scroll happen
			// once per request.
			if (ParamService.suraPara == 5) {
				setScrolltoPosition(ParamService.ayaPara);
				ParamService.suraPara = 0;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(@NonNull Configuration config) {
		super.onConfigurationChanged(config);
		// Both orientations reload the list the same way; any other orientation value leaves the
		// list unchanged.
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
        }
     } 
	 
	@Override
	public void listOnSelected(int tsId, int taId, int selection) {
		this.tsId = tsId;
		this.taId = taId;
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_surah, null);
		PopupWindow pw = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,	LayoutParams.MATCH_PARENT);
		pw.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		pw.setOutsideTouchable(true);
		pw.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		pw.showAsDropDown(popupView);
		TextView tvTitle = popupView.findViewById(R.id.texttitle);		
		// The title combines the fixed surah name with the aya number taId.
		tvTitle.setText(String.format(getString(R.string.title_surah),"Al-Ma`idah", taId));
		final LinearLayout ln_playmurotal = popupView.findViewById(R.id.ln_playmurottal);
		ln_playmurotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// The play action does nothing for the item at position 0, and the popup then
            	// stays open.
            	if (selection != 0) {
            		// Any running audio is released, and single and range repeat are switched off,
            		// before new playback starts.
            		if (PlayService.isplayingAudio) {
            			PlayService.releaseMediaPlayer();
            			if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
            				PlayService.ismultiRepeatAudio=false;
			    			PlayService.isrepeatAudio=false;
			        		new SettingLayout(mActivity).RepeatSurahButtonDefault();		        									    			
						}
					}
            		LocalAudioManager dm = new LocalAudioManager(mActivity);
    				// Audio plays only if this sura's files are present; otherwise the media menu
    				// is hidden and a download popup is shown.
    				boolean statusAudio = dm.checkStatusFiles(TabSurah005.this.tsId);
    				if (statusAudio) {
    					// Aya 1 starts at list position 0; any other aya highlights the tapped
    					// position and passes taId to audioPlayer.
    					if (TabSurah005.this.taId == 1) {
    						setListSelection(0);
							audioPlayer(TabSurah005.this.tsId, 0);
						}else {
			            	setListSelection(selection);
			        		audioPlayer(TabSurah005.this.tsId, TabSurah005.this.taId);						
						}
    					new SettingLayout(mActivity).ShowMenuMediaPlayer();
					} else {
						new SettingLayout(mActivity).HideMenuMediaPlay();
    					PlayService.isplayingAudio = false; 
						new DownloadSingleSurah(mActivity, TabSurah005.this.tsId, selection).showPopup();						
					}
    				pw.dismiss();
				}
            }
        });
		final LinearLayout ln_shareaya = popupView.findViewById(R.id.ln_shareaya);
		ln_shareaya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        		((SurahActivity)mActivity).OnClickShare(bitmap);
            	pw.dismiss();
            }
        });				
		final LinearLayout ln_tambahbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
		ln_tambahbookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				new BookmarkWindow(mActivity, TabSurah005.this.tsId, TabSurah005.this.taId).showPopup();
            	pw.dismiss();
            }
        });
		final LinearLayout ln_terakhirbaca = popupView.findViewById(R.id.ln_terakhirbaca);
		ln_terakhirbaca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	((SurahActivity)mActivity).lastReadAction(TabSurah005.this.tsId,TabSurah005.this.taId);
				pw.dismiss();
            }
        });
		final LinearLayout ln_closepopup = popupView.findViewById(R.id.ln_closepopup);
		ln_closepopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	pw.dismiss();
            }
        });
	}

	@Override
	public void setScrolltoPosition(int selection) {
		// An offset of 0 puts the item at the top edge of the list.
		linearLayoutManager.scrollToPositionWithOffset(selection, 0);
	}

	@Override
	public void setRepeatSelection(int tsId, int selection) {
		audioPlayer(tsId , selection);
		adapter.setSelectionMultiRepeat(selection);
		adapter.setSelection(selection);
		linearLayoutManager.scrollToPositionWithOffset(selection, 0);
	}

	/**
	 * Moves the pager once if istabCurrentTime is set, marks the item for range repeat when that
	 * mode is on, then highlights it and scrolls it to the top.
	 */
	private void setListSelection(int currentItem) {
	   	if (SettingService.istabCurrentTime) {
			titleIndicator.setCurrentItem(109);
			SettingService.istabCurrentTime = false;
	  	}
	   	if (PlayService.ismultiRepeatAudio) {
       		adapter.setSelectionMultiRepeat(currentItem);
		}
	   	adapter.setSelection(currentItem);
		linearLayoutManager.scrollToPositionWithOffset(currentItem, 0);
   }

	@Override
	public void resultAfterDownload(int selection) {
		// Uses tsId and taId from the last tapped item; aya 1 plays from position 0, otherwise
		// from the given selection.
		if (mActivity != null) {
			if (taId == 1) {
				setListSelection(0);
				audioPlayer(tsId, 0);
			}else {
				setListSelection(selection);
				audioPlayer(tsId, selection);
			}
			new SettingLayout(mActivity).ShowMenuMediaPlayer();
		}
	}

	/**
	 * execute().get() blocks the calling thread until the task finishes; on ExecutionException or
	 * InterruptedException the trace is printed and null is returned to the caller.
	 */
	private List<Surah> getSurahList() {
		List<Surah> suras = null;
		try {
			suras = new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount).execute().get();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return suras; 
	}
	
	/**
	 * Failures from playAudio are printed, not rethrown. Each call installs a fresh completion
	 * listener that captures this call's tsId and selection, so each chained call carries its own
	 * position.
	 */
	private void audioPlayer(final int tsId, final int selection) {
		try {
			PlayService.playAudio(mActivity,tsId,selection);
		} catch (Exception e) {
			e.printStackTrace();
		}
        PlayService.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
            	// Single repeat releases the player and replays the same selection, keeping it
            	// highlighted.
            	if (PlayService.isrepeatAudio) {
        		        PlayService.releaseMediaPlayer();
        		        audioPlayer(tsId, selection);	
        		        if (SettingService.istabCurrentTime) {
        		    		titleIndicator.setCurrentItem(109);
        					SettingService.istabCurrentTime = false;
        		   	  	}
        		        adapter.setSelectionRepeat(selection);
            			adapter.setSelection(selection);
				} else if (PlayService.ismultiRepeatAudio && selection == PlayService.endrepeat) {
					PlayService.releaseMediaPlayer();
	        		audioPlayer(tsId, PlayService.startrepeat);	
	        		if (SettingService.istabCurrentTime) {
	        			titleIndicator.setCurrentItem(109);
						SettingService.istabCurrentTime = false;
	        		}
        			setListSelection(PlayService.startrepeat);
				}else {
					// If playback has been stopped, the chain ends and the highlight is cleared.
					if (!PlayService.isplayingAudio) {
						PlayService.releaseMediaPlayer();
						adapter.setClearSelected();
						return;
					}
					int nextSelection;
		            // In backward mode, finishing position 0 ends playback here: it hides the menu
		            // if the previous sura's files are missing, raises istabprevPlaying and moves
		            // the pager to index 110.
		            if (PlayService.isprevAudio){
		            	if (selection == 0) {
							LocalAudioManager dm = new LocalAudioManager(mActivity);
	    					boolean statusAudio = dm.checkStatusFiles(tsId-1);
	    					if (!statusAudio) {
								new SettingLayout(mActivity).HideMenuMediaPlay(); 
	    					}
							PlayService.releaseMediaPlayer();
							adapter.setClearSelected();
	    		        	PlayService.istabprevPlaying = true;
							titleIndicator.setCurrentItem(110);
				            return;
						}else{
			            	nextSelection = selection -1;
						}
		            }else {
			            // Forward mode: finishing position 4 gives nextSelection 5.
			            nextSelection = selection+1;
					}
					// Example: with lvsize 10, nextSelection 9 still plays, while 10 falls through
					// to the handoff.
					if (nextSelection < lvsize) {
						PlayService.releaseMediaPlayer();
						setListSelection(nextSelection);
				        audioPlayer(tsId, nextSelection);
				        return;
					} else {
						// At the end of the list the menu is hidden if the next sura's files are
						// missing. istabPlaying is then raised, so whichever fragment resumes with
						// that flag set starts at its position 0.
						LocalAudioManager dm = new LocalAudioManager(mActivity);
    					boolean statusAudio = dm.checkStatusFiles(tsId+1);
    					if (!statusAudio) {
							new SettingLayout(mActivity).HideMenuMediaPlay();
						}
						PlayService.releaseMediaPlayer();
						adapter.setClearSelected();
						PlayService.istabPlaying = true;
						titleIndicator.setCurrentItem(108);
			            return;
					}
				}
            }
        });
    }
}
