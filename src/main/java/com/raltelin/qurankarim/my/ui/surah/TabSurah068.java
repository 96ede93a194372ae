/*
 * Shows surah 68 on ViewPager page 46 and plays its audio aya by aya, following the same steps as
 * TabSurah067 with its own page numbers. The list comes from a JSON reader task that is awaited on
 * creation, on resume and on orientation change. A row tap opens a popup that plays, shares,
 * bookmarks or saves the last-read aya. Tabs hand playback to each other through static flags.
 * When TabSurah067's audio runs past its last row, it sets PlayService.istabPlaying and shows page
 * 46, and this tab's onResume then starts surah 68 at row 0.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class TabSurah068 extends Fragment implements FragmentInterface {
	private Activity mActivity;
	private ViewPager titleIndicator;
	private List<Surah> mSurahList;
	private RecyclerView mRecyclerView;
	private SurahRecyclerViewAdapter adapter;
	private CustomLayoutManager linearLayoutManager;
	/**
	 * Arguments for the JSON reader. They must be set before the first getSurahList call, and
	 * every reload reuses them.
	 */
	private String surahno, surahplace,surahname,ayacount;
	/**
	 * lvsize is the row count taken once at creation. It serves as the end-of-surah bound when
	 * stepping forward.
	 */
	private int basmallah,lvsize;
	/**
	 * Sura and aya numbers of the most recent tap, shared by the popup buttons and
	 * resultAfterDownload.
	 */
	private int tsId,taId;
	private Bitmap bitmap;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_surah_068, container, false);
		return view;
	}
	
	/**
	 * mActivity was set in onAttach, which runs before this method. The list view is found through
	 * the activity.
	 */
	@Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    	surahno = "surah_068";
	    basmallah =  1;
        surahplace = "Mekah";
        surahname = "Pena";
        ayacount = "52 Ayat";
        
        titleIndicator = mActivity.findViewById(R.id.titles);
	    
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
        
	    linearLayoutManager = new CustomLayoutManager(mActivity);
    	mRecyclerView   = mActivity.findViewById(R.id.lv_surah_068);
    	
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        
        lvsize = adapter.getItemCount();
        // The click reports a row index and a bitmap, and the sura and aya numbers are fetched
        // from the adapter for that row.
        adapter.setOnItemClickListener((view, position, bmp) -> {
		 	 bitmap = bmp;
		 	 listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
    }
	
	@Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is cast to Activity here. The share and last-read buttons later cast it to
        // SurahActivity.
        this.mActivity = (Activity) context;
    }
	
	@Override
    public void onDestroyView(){
		// Detaching the adapter lets the RecyclerView drop it before the view is destroyed.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}

    @Override
	public void onResume(){
		super.onResume();
		
		// Reloaded on every resume, blocking until the reader task finishes.
		mSurahList = getSurahList();
		adapter.swap(mSurahList);
		// The first selection after this resume brings page 46 forward, and then the flag is
		// cleared.
		SettingService.istabCurrentTime = true;

		// Set by TabSurah067 after its audio passes its last row and it shows page 46. Here the
		// flag is cleared and surah 68 starts at row 0.
		if(PlayService.istabPlaying) {
			 PlayService.istabPlaying = false;
			 setListSelection(0);
			 audioPlayer(68,0);
		} else {
			// A suraPara of 68 means a jump is pending. Resetting it keeps the scroll from
			// repeating on later resumes.
			if(ParamService.suraPara == 68) {
				setScrolltoPosition(ParamService.ayaPara);
				ParamService.suraPara = 0;
			}
		}	
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
        // Landscape and portrait both reload the list, and other values do nothing.
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
            	mSurahList = getSurahList();
                adapter.swap(mSurahList);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
            	mSurahList = getSurahList();
                adapter.swap(mSurahList);
                break;

        }
      
    }
	
	/**
	 * Stores the sura and aya numbers in tsId and taId so the popup buttons and
	 * resultAfterDownload work on the same aya. index is the row position.
	 */
	public void listOnSelected(int modeClick, int position, final int index) {
		 tsId = modeClick;
		 taId = position;
		 
		 LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View customView        = inflater.inflate(R.layout.popup_surah,null);
		 final PopupWindow popup = new PopupWindow(customView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		 // The transparent background together with outside-touchable lets outside taps close the
		 // popup.
		 popup.setBackgroundDrawable(new ColorDrawable(0));
	     popup.setOutsideTouchable(true);
	     popup.showAtLocation(customView, Gravity.CENTER, 0, 0);
	     popup.showAsDropDown(customView);
	     
	     TextView texttitle = customView.findViewById(R.id.texttitle);
	     // The title uses the aya number from the adapter.
	     String titles = String.format(getString(R.string.title_surah), "Al-Qalam", position);
	     texttitle.setText(titles);
	     
	     LinearLayout tombolPlayMurottal = customView.findViewById(R.id.ln_playmurottal);
	     tombolPlayMurottal.setOnClickListener(v -> {
	    	   // Taps on row 0 are ignored and leave the popup open.
	    	   if(index != 0) {
	    		   	// Stops current audio, and if either repeat mode was on, turns both off and
	    		   	// resets the repeat button.
	    		   	if(PlayService.isplayingAudio ) {
		    		   	PlayService.releaseMediaPlayer();
		  		     	if(PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio ) {
		  		     		PlayService.ismultiRepeatAudio = false;
			  		   		PlayService.isrepeatAudio = false;
			  		   		new SettingLayout(mActivity).RepeatSurahButtonDefault();
		  		     	}
	  		   		}
		  		   	
	  		   		// If surah tsId has no local audio files, the menu is hidden, isplayingAudio
	  		   		// is cleared and the download popup is shown.
	  		   		if(new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {	
	    		  		// Aya 1 is played as audio item 0 at row 0. Other ayat use row index for
	    		  		// the selection and aya number for the audio.
	    		  		if (taId == 1) {
	    		  			setListSelection(0);
	    			    	audioPlayer(tsId, 0);
	    		  		} else {
	    						setListSelection(index);
	    			    		audioPlayer(tsId, taId);
	    		  		}
	    		  		 new SettingLayout(mActivity).ShowMenuMediaPlayer();
	    		  	} else {
	    		  		new SettingLayout(mActivity).HideMenuMediaPlay();
		  		     	PlayService.isplayingAudio = false;
	    	  		 	new DownloadSingleSurah(mActivity,tsId,index).showPopup();
	    		  	}
					popup.dismiss();
	    	   }
	     
	    });
	    
	    LinearLayout tombolShare = customView.findViewById(R.id.ln_shareaya);
	    tombolShare.setOnClickListener(v -> {
	       ((SurahActivity)mActivity).OnClickShare(bitmap);
	       popup.dismiss();
	    });
	     
	    LinearLayout tombolBookmark = customView.findViewById(R.id.ln_tambahbookmark);
	    tombolBookmark.setOnClickListener(v -> {
	       new BookmarkWindow(mActivity,tsId,taId).showPopup();
	       popup.dismiss();
	    });
	     
	    LinearLayout tombollastRead = customView.findViewById(R.id.ln_terakhirbaca);
	    tombollastRead.setOnClickListener(v -> {
	       ((SurahActivity)mActivity).lastReadAction(tsId,taId);
	       popup.dismiss();
	    });
	     
	    LinearLayout tombolclose = customView.findViewById(R.id.ln_closepopup);
	    tombolclose.setOnClickListener(v -> popup.dismiss());
	}
	

	@Override
	public void setRepeatSelection(int sura, int aya) {
		// Plays the aya, then flags it for multi-repeat and selection before scrolling to it.
		audioPlayer(sura,aya);
		adapter.setSelectionMultiRepeat(aya);
		adapter.setSelection(aya);
		linearLayoutManager.scrollToPositionWithOffset(aya, 0);
	}
	
	@Override
	public void setScrolltoPosition(int selection) {
		linearLayoutManager.scrollToPositionWithOffset(selection, 0);
	}
	
	private void  setListSelection(int selectpos) {
		// Page 46 is brought forward only once per resume.
		if(SettingService.istabCurrentTime) {
			titleIndicator.setCurrentItem(46);
			SettingService.istabCurrentTime = false;
		}
		 
		if(PlayService.ismultiRepeatAudio) {adapter.setSelectionMultiRepeat(selectpos);}
		 
		adapter.setSelection(selectpos);
		linearLayoutManager.scrollToPositionWithOffset(selectpos, 0);
    }
	
	@Override
	public void resultAfterDownload(int pos) {
		// Guarded against a detached fragment. It applies the same aya-1 rule as the play button,
		// with pos as the row.
		if (mActivity != null) {
			if (taId == 1) {
				setListSelection(0);
				audioPlayer(tsId,0);
			} else {
				setListSelection(pos);
				audioPlayer(tsId,pos);
			}
			new SettingLayout(mActivity).ShowMenuMediaPlayer();
		}
	}
	
	private List<Surah> getSurahList() {
		try {
			// Blocks until the reader task ends. On ExecutionException or InterruptedException it
			// logs and returns null, which callers hand to the adapter.
			return new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount).execute().get();
		} catch (ExecutionException e) {
			 e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void audioPlayer(final int tssId, final int tacId) {
		 try 
	    {
			// Exceptions are printed and execution continues, so the listener is still attached to
			// PlayService.mediaPlayer.
			PlayService.playAudio(mActivity,tssId,tacId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Every completion re-enters audioPlayer for the next aya, which replaces this listener
		// with one holding the new values.
		PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
			// Single repeat restarts the same aya and keeps it highlighted.
			if(PlayService.isrepeatAudio) {
				 PlayService.releaseMediaPlayer();
				 audioPlayer(tssId,tacId);
				 if(SettingService.istabCurrentTime) {
					 titleIndicator.setCurrentItem(46);
					 SettingService.istabCurrentTime = false;
				 }
				 adapter.setSelectionRepeat(tacId);
				 adapter.setSelection(tacId);
			} else {
					// Multi-repeat loops back from endrepeat to startrepeat. For example, ayat 10
					// to 12 play as 10, 11, 12, 10.
					if(PlayService.ismultiRepeatAudio && tacId == PlayService.endrepeat) {
						PlayService.releaseMediaPlayer();
						audioPlayer(tssId,PlayService.startrepeat);
						if(SettingService.istabCurrentTime) {
							 titleIndicator.setCurrentItem(46);
							 SettingService.istabCurrentTime = false;
							 }
						setListSelection(PlayService.startrepeat);
					} else {
							if(PlayService.isplayingAudio ) {
								// The aya number is also the row index. Forward from aya 51 gives
								// 52, and backwards gives 50.
								int selectpos = PlayService.isprevAudio ? (tacId - 1) : (tacId + 1);
								
								// Before row 0 there is nothing left to play backwards. The code
								// sets istabprevPlaying and shows page 47, which TabSurah067
								// selects for itself, first hiding the menu if surah tssId - 1 has
								// no local files.
								if (PlayService.isprevAudio && tacId == 0) {
									 // first aya reached while playing backwards: move to the previous surah tab
						  			 if(!new LocalAudioManager(mActivity).checkStatusFiles(tssId - 1))
						  			 new SettingLayout(mActivity).HideMenuMediaPlay();
						        
						  			 PlayService.istabprevPlaying = true;
						  			 titleIndicator.setCurrentItem(47);
								} else if (selectpos < lvsize) {
									PlayService.releaseMediaPlayer();
									setListSelection(selectpos);
									audioPlayer(tssId, selectpos);
								} else {
									 // At the end, this clears the highlight, sets istabPlaying
									 // and shows page 45. The menu is hidden if surah tssId + 1
									 // has no local files.
									 if(!new LocalAudioManager(mActivity).checkStatusFiles(tssId + 1))
									 new SettingLayout(mActivity).HideMenuMediaPlay();
								 
									 PlayService.releaseMediaPlayer();
									 adapter.setClearSelected();
									 PlayService.istabPlaying = true;
									 titleIndicator.setCurrentItem(45);
								}
							} else {
								// Audio was stopped meanwhile, so the player is released and no
								// row stays highlighted.
								PlayService.releaseMediaPlayer();
	  							adapter.setClearSelected();
							}
					}
				 
		   }
	         
	    });
	}
}
