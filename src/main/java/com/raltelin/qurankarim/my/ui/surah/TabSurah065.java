/*
 * Shows the verses of one surah in a scrolling list and drives verse-by-verse audio playback for
 * it as one page of the activity's ViewPager. onAttach stores the host activity; onActivityCreated
 * then loads the verse list through ReadJsonSurahAsyntask and binds it to a RecyclerView. Tapping
 * a row opens a popup whose buttons play, share, bookmark or mark the verse as last read.
 * audioPlayer starts PlayService and installs a completion listener that advances, repeats or
 * switches the pager to another page. Tabs coordinate only through static flags in PlayService,
 * SettingService and ParamService, which onResume reads after a page change.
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

//surat at-talaq
public class TabSurah065 extends Fragment implements FragmentInterface {

	private Activity mActivity;
	/**
	 * tsId and taId hold the sura and aya ids of the last tapped row, read later by the popup
	 * buttons and by resultAfterDownload; lvsize is the row count used as the upper bound when
	 * playback advances.
	 */
	private int basmallah,tsId,taId,lvsize;
	/**
	 * Surah metadata set in onActivityCreated and passed to the JSON reader on every reload.
	 */
	private String surahname,ayacount,surahno,surahplace;
	private RecyclerView mRecyclerView;
    private SurahRecyclerViewAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    /**
     * Bitmap delivered with the last row click; the popup's share button sends it.
     */
    private Bitmap bitmap;
    private List<Surah> mSurahList;
    private ViewPager titleIndicator;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_surah_065, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These values identify this surah to getSurahList, so they must be set before the first
        // load below.
        surahno = "surah_065";
        basmallah = 1;
        surahplace = "Madinah";
        surahname = "Talak";
        ayacount = "12 Ayat";
        // The activity's ViewPager; changing its current item is how playback hands over to
        // another surah tab.
        titleIndicator = mActivity.findViewById(R.id.titles);
        mSurahList = getSurahList();

        adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_surah_065);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Captured once here; the later swaps in onResume and onConfigurationChanged do not update
        // it.
        lvsize = adapter.getItemCount();
        // The clicked row's bitmap is stored before the popup opens, so share sends the image of
        // that same row.
        adapter.setOnItemClickListener((view, position, bitmap) -> {
            this.bitmap = bitmap;
            listOnSelected(adapter.getSura(position),adapter.getAya(position),position);
        });
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
	}

    @Override
    public void onDestroyView(){
    	mRecyclerView.setAdapter(null);
    	super.onDestroyView();
    }

    @Override
    public void onResume(){
    	super.onResume();

        // The list is reloaded from JSON and swapped into the adapter every time the tab resumes.
        mSurahList = getSurahList();
        adapter.swap(mSurahList);

        // Marks this tab as freshly shown; the first setListSelection or repeat step afterwards
        // moves the pager and clears the flag.
        SettingService.istabCurrentTime = true;
        // istabPlaying is set when playback runs past the last verse of a tab, as the completion
        // listener below does before it changes page. The tab that resumes clears the flag and
        // starts its own surah from row 0.
        if(PlayService.istabPlaying) {
        	PlayService.istabPlaying = false;
        	setListSelection(0);
            audioPlayer(65,0);
        } else if(ParamService.suraPara == 65) {
        	setScrolltoPosition(ParamService.ayaPara);
        	ParamService.suraPara = 0;
        }
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reload and swap the list the same way; any other orientation value
        // leaves it unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSurahList = getSurahList();
            adapter.swap(mSurahList);
        }
    }

	@Override
	public void listOnSelected(int postsuraId, int postayaId, int pos) {
		//untuk pop up windows
        tsId = postsuraId;
        taId = postayaId;
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewLayout = layoutInflater.inflate(R.layout.popup_surah, null);
        final PopupWindow popupwindow_obj = new PopupWindow(viewLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupwindow_obj.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupwindow_obj.setOutsideTouchable(true);
        popupwindow_obj.showAtLocation(viewLayout, Gravity.CENTER, 0, 0);
        popupwindow_obj.showAsDropDown(viewLayout);
        TextView textsurah = viewLayout.findViewById(R.id.texttitle);
        // The title string resource is formatted with the fixed surah name and the tapped aya id.
        textsurah.setText(String.format(getString(R.string.title_surah), "At-Talaq", taId));

        //untuk play audio
        LinearLayout lnplayaudio = viewLayout.findViewById(R.id.ln_playmurottal);
        lnplayaudio.setOnClickListener(view -> {
            // The play button does nothing for the row at position 0.
            if (pos != 0) {
                // Any running audio is released first, and an active single or multi repeat mode
                // is switched off with its button reset, so the new verse starts without repeat.
                if (PlayService.isplayingAudio) {
                    PlayService.releaseMediaPlayer();
                    if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio){
                        PlayService.ismultiRepeatAudio = false;
                        PlayService.isrepeatAudio = false;
                        //set default
                        new SettingLayout(mActivity).RepeatSurahButtonDefault();
                    }
                }
                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                // Playback needs the surah's audio stored locally; otherwise the player menu is
                // hidden, the playing flag cleared, and a download popup opened with this row
                // position.
                boolean isExist = localAudioManager.checkStatusFiles(tsId);
                if(isExist) {
                    // Tapping aya 1 starts at row 0 with aya 0 instead of at the tapped row; any
                    // other aya selects row pos and plays aya taId.
                    if (taId == 1) {
                        setListSelection(0);
                        audioPlayer(tsId,0);
                    } else {
                        setListSelection(pos);
                        audioPlayer(tsId,taId);
                    }
                    new SettingLayout(mActivity).ShowMenuMediaPlayer();
                } else {
                    new SettingLayout(mActivity).HideMenuMediaPlay();
                    PlayService.isplayingAudio = false;
                    new DownloadSingleSurah(mActivity, tsId, pos).showPopup();
                }
                popupwindow_obj.dismiss();
            }
        });

        //untuk share
        LinearLayout lnshare = viewLayout.findViewById(R.id.ln_shareaya);
        lnshare.setOnClickListener(view -> {
            ((SurahActivity)mActivity).OnClickShare(bitmap);
            popupwindow_obj.dismiss();
        });
        //untuk bookmark
        LinearLayout lntambahbookmark = viewLayout.findViewById(R.id.ln_tambahbookmark);
        lntambahbookmark.setOnClickListener(view -> {
            BookmarkWindow bookmarkWindow = new BookmarkWindow(mActivity,tsId,taId);
            bookmarkWindow.showPopup();
            popupwindow_obj.dismiss();
        });
        //untuk terakhir baca
        LinearLayout lnterakhirbaca = viewLayout.findViewById(R.id.ln_terakhirbaca);
        lnterakhirbaca.setOnClickListener(v -> {
            ((SurahActivity)mActivity).lastReadAction(tsId,taId);
            popupwindow_obj.dismiss();
        });
        //untuk close popup
        LinearLayout lnclose = viewLayout.findViewById(R.id.ln_closepopup);
        lnclose.setOnClickListener(v -> popupwindow_obj.dismiss());
	}

    @Override
    public void setScrolltoPosition(int pos) {
        // Offset 0 puts row pos at the top edge of the list.
        linearLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    @Override
    public void setRepeatSelection(int postsId,final int postaId) {
        audioPlayer(postsId,postaId);
        adapter.setSelectionMultiRepeat(postaId);
        adapter.setSelection(postaId);
        linearLayoutManager.scrollToPositionWithOffset(postaId, 0);
    }

    private void setListSelection(int int_position){
        // Only while istabCurrentTime is true is the pager set to item 49 and the flag cleared, so
        // later selections in the same visit leave the pager alone.
        if(SettingService.istabCurrentTime){
            //untuk change fragment selanjutnya
            titleIndicator.setCurrentItem(49);
            SettingService.istabCurrentTime = false;
        }

        //cek untuk multirepeataudio
        if(PlayService.ismultiRepeatAudio) {
            adapter.setSelectionMultiRepeat(int_position);
        }

        adapter.setSelection(int_position);
        linearLayoutManager.scrollToPositionWithOffset(int_position, 0);
    }

    @Override
	public void resultAfterDownload(int pos){
		// Nothing runs until onAttach has set mActivity.
		if(mActivity != null) {
		    // Uses the same aya-1 rule as the play button, but the other branch plays aya pos
		    // rather than taId.
		    if(taId == 1){
		        setListSelection(0);
		        audioPlayer(tsId,0);
            } else {
                setListSelection(pos);
		        audioPlayer(tsId,pos);
            }
            new SettingLayout(mActivity).ShowMenuMediaPlayer();
		}
	}

    /**
     * Runs the JSON reader and waits on get() for its list. If the task throws or the wait is
     * interrupted, the trace is printed and null is returned, and that null goes to the adapter.
     */
    private List<Surah> getSurahList(){
        try {
            ReadJsonSurahAsyntask jsonSurahAsyntask = new ReadJsonSurahAsyntask(mActivity,surahno,basmallah,surahplace,surahname,ayacount);
            return jsonSurahAsyntask.execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each completion either starts another audioPlayer call, which installs a fresh listener, or
     * stops. The result is a chain that plays one verse per call until the surah ends, repeat mode
     * stops, or playback moves to another tab.
     */
    private void audioPlayer(final int postsId,final int postaId) {
        try {
            PlayService.playAudio(mActivity,postsId, postaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Single repeat releases the player and replays the same verse. It also consumes the
            // fresh-tab flag and re-highlights that row.
            if (PlayService.isrepeatAudio) {
                PlayService.releaseMediaPlayer();
                audioPlayer(postsId,postaId);
                if(SettingService.istabCurrentTime){
                    //untuk change fragment selanjutnya
                    titleIndicator.setCurrentItem(49);
                    SettingService.istabCurrentTime = false;
                }
                adapter.setSelectionRepeat(postaId);
                adapter.setSelection(postaId);
            } else {
                // Normal progression runs unless multi-repeat is on and this verse equals
                // endrepeat; that case falls to the last branch and loops back to startrepeat.
                if(!PlayService.ismultiRepeatAudio || postaId!=PlayService.endrepeat) {
                    if(PlayService.isplayingAudio) {
                        int aya = postaId;
                        // In backward mode, finishing row 0 hides the player menu if the previous
                        // surah's audio (postsId-1) is missing, sets istabprevPlaying, moves the
                        // pager to item 50 and stops this chain.
                        if(PlayService.isprevAudio) {
                            if(postaId == 0) {
                                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                                boolean isExist = localAudioManager.checkStatusFiles(postsId-1);
                                if (!isExist) {
                                    new SettingLayout(mActivity).HideMenuMediaPlay();
                                }
                                PlayService.istabprevPlaying = true;
                                //for change fragment
                                titleIndicator.setCurrentItem(50);
                                return;
                            }
                            aya -= 1;
                        } else {
                            aya += 1;
                        }
                        // The next row must be below lvsize. With lvsize 13, finishing row 12
                        // gives aya 13, which fails this test and takes the end-of-surah branch.
                        if(aya<lvsize) {
                            PlayService.releaseMediaPlayer();
                            setListSelection(aya);
                            audioPlayer(postsId,aya);
                        } else {
                            // Past the last row, the player menu is hidden if the next surah's
                            // audio (postsId+1) is missing. The player is released, the selection
                            // cleared, and istabPlaying set before the pager moves to item 48, so
                            // that tab's onResume carries on from its row 0.
                            LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                            boolean isExist = localAudioManager.checkStatusFiles(postsId+1);
                            if (!isExist) {
                                new SettingLayout(mActivity).HideMenuMediaPlay();
                            }
                            //PENTING PelepasanSumberDayaMediaPlayer
                            PlayService.releaseMediaPlayer();
                            adapter.setClearSelected();

                            //for change fragment
                            PlayService.istabPlaying = true;
                            titleIndicator.setCurrentItem(48);
                        }

                    } else {
                        PlayService.releaseMediaPlayer();
                        adapter.setClearSelected();
                    }

                } else {
                    // At the end of the multi-repeat range, playback restarts at startrepeat and
                    // selects that row again.
                    PlayService.releaseMediaPlayer();
                    audioPlayer(postsId, PlayService.startrepeat);
                    if(SettingService.istabCurrentTime){
                        //untuk change fragment selanjutnya
                        titleIndicator.setCurrentItem(49);
                        SettingService.istabCurrentTime = false;
                    }
                    setListSelection(PlayService.startrepeat);
                }
            }
        });
    }
}
