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
 * One tab page of the surah pager. It loads its ayah list from the JSON asset named by surahno and
 * shows it in a RecyclerView. It also drives audio playback, and switches pager pages when
 * playback runs past either end of the list.
 */
public class TabSurah074 extends Fragment implements FragmentInterface {

	private Activity mActivity;
	// inisialisasi model data surah
	private RecyclerView mRecyclerView;
	private SurahRecyclerViewAdapter adapter;
	private	CustomLayoutManager linearLayoutManager;
	private List<Surah> mSurahList;
	private	Bitmap bitmap;
	// inisialisasi konstanta
	private int tsId;        //nomor surah
	private int taId;        //nomor ayat
	private String surahno; //url surah
	private int basmallah;
	private String surahname; //nama surah latin
	private String surahplace; //surah diturunkan dmn
	private String ayacount;
	/**
	 * Adapter item count, taken once in onActivityCreated. The completion listener compares the
	 * next index against it to decide whether to stay in this surah or switch page.
	 */
	private int lvsize; //jumlah ayat
	//init class titleIndikator. Ini untuk auto scroll ke page surah tertentu
	private ViewPager titleIndicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_surah_074, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//inisialisasi parameter- parameter untuk pass parameter
		surahno = "surah_074";
		basmallah = 1;
		surahplace = "Mekah";
		surahname = "yang Berselubung";
		ayacount = "56 Ayat";
		//inisialisasi class titleIndicator. Ini untuk auto scroll ke page surah tertentu
		titleIndicator = mActivity.findViewById(R.id.titles);
		// deklarasik class list json data surah
		mSurahList = getSurahList();
		// memberikan data ke array adapter
		adapter = new SurahRecyclerViewAdapter(mActivity, mSurahList);
		//inisialisasi custom class layout manager
		linearLayoutManager = new CustomLayoutManager(mActivity);
		//deklarasi recyclerview
		mRecyclerView = mActivity.findViewById(R.id.lv_surah_074);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		//set adapter item recycleview
		mRecyclerView.setAdapter(adapter);
		// inisialisasi konstanta jumlah listview
		lvsize = adapter.getItemCount();
		// event popup menu
		adapter.setOnItemClickListener((v, position, bitmap) -> {
			// Stored so that the popup's share action sends the bitmap of the item clicked last.
			this.bitmap = bitmap;
			listOnSelected(adapter.getSura(position), adapter.getAya(position), position);
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Every later callback uses mActivity. resultAfterDownload is the only method that checks
		// it for null.
		mActivity = (Activity) context;
	}


	@Override
	public void onDestroyView() {
		// The adapter is detached before the view is torn down, so the RecyclerView no longer
		// holds it.
		mRecyclerView.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		//list data surah
		mSurahList = getSurahList();
		// memberikan data ke array adapter
		adapter.swap(mSurahList);
		//mengaktifkan event scrolling viewpager pada layout main
		SettingService.istabCurrentTime = true;
		//selalu dieksekusi setelah selesai play audio ayat terakhir
		if (PlayService.istabPlaying) {
			// The end-of-list branch of a completion listener sets this flag before it moves the
			// pager. Clearing it before playing means a later onResume does not restart surah 74
			// from index 0 again.
			PlayService.istabPlaying = false;
			setListSelection(0);
			audioPlayer(74, 0);
		}
		//mengarahkan scrolltoposition sesuai pilihan key main menu
		else if (ParamService.suraPara == 74) {
			//mengarahkan ke ayat terakhir baca sesuai pilihan main menu
			setScrolltoPosition(ParamService.ayaPara);
			//membersihkan parameter suraPara main menu
			ParamService.suraPara = 0;
		}
	}
	//custom configurasi layout ketika berganti ke orientasi lain
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Both orientations reload the list the same way. Any other orientation value leaves
			// the adapter unchanged.
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mSurahList = getSurahList();
			adapter.swap(mSurahList);
		}
	}

	//*******************************************
	// fitur popup (contoh dialog)
	//*******************************************
	@Override
	public void listOnSelected(int suraId, int ayaId, int position) {

		// These are fields rather than captured values. The play, bookmark, last-read and
		// download-result handlers read them when they run, so they always see the ayah selected
		// most recently.
		tsId = suraId; //id surah
		taId = ayaId; //id ayat
		//inisialisasi popup menu. instantiate the popup.xml layout file
		LayoutInflater layoutInflater;
		layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater.inflate(R.layout.popup_surah, null);
		final PopupWindow popupWindow = new PopupWindow(customView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		//dismiss pressed the outside the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		//tampilkan di tengah2 layar
		popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);
		popupWindow.showAsDropDown(customView);
		//inisialisasi judul surat di titile popup menu
		TextView texttitle = customView.findViewById(R.id.texttitle);
		// The title combines the fixed transliterated name with the ayah number taId.
		texttitle.setText(String.format(getString(R.string.title_surah), "Al-Muddassir", taId));
		//klik untuk play audio
		LinearLayout playmurottal = customView.findViewById(R.id.ln_playmurottal);
		// A click at position 0 does nothing and does not even dismiss the popup.
		playmurottal.setOnClickListener(v -> {
			//cek dknya apakah bismillahirrahmanirrahim atau bukan
			if (position != 0) {
				//selalu ditutup yang lama sebelum lanjutkan yang baru
				if (PlayService.isplayingAudio) {
					// Current playback is released and both repeat modes are switched off, so the
					// chosen ayah plays without looping.
					PlayService.releaseMediaPlayer();
					//tutup repeat surat dan multi repeat
					if (PlayService.ismultiRepeatAudio || PlayService.isrepeatAudio) {
						PlayService.ismultiRepeatAudio = false;
						PlayService.isrepeatAudio = false;
						//set repeatSurahButton ke default
						new SettingLayout(mActivity).RepeatSurahButtonDefault();
					}
				}
				//cek status apa sudah ada file audionya
				if (new LocalAudioManager(mActivity).checkStatusFiles(tsId)) {
					//mainkan audio
					if (taId == 1) {
						// Ayah 1 starts from index 0, so the row at position 0 plays before it.
						setListSelection(0);
						audioPlayer(tsId, 0);
					} else {
						setListSelection(position);
						audioPlayer(tsId, taId);
					}
					//aktifkan media player bar
					new SettingLayout(mActivity).ShowMenuMediaPlayer();
				}
				else {
					//tidak aktifkan media player bar dulu
					new SettingLayout(mActivity).HideMenuMediaPlay();
					//untuk menghilangkan tombol pause di mediabar. isplayingAudio=false
					PlayService.isplayingAudio = false;
					//aktifkan donlod surat ini saja
					new DownloadSingleSurah(mActivity, tsId, position).showPopup();
				}
				//selesai eksekusi playmurottal tutup popupwindow option menu
				popupWindow.dismiss();
			}
		});
		//click for share aya info
		LinearLayout share_ayatinfo = customView.findViewById(R.id.ln_shareaya);
		share_ayatinfo.setOnClickListener(v -> {
			((SurahActivity) mActivity).OnClickShare(bitmap);
			popupWindow.dismiss();
		});
		//menambahkan bookmark ayat ini
		LinearLayout tambahbookmark = customView.findViewById(R.id.ln_tambahbookmark);
		tambahbookmark.setOnClickListener(v -> {
			//klik button tambahBookmark
			//memanggil class BookmarkWindow
			new BookmarkWindow(mActivity, tsId, taId).showPopup();
			popupWindow.dismiss();
		});

		//klik untuk membuat ayat terakhir baca
		LinearLayout terakhirbaca = customView.findViewById(R.id.ln_terakhirbaca);
		terakhirbaca.setOnClickListener(v -> {
			//last read action
			((SurahActivity) mActivity).lastReadAction(tsId, taId);
			popupWindow.dismiss();
		});
		//klik untuk close popup
		LinearLayout closepopup = customView.findViewById(R.id.ln_closepopup);
		closepopup.setOnClickListener(v -> popupWindow.dismiss());
	}
	//*******************************************
	// fitur Scrollbar - main menu
	//*******************************************
	@Override
	public void setScrolltoPosition(int positionKey) {
		// Offset 0 puts the item at the top of the list.
		linearLayoutManager.scrollToPositionWithOffset(positionKey, 0);
	}
	// fitur setselected - repeat surah & repeat ayat
	@Override
	public void setRepeatSelection(int tabID, int positionKey) {
		// Plays under the surah number passed in, not 74.
		audioPlayer(tabID, positionKey);
		//menandai (memberi warna) ayat yang dimainkan
		adapter.setSelectionMultiRepeat(positionKey);
		//mengatur scroll listview ke ayat yang dimainkan
		adapter.setSelection(positionKey);
		linearLayoutManager.scrollToPositionWithOffset(positionKey, 0);
	}
	//*******************************************
	//fitur setselected
	//*******************************************
	private void setListSelection(int position) {
		//mengaktifkan event scrolling viewpager pada layout main
		if (SettingService.istabCurrentTime) {
			// Pager index 40 is the page this class brings forward. onResume sets the flag and it
			// is cleared here, so the pager moves only on the first selection after resuming.
			titleIndicator.setCurrentItem(40);
			SettingService.istabCurrentTime = false;
		}
		//cek MULTIREPEAT apakah aktif
		if (PlayService.ismultiRepeatAudio) {
			//menandai (memberi warna) ayat yang dimainkan
			adapter.setSelectionMultiRepeat(position);
		}
		//mengatur scroll listview ke ayat yang dimainkan
		adapter.setSelection(position);
		linearLayoutManager.scrollToPositionWithOffset(position, 0);
	}
	//akan dieksekusi jika download surat berhasil
	@Override
	public void resultAfterDownload(int positionKey) {
		// The download result may arrive after the popup is gone, so it uses taId and tsId from
		// the last selection.
		if (mActivity != null) {
			// Same rule as the play button: ayah 1 starts from index 0.
			if (taId == 1) {
				setListSelection(0);
				audioPlayer(tsId, 0);
			} else {
				setListSelection(positionKey);
				audioPlayer(tsId, positionKey);
			}
			//aktifkan media player bar
			new SettingLayout(mActivity).ShowMenuMediaPlayer();
		}
	}

	//*******************************************
	//baca json file dan masukan ke class surahviewadapter
	//*******************************************
	private List<Surah> getSurahList() {
		// get() blocks the calling thread until the JSON has been read. Returns null if the task
		// throws or the wait is interrupted.
		List<Surah> mSurahList = null;
		try {
			mSurahList = new ReadJsonSurahAsyntask(mActivity, surahno, basmallah, surahplace, surahname, ayacount).execute().get();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mSurahList;
	}
	//*******************************************
	//play audio
	//*******************************************
	private void audioPlayer(final int surahnumber, final int ayahnumber) {
		//play audio dari PlayService
		try {
			//utama play surat dipanggil disini
			PlayService.playAudio(mActivity, surahnumber, ayahnumber);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		//ketika selesai pemutaran audio. -> nilai tab positionnya dirubah
		PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
			// Each call installs a new listener that captures its own surahnumber and ayahnumber,
			// so the chain moves one clip at a time. Branch order matters: single repeat wins over
			// multi repeat, and both win over normal advance.
			if (PlayService.isrepeatAudio) {
				PlayService.releaseMediaPlayer();
				audioPlayer(surahnumber, ayahnumber);
				if (SettingService.istabCurrentTime) {
					titleIndicator.setCurrentItem(40);
					//untuk menghilangkan event scrolling pada saat mainkan audio baru
					SettingService.istabCurrentTime = false;
				}
				//tandai ayat yang diulang
				adapter.setSelectionRepeat(ayahnumber);
				adapter.setSelection(ayahnumber);

			}
			//mengatur repeat jika ayat terpilih = endrepeat
			else if (PlayService.ismultiRepeatAudio && ayahnumber == PlayService.endrepeat) {
				// At endrepeat the range loops back to startrepeat. Elsewhere in the range, multi
				// repeat falls through to normal advance.
				PlayService.releaseMediaPlayer();
				audioPlayer(surahnumber, PlayService.startrepeat);
				//MAIN RULE TO UPDATE PAGEVIEW TAB WHEN PLAY CONTINUOUS ACROS TAB ID
				if (SettingService.istabCurrentTime) {
					//CHANGE TAB + SELECT ITEM LISTVIEW
					titleIndicator.setCurrentItem(40);
					SettingService.istabCurrentTime = false;
				}
				setListSelection(PlayService.startrepeat);
			} else {
				// isplayingAudio is false on completion when playback was stopped. The player is
				// then released and highlighting cleared instead of advancing.
				if (!PlayService.isplayingAudio) {
					PlayService.releaseMediaPlayer();
					adapter.setClearSelected();
				} else {
					//menentukan loop ayat berikutnya dimainkan
					int aya_repeat;
					//mengatur audio previous
					if (PlayService.isprevAudio) {
						// Stepping back from index 0 leaves this surah. The media bar is hidden if
						// surah surahnumber - 1 has no local files, and the pager moves to index
						// 41.
						if (ayahnumber == 0) {
							//cek dknya apakah file surat sebelumnya sudah didownload
							if (!new LocalAudioManager(mActivity).checkStatusFiles(surahnumber - 1))
								new SettingLayout(mActivity).HideMenuMediaPlay();
							//memicu onresume di tab sebelumnya
							PlayService.istabprevPlaying = true;
							//ganti tab ke sebelumnya
							titleIndicator.setCurrentItem(41);
							// Returns before any release, so the player is not released on this
							// path.
							return;
						} else {
							// Example: with isprevAudio set, completing index 5 plays index 4.
							// Without it, the next step is index 6.
							aya_repeat = ayahnumber - 1;
						}
					} else {
						//mengatur next audio
						aya_repeat = ayahnumber + 1;
					}
					//atur putar aya berikutnya pd surat yg sama
					if (aya_repeat < lvsize) {
						// The old player is released before the next clip starts. The next index
						// is highlighted first so the list follows the audio.
						PlayService.releaseMediaPlayer();
						setListSelection(aya_repeat);
						audioPlayer(surahnumber, aya_repeat);
					} else {
						// play surat berikutnya
						//cek dknya apakah file surat berikutnya sudah didownload
						if (!new LocalAudioManager(mActivity).checkStatusFiles(surahnumber + 1))
							new SettingLayout(mActivity).HideMenuMediaPlay();
						// Past the last item, istabPlaying asks the receiving page's onResume to
						// start its surah from index 0. The pager then moves to index 39.
						PlayService.releaseMediaPlayer();
						adapter.setClearSelected();
						//memicu onresume di tab sesudahnya
						PlayService.istabPlaying = true;
						//ganti tab ke sesudahnya
						titleIndicator.setCurrentItem(39);
					}
				}
			}
		});
	}
}
