/*
 * Shows surah 11 as a scrollable list of ayat in one page of the surah ViewPager, with a popup of
 * actions for each aya and recitation that plays aya after aya. The list comes from
 * ReadJsonSurahAsyntask. It is loaded by a blocking call in onActivityCreated and reloaded on
 * every resume and orientation change. Tapping a row opens the popup built in listOnSelected,
 * whose play button calls audioPlayer. audioPlayer attaches a completion listener that moves to
 * the next or previous aya, loops repeats, or hands playback to a neighbouring tab by switching
 * the pager page. Coordination with other tabs runs through static flags in PlayService,
 * SettingService and ParamService, which onResume reads and clears.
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

public class TabSurah011 extends Fragment implements FragmentInterface {

	/**
	 * Arguments for ReadJsonSurahAsyntask, assigned in onActivityCreated before the first load and
	 * reused by every reload.
	 */
	private String surahno, ayacount, surahplace, surahname;
	private int basmallah;
	private List<Surah> mSurahList;

	private RecyclerView mRecyclerView;
	private CustomLayoutManager linearLayoutManager;
	private SurahRecyclerViewAdapter adapter;

	private ViewPager titleIndicator;
	private Activity mActivity;
	/**
	 * Row image passed in by the last item click and sent by the popup's share button.
	 */
	private Bitmap bitmap;
	/**
	 * lvsize is the row count after the first load and bounds forward playback. tsId and taId hold
	 * the surah and aya of the last tapped row for the popup actions and resultAfterDownload.
	 */
	private int lvsize, tsId, taId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_surah_011, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		surahno = "surah_011";
		basmallah = 1;
		surahplace = "Mekah";
		surahname = "Nabi Hud a.s";
		ayacount = "123 Ayat";
		// mActivity is already set here because onAttach runs before onActivityCreated. The pager
		// belongs to the host activity, not to this fragment's layout.
		titleIndicator = mActivity.findViewById(R.id.titles);

		mSurahList = getSurahList();
		adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
		linearLayoutManager = new CustomLayoutManager(mActivity);
		mRecyclerView = mActivity.findViewById(R.id.lv_surah_011);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(adapter);
		lvsize = adapter.getItemCount();

		// The bitmap is stored before the popup opens, so a later share sends the image of that
		// same row.
		adapter.setOnItemClickListener((v, position, bm) -> {
			bitmap = bm;
			listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter before the view is torn down drops the RecyclerView's hold on it.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		mSurahList = getSurahList();
		adapter.swap(mSurahList);
		// Arms setListSelection so that the first selection after this resume also moves the pager
		// to this tab's page.
		SettingService.istabCurrentTime = true;

		// The previous surah's tab sets this flag when forward playback runs past its last row.
		// This tab then starts at row 0 and clears the flag so it fires once.
		if (PlayService.istabPlaying) {
			PlayService.istabPlaying = false;
			setListSelection(0);
			audioPlayer(11, 0);

		} else if (PlayService.istabprevPlaying) {
			// The next tab sets this flag when backward playback runs past its row 0. Continue
			// here from the last row and clear the flag so it fires only once.
			PlayService.istabprevPlaying = false;
			setListSelection(lvsize - 1);
			audioPlayer(11, lvsize - 1);

		} else if (ParamService.suraPara == 11) {
			setScrolltoPosition(ParamService.ayaPara);
			ParamService.suraPara = 0;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConf) {
		super.onConfigurationChanged(newConf);

		// Both orientations reload the list and swap it into the adapter. Any other orientation
		// value leaves the list as it is.
		if (newConf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);

		} else if (newConf.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		}
	}

	@Override
	public void listOnSelected(int suraa, int ayaa, final int position) {
		// Kept in fields because the popup's click handlers and resultAfterDownload read them
		// after this method returns.
		tsId = suraa;
		taId = ayaa;
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_surah, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		popupWindow.showAsDropDown(popupView);

		TextView tvtitle = popupView.findViewById(R.id.texttitle);
		tvtitle.setText(String.format(getString(R.string.title_surah), "Hud", taId));

		LinearLayout btnplay = popupView.findViewById(R.id.ln_playmurottal);
		btnplay.setOnClickListener(v -> {
			// The play button does nothing for row 0.
			if (position != 0) {
				// Stops the aya that is playing and cancels single or range repeat, so the new
				// choice starts plain continuous playback.
				if (PlayService.isplayingAudio) {
					PlayService.releaseMediaPlayer();
					if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
						PlayService.ismultiRepeatAudio = false;
						PlayService.isrepeatAudio = false;
						new SettingLayout(mActivity).RepeatSurahButtonDefault();
					}
				}

				boolean checkFiles = new LocalAudioManager(mActivity).checkStatusFiles(tsId);

				// With the surah's audio present, aya 1 maps to row 0 and aya id 0; tapping aya 1
				// selects row 0 and plays (11, 0). Any other aya selects its own row and plays by
				// aya number. Without the files, the row position goes to the download popup
				// instead.
				if (checkFiles) {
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

		LinearLayout btnshare = popupView.findViewById(R.id.ln_shareaya);
		btnshare.setOnClickListener(v -> {
			((SurahActivity) mActivity).OnClickShare(bitmap);
			popupWindow.dismiss();
		});

		LinearLayout btnbookmark = popupView.findViewById(R.id.ln_tambahbookmark);
		btnbookmark.setOnClickListener(v -> {
			new BookmarkWindow(mActivity, tsId, taId).showPopup();
			popupWindow.dismiss();
		});

		LinearLayout btnlastread = popupView.findViewById(R.id.ln_terakhirbaca);
		btnlastread.setOnClickListener(v -> {
			((SurahActivity) mActivity).lastReadAction(tsId, taId);
			popupWindow.dismiss();
		});

		LinearLayout btncancel = popupView.findViewById(R.id.ln_closepopup);
		btncancel.setOnClickListener(v -> popupWindow.dismiss());
	}

	@Override
	public void setScrolltoPosition(int position) {
		linearLayoutManager.scrollToPositionWithOffset(position, 0);
	}

	@Override
	public void setRepeatSelection(int sura, int posisi) {
		audioPlayer(sura, posisi);
		adapter.setSelectionMultiRepeat(posisi);
		adapter.setSelection(posisi);
		linearLayoutManager.scrollToPositionWithOffset(posisi, 0);
	}

	private void setListSelection(int i) {
		// Only the first selection after onResume moves the pager, to page 103, which is this
		// tab's page. Clearing the flag stops later selections from moving it again.
		if (SettingService.istabCurrentTime) {
			titleIndicator.setCurrentItem(103);
			SettingService.istabCurrentTime = false;
		}

		// In range-repeat mode the row is also marked as part of the repeat range.
		if (PlayService.ismultiRepeatAudio) {
			adapter.setSelectionMultiRepeat(i);
		}
		adapter.setSelection(i);
		linearLayoutManager.scrollToPositionWithOffset(i, 0);
	}

	@Override
	public void resultAfterDownload(int i) {
		// Does nothing when no activity is attached. Otherwise it does what the play button does:
		// taId 1 goes to row 0, and any other aya goes to row i.
		if (mActivity != null) {
			if (taId == 1) {
				setListSelection(0);
				audioPlayer(tsId, 0);
			} else {
				setListSelection(i);
				audioPlayer(tsId, i);
			}
			new SettingLayout(mActivity).ShowMenuMediaPlayer();
		}
	}

	private List<Surah> getSurahList() {
		try {
			// get() waits on the calling thread for the parsed list. On either exception the trace
			// is printed and null is returned.
			return new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void audioPlayer(final int suraid, final int ayaid) {
		try {
			// Failures from playAudio are only printed; the listener below is still set on
			// PlayService.mediaPlayer.
			PlayService.playAudio(mActivity, suraid, ayaid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The listener captures suraid and ayaid, so each completion knows which aya just ended.
		// Each recursive audioPlayer call sets a fresh listener on the new player.
		PlayService.mediaPlayer.setOnCompletionListener(mp -> {
			// Single repeat replays the same aya and marks its row again.
			if (PlayService.isrepeatAudio) {
				PlayService.releaseMediaPlayer();
				audioPlayer(suraid, ayaid);

				if (SettingService.istabCurrentTime) {
					titleIndicator.setCurrentItem(103);
					SettingService.istabCurrentTime = false;
				}
				adapter.setSelectionRepeat(ayaid);
				adapter.setSelection(ayaid);

			} else if (PlayService.ismultiRepeatAudio && ayaid == PlayService.endrepeat) {
				PlayService.releaseMediaPlayer();
				audioPlayer(suraid, PlayService.startrepeat);

				if (SettingService.istabCurrentTime) {
					titleIndicator.setCurrentItem(103);
					SettingService.istabCurrentTime = false;
				}
				setListSelection(PlayService.startrepeat);

			} else if (PlayService.isplayingAudio) {
				int aya;
				// Backward playback steps down one aya and forward steps up; ayaid 5 goes to 4 or
				// 6.
				if (PlayService.isprevAudio) {
					if (ayaid == 0) {
						// first aya reached: move to the previous surah tab
						int s = suraid - 1;
						boolean checkFiles = new LocalAudioManager(mActivity).checkStatusFiles(s);
						if (!checkFiles) {
							new SettingLayout(mActivity).HideMenuMediaPlay();
						}
						// Read by the previous tab's onResume, which continues from its last row.
						// Page 104 sits one above this tab's 103.
						PlayService.istabprevPlaying = true;
						titleIndicator.setCurrentItem(104);
						return;
					}
					aya = ayaid - 1;
				} else {
					aya = ayaid + 1;
				}

				// Past the last row (ayaid lvsize-1 gives aya lvsize), playback moves on to the
				// next surah. istabPlaying tells that tab's onResume to start at row 0, and the
				// pager switches to page 102. The player menu is hidden first if that surah's
				// audio is missing.
				if (aya < lvsize) {
					PlayService.releaseMediaPlayer();
					setListSelection(aya);
					audioPlayer(suraid, aya);

				} else {
					int s = suraid + 1;
					boolean checkFiles = new LocalAudioManager(mActivity).checkStatusFiles(s);
					if (!checkFiles) {
						new SettingLayout(mActivity).HideMenuMediaPlay();
					}
					PlayService.releaseMediaPlayer();
					adapter.setClearSelected(); // clear last selection
					PlayService.istabPlaying = true;
					titleIndicator.setCurrentItem(102);
				}
			} else {
				// Playback was stopped, so the player is released and the row highlight cleared.
				PlayService.releaseMediaPlayer();
				adapter.setClearSelected(); // clear last selection
			}
		});
	}

}
