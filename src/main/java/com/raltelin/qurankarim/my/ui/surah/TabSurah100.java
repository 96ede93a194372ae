/*
 * Shows the ayat of surah 100 in a RecyclerView and plays their audio in sequence. onAttach
 * supplies the Activity, which onActivityCreated uses to find the pager and list, load the ayat
 * and install the tap handler. Tapping a row opens a popup with play, share, bookmark, last-read
 * and close actions. Each playback started by audioPlayer gets a completion listener that repeats,
 * advances, steps back or moves the pager. Static flags in PlayService, SettingService and
 * ParamService carry this state between tabs.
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

/**
 *  Fragment TabSurah100 untuk menampilkan Ayat Surah
 */
public class TabSurah100 extends Fragment implements  FragmentInterface{
    /**
     * Ids of the tapped surah and ayah, kept for the popup listeners and for resultAfterDownload.
     */
    private int tsId, taId;
    private Activity mActivity;

    private String surahno, surahplace, surahname, ayacount;
	/**
	 * lvsize is captured once after the first load and is not updated by later swaps; it is the
	 * limit for forward advance.
	 */
	private int basmallah, lvsize;
	private ViewPager titleIndicator;
	private RecyclerView mRecyclerView;
	private SurahRecyclerViewAdapter adapter;
	private List<Surah> mSurahList;
	private CustomLayoutManager linearLayoutManager;
    /**
     * Bitmap from the last item click, used by the share action.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container, final Bundle savedInstanceState) {
		// The fragment manager attaches the view, so it is inflated with attachToRoot set to
		// false.
		return inflater.inflate(R.layout.tab_surah_100, container, false);
    }

	/**
	 * The loader is built from the metadata fields, so they are assigned first; mActivity comes
	 * from the earlier onAttach.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		surahno = "surah_100";
		basmallah = 1;
		surahplace = "Mekah";
		surahname = "Yang Berlari Kencang";
		ayacount = "11 Ayat";

		// The pager lives in the activity layout, so it is found through mActivity.
		titleIndicator = (ViewPager) mActivity.findViewById(R.id.titles);
		// The thread waits here for the JSON load; a failed load yields null.
		mSurahList = getSurahList();

		adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);

		linearLayoutManager = new CustomLayoutManager(mActivity);

		mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_surah_100);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(adapter);

		// Read once here; later list swaps do not change lvsize.
		lvsize = adapter.getItemCount();

		// Saves the clicked item's bitmap, then opens the popup with that item's surah id, ayah id
		// and position.
		adapter.setOnItemClickListener((view, i, bitmap) -> {
			TabSurah100.this.bitmap = bitmap;
			listOnSelected(adapter.getSura(i), adapter.getAya(i), i);
		});

	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

	@Override
	public void onDestroyView() {
		// Clearing the adapter before the view is torn down releases the RecyclerView's hold on
		// it.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}
	
	/**
	 * After reloading the list, istabCurrentTime is set so that the next selection moves the pager
	 * once. A pending istabPlaying hand-off starts surah 100 at index 0. Otherwise, a jump request
	 * for surah 100 scrolls to ayaPara and is consumed by zeroing suraPara.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mSurahList = getSurahList();
		adapter.swap(mSurahList);

		SettingService.istabCurrentTime = true;

		if(PlayService.istabPlaying)
		{
			PlayService.istabPlaying = false;
			setListSelection(0);
			audioPlayer(100, 0);
		}
		else
		{
			if (ParamService.suraPara == 100) {
				final int ayaId = ParamService.ayaPara;
				setScrolltoPosition(ayaId);
				ParamService.suraPara = 0;
			}
		}
	}

    /**
     * Landscape and portrait run the same reload and swap.
     */
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        final int orientation = configuration.orientation;
        super.onConfigurationChanged(configuration);
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	mSurahList = getSurahList();            
            adapter.swap(mSurahList);            
        }
        else if(orientation == Configuration.ORIENTATION_PORTRAIT)
        {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);              
        }
    }

	/**
	 * Saves the tapped ids, then shows a full-screen transparent popup that closes on an outside
	 * touch.
	 */
	@Override
	public void listOnSelected(final int suratId, final int ayatId, final int position) {
		tsId = suratId;
		taId = ayatId;

		final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupview = inflater.inflate(R.layout.popup_surah, null);
		// create the popup window
		final PopupWindow window = new PopupWindow(popupview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		window.showAtLocation(popupview, Gravity.CENTER, 0, 0);  
        window.showAsDropDown(popupview);  

		final TextView titlename = (TextView) popupview.findViewById(R.id.texttitle);
		// Title built from the transliterated surah name and the tapped ayah number.
		titlename.setText(String.format(getString(R.string.title_surah), "Al-'Adiyat", taId));

		final LinearLayout playmurotal = (LinearLayout) popupview.findViewById(R.id.ln_playmurottal);
		playmurotal.setOnClickListener(v -> {
			// The play action is ignored for position 0, and the popup is not dismissed.
			if (position != 0) {
				// Stopping current audio also resets both repeat modes and the repeat button.
				if (PlayService.isplayingAudio) {
					PlayService.releaseMediaPlayer();
					if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
						PlayService.ismultiRepeatAudio = false;
						PlayService.isrepeatAudio = false;
						new SettingLayout(mActivity).RepeatSurahButtonDefault();
					}
				}

				if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {

					// Ayah 1 plays from index 0. Otherwise the selection follows position and the
					// audio follows taId; for example, ayah 7 plays index 7.
					if (taId == 1) {
						setListSelection(0);
						audioPlayer(tsId, 0);
					} else {
						setListSelection(position);
						audioPlayer(tsId, taId);
					}

					new SettingLayout(mActivity).ShowMenuMediaPlayer();

				} else {

					// With no local files, the menu is hidden, isplayingAudio is cleared and a
					// download popup is opened.
					new SettingLayout(mActivity).HideMenuMediaPlay();
					PlayService.isplayingAudio = false;
					new DownloadSingleSurah(mActivity, tsId, position).showPopup();

				}

				window.dismiss();
			}
		});

		// Passes the bitmap from the last item click to the activity's share handler.
		final LinearLayout bookmark = (LinearLayout) popupview.findViewById(R.id.ln_shareaya);
		bookmark.setOnClickListener(v -> {
			((SurahActivity) mActivity).OnClickShare(bitmap);
			window.dismiss();
		});

		final LinearLayout addbookmark = (LinearLayout) popupview.findViewById(R.id.ln_tambahbookmark);
		addbookmark.setOnClickListener(v -> {
			new BookmarkWindow(mActivity, tsId, taId).showPopup();
			window.dismiss();
		});

		final LinearLayout bukatanda = (LinearLayout) popupview.findViewById(R.id.ln_terakhirbaca);
		bukatanda.setOnClickListener(v -> {
			((SurahActivity) mActivity).lastReadAction(tsId, taId);
			window.dismiss();
		});

		final LinearLayout closewindow = (LinearLayout) popupview.findViewById(R.id.ln_closepopup);
		closewindow.setOnClickListener(v -> window.dismiss());

	}

    @Override
    public void setScrolltoPosition(final int position){
    	// An offset of 0 aligns the item with the top edge.
    	linearLayoutManager.scrollToPositionWithOffset(position,0);
    }
    
    /**
     * Plays the given ayah, then marks it as selected and as in the multi-repeat range, and
     * scrolls it to the top.
     */
    @Override
    public void setRepeatSelection(final int tsuraId, final int tayaId) {
    	audioPlayer(tsuraId, tayaId);

		adapter.setSelectionMultiRepeat(tayaId);
		adapter.setSelection(tayaId);

		linearLayoutManager.scrollToPositionWithOffset(tayaId,0);
    }

    /**
     * Pager item 14 is set only while istabCurrentTime is true, which is once per onResume. The
     * multi-repeat mark is added only while that mode is active.
     */
    private void setListSelection(final int position){

    	if (SettingService.istabCurrentTime) 
    	{
			titleIndicator.setCurrentItem(14);
    		SettingService.istabCurrentTime = false;
    	}
		if (PlayService.ismultiRepeatAudio)
			adapter.setSelectionMultiRepeat(position);

		adapter.setSelection(position);
		linearLayoutManager.scrollToPositionWithOffset(position,0);
    }
    
    /**
     * Does nothing without an activity. Ayah 1 maps to index 0; otherwise position is used for
     * both the highlight and the audio index.
     */
    @Override
    public void resultAfterDownload(final int position){
		if (mActivity != null) {
			if (taId == 1) {
				setListSelection(0);				
				audioPlayer(tsId, 0);				
			}
			else {  
				setListSelection(position);	
				audioPlayer(tsId, position);				
			}	
			
			new SettingLayout(mActivity).ShowMenuMediaPlayer();			
		} 
    	
    }

	/**
	 * Blocks on the task's result and returns null if it threw or the wait was interrupted.
	 */
	private List<Surah> getSurahList(){
		try {
			return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
    }

	/**
	 * playAudio failures are printed, and the listener is still attached to
	 * PlayService.mediaPlayer. Every step in the chain calls this method again, which sets a fresh
	 * listener on the new player.
	 */
	private void audioPlayer(final int tSurah, final int tAyah){
		try {
			PlayService.playAudio(mActivity, tSurah, tAyah);
		} catch (Exception e) {
			e.printStackTrace();
		}

		PlayService.mediaPlayer.setOnCompletionListener(m -> {
			// Single repeat replays the same ayah and re-marks it.
			if (PlayService.isrepeatAudio) {
				PlayService.releaseMediaPlayer();
				audioPlayer(tSurah, tAyah);
				
				if (SettingService.istabCurrentTime) {
					titleIndicator.setCurrentItem(14);
					SettingService.istabCurrentTime = false;
				}				
				
				adapter.setSelectionRepeat(tAyah);
				adapter.setSelection(tAyah);
				
			} else if (PlayService.ismultiRepeatAudio && tAyah == PlayService.endrepeat) {
				// When the ayah at endrepeat ends in multi-repeat, playback returns to startrepeat
				// and that row is selected.
				PlayService.releaseMediaPlayer();
				audioPlayer(tSurah, PlayService.startrepeat);							
				
				if (SettingService.istabCurrentTime) 
				{
					titleIndicator.setCurrentItem(14);
					SettingService.istabCurrentTime = false;
				}	
				
				setListSelection(PlayService.startrepeat);
			} else {					
				// A stop from elsewhere leaves only the release and the clearing of the highlight.
				if (!PlayService.isplayingAudio) {
					PlayService.releaseMediaPlayer();
					adapter.setClearSelected();
				} else {
					int temp;
					if (PlayService.isprevAudio) {
						
						// Going backwards from index 0 hides the menu if surah 99's files are
						// missing, sets istabprevPlaying and moves the pager to item 15.
						if (tAyah == 0) {	
							
							if (!new LocalAudioManager(mActivity).checkStatusFiles(tSurah-1)) {							
								new SettingLayout(mActivity).HideMenuMediaPlay();
							}								
							
							PlayService.istabprevPlaying = true;
							titleIndicator.setCurrentItem(15);
							
							return;
						}
						temp = tAyah - 1;
					} else {
						temp = tAyah + 1;
					}
						
					// For example, with 12 items, finishing index 11 gives temp 12, which is not
					// below lvsize, so playback leaves this surah.
					if (temp < lvsize) {
						PlayService.releaseMediaPlayer();
						setListSelection(temp);	
						audioPlayer(tSurah, temp);			
					} else {		
						
						// Check Next Surah
						if (!new LocalAudioManager(mActivity).checkStatusFiles(tSurah+1)) {							
							new SettingLayout(mActivity).HideMenuMediaPlay();
						}								
						
						// Before handing off, the player is released and the highlight cleared;
						// the menu stays hidden if surah 101's files are absent.
						PlayService.releaseMediaPlayer();
						adapter.setClearSelected();
						// The tab that resumes with istabPlaying set begins at index 0; the pager
						// moves to item 13.
						PlayService.istabPlaying = true;
						titleIndicator.setCurrentItem(13);
					}		
				}
			}
		});
	}
}
