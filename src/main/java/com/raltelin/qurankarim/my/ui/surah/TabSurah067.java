/*
 * Shows one surah's ayat in a RecyclerView on a ViewPager page and plays their audio one aya after
 * another. The list is read by a JSON reader task that is awaited synchronously on creation, on
 * every resume and on orientation change. Tapping a row opens a full-screen popup that plays,
 * shares, bookmarks or saves the aya as last read. Playback state is held in static fields of
 * PlayService, SettingService and ParamService. This tab reads and writes those fields, and
 * switches the ViewPager page, to hand playback to a neighbouring tab.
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

public class TabSurah067 extends Fragment implements FragmentInterface {
	private Activity mActivity;
	private ViewPager titleIndicator;
	private List<Surah> mSurahList;
	private RecyclerView mRecyclerView;
	private SurahRecyclerViewAdapter adapter;
	private CustomLayoutManager linearLayoutManager;
	/**
	 * These are the JSON reader's arguments, set in onActivityCreated. Every later getSurahList
	 * call reuses them, so onActivityCreated must run first.
	 */
	private String surahno, surahplace,surahname,ayacount;
	/**
	 * lvsize is the item count taken once at creation. The completion listener treats any position
	 * at or past it as the end of the surah.
	 */
	private int basmallah,lvsize;
	/**
	 * Sura and aya numbers of the last tapped row. The popup buttons and resultAfterDownload read
	 * them, and a newer tap overwrites them.
	 */
	private int tsId,taId;
	private Bitmap bitmap;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_surah_067, container, false);
		return view;
	}
	
	/**
	 * Runs after onAttach, so mActivity is set. Views are looked up through the activity, not
	 * through the inflated view.
	 */
	@Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    	surahno = "surah_067";
	    basmallah =  1;
        surahplace = "Mekah";
        surahname = "Kerajaan";
        ayacount = "30 Ayat";
        
        titleIndicator = mActivity.findViewById(R.id.titles);
	    
        mSurahList = getSurahList();
        adapter = new SurahRecyclerViewAdapter(mActivity,mSurahList);
        
	    linearLayoutManager = new CustomLayoutManager(mActivity);
    	mRecyclerView   = mActivity.findViewById(R.id.lv_surah_067);
    	
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        
        lvsize = adapter.getItemCount();
        // The adapter reports the tapped row index and a bitmap. The sura and aya numbers are then
        // read from the adapter at that index.
        adapter.setOnItemClickListener((view, position, bmp) -> {
			 bitmap = bmp;
			 listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
     
    }
	
	@Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mActivity = (Activity) context;
    }
	
	@Override
    public void onDestroyView(){
		// Detaching the adapter first lets the RecyclerView release it, since the fragment object
		// can outlive its view.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}

    @Override
	public void onResume(){
		super.onResume();
		
		mSurahList = getSurahList();
		adapter.swap(mSurahList);
		
		// Arms a one-time switch: the next selection, or the next repeat completion, brings page
		// 47 forward and clears this flag.
		SettingService.istabCurrentTime = true;

		// The completion listener sets istabPlaying when it runs past the last row and changes
		// page. The tab resumed next clears the flag and starts its surah at row 0.
		if(PlayService.istabPlaying) {
			 PlayService.istabPlaying = false;
			 setListSelection(0);
			 audioPlayer(67,0);
		} else {
			 // A suraPara of 67 is a pending jump. It is reset so the scroll happens only once.
			 if(ParamService.suraPara == 67) {
				setScrolltoPosition(ParamService.ayaPara);
				ParamService.suraPara = 0;
			 }
		}
		
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
        // Both orientations reload and swap the list. Any other orientation value leaves the list
        // unchanged.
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
	 * modeClick and position are the sura and aya numbers, and index is the row. Storing them in
	 * tsId and taId lets the popup buttons and resultAfterDownload read the same values.
	 */
	public void listOnSelected(int modeClick, int position, final int index) {
		 tsId = modeClick;
		 taId = position;
		 
		 LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View customView        = inflater.inflate(R.layout.popup_surah,null);
		 final PopupWindow popup = new PopupWindow(customView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		 // A transparent background combined with outside-touchable lets a tap outside the popup
		 // dismiss it.
		 popup.setBackgroundDrawable(new ColorDrawable(0));
	     popup.setOutsideTouchable(true);
	     popup.showAtLocation(customView, Gravity.CENTER, 0, 0);
	     popup.showAsDropDown(customView);
	     
	     TextView texttitle = customView.findViewById(R.id.texttitle);
	     String titles = String.format(getString(R.string.title_surah), "Al-Mulk", position);
	     texttitle.setText(titles);
	     
	     LinearLayout tombolPlayMurottal = customView.findViewById(R.id.ln_playmurottal);
	     tombolPlayMurottal.setOnClickListener(v -> {
	    	   // Row index 0 never starts playback, and the popup stays open in that case.
	    	   if(index != 0) {
	    		   	// Any audio that is playing is released first. Both repeat modes are switched
	    		   	// off and the repeat button is restored.
	    		   	if(PlayService.isplayingAudio ) {
		    		   	PlayService.releaseMediaPlayer();
		  		     	if(PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio ) {
		  		     		PlayService.ismultiRepeatAudio = false;
			  		   		PlayService.isrepeatAudio = false;
			  		   		new SettingLayout(mActivity).RepeatSurahButtonDefault();
		  		     	}
	  		   		}
		  		   	
	  		   		// Playback happens only if the surah's audio files are local. Otherwise the
	  		   		// player menu is hidden and the download popup is shown.
	  		   		if(new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {	
	    		  		// Aya 1 selects row 0 and plays audio item 0. Any other aya selects its
	    		  		// own row and plays audio numbered by taId.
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
	public void setScrolltoPosition(int selection) {
		linearLayoutManager.scrollToPositionWithOffset(selection, 0);
	}
	
	@Override
	public void setRepeatSelection(int sura, int aya) {
		// Starts the aya, marks it as both the multi-repeat and the current selection, then
		// scrolls it to the top.
		audioPlayer(sura,aya);
		adapter.setSelectionMultiRepeat(aya);
		adapter.setSelection(aya);
		linearLayoutManager.scrollToPositionWithOffset(aya, 0);
	}
	
	private void  setListSelection(int selectpos) {
		// Only the first selection after onResume switches the ViewPager to page 47.
		if(SettingService.istabCurrentTime) {
			titleIndicator.setCurrentItem(47);
			SettingService.istabCurrentTime = false;
		}
		 
		if(PlayService.ismultiRepeatAudio) {adapter.setSelectionMultiRepeat(selectpos);}
		 
		adapter.setSelection(selectpos);
		linearLayoutManager.scrollToPositionWithOffset(selectpos, 0);
    }
	
	@Override
	public void resultAfterDownload(int pos) {
		// Does nothing if mActivity is null. Otherwise it chooses the row and aya like the play
		// button does, using pos as the row.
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
			// get() blocks the calling thread until the task returns. On either exception the
			// stack trace is printed and null is returned.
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
			// A playback failure is only logged. The listener below is still installed on
			// PlayService.mediaPlayer.
			PlayService.playAudio(mActivity,tssId,tacId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each completion calls audioPlayer again, which installs a fresh listener bound to the
		// new aya, so ayat chain one at a time.
		PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
			if(PlayService.isrepeatAudio) {
				 PlayService.releaseMediaPlayer();
				 audioPlayer(tssId,tacId);
				 if(SettingService.istabCurrentTime) {
					 titleIndicator.setCurrentItem(47);
					 SettingService.istabCurrentTime = false;
				 }
				 adapter.setSelectionRepeat(tacId);
				 adapter.setSelection(tacId);
			} else {
					// In multi-repeat mode, finishing endrepeat jumps back to startrepeat. For
					// example, start 3 and end 7 loops over ayat 3 to 7.
					if(PlayService.ismultiRepeatAudio && tacId == PlayService.endrepeat) {
						PlayService.releaseMediaPlayer();
						audioPlayer(tssId,PlayService.startrepeat);
						if(SettingService.istabCurrentTime) {
							 titleIndicator.setCurrentItem(47);
							 SettingService.istabCurrentTime = false;
							 }
						setListSelection(PlayService.startrepeat);
					} else {
							if(PlayService.isplayingAudio ) {
								// tacId also serves as the row position. Aya 5 leads to row 6, or
								// to row 4 when isprevAudio is set.
								int selectpos = PlayService.isprevAudio ? (tacId - 1) : (tacId + 1);
								
								// Going backwards from row 0 has no earlier row here. The code
								// sets istabprevPlaying and shows page 48, hiding the player menu
								// if surah tssId - 1 has no local files.
								if (PlayService.isprevAudio && tacId == 0) {
									 // first aya reached while playing backwards: move to the previous surah tab
						  			 if(!new LocalAudioManager(mActivity).checkStatusFiles(tssId - 1))
						  			 new SettingLayout(mActivity).HideMenuMediaPlay();
						        
						  			 PlayService.istabprevPlaying = true;
						  			 titleIndicator.setCurrentItem(48);
								} else if (selectpos < lvsize) {
									PlayService.releaseMediaPlayer();
									setListSelection(selectpos);
									audioPlayer(tssId, selectpos);
								} else {
									 // Past the last row, this clears the highlight, sets
									 // istabPlaying and shows page 46, which is the page
									 // TabSurah068 selects for itself. The player menu is hidden
									 // if surah tssId + 1 has no local files.
									 if(!new LocalAudioManager(mActivity).checkStatusFiles(tssId + 1))
									 new SettingLayout(mActivity).HideMenuMediaPlay();
								 
									 PlayService.releaseMediaPlayer();
									 adapter.setClearSelected();
									 PlayService.istabPlaying = true;
									 titleIndicator.setCurrentItem(46);
								}
							} else {
								// Playback has been stopped, so the player is released and the
								// highlight is cleared.
								PlayService.releaseMediaPlayer();
	  							adapter.setClearSelected();
							}
					}
				 
		   }
	         
	    });
	}
}
