/*
 * A fragment that lists surahs, plays recitation audio for them aya by aya through PlayService,
 * and downloads a surah's missing audio files. A tap on a list row goes to the adapter's click
 * callback: a row whose status is true starts playback through audioPlayer, and any other row
 * opens the download popup from showPopup, whose button runs DownloadFileMurottal in the
 * background and, if it succeeds, starts playback. audioPlayer installs a completion listener that
 * calls audioPlayer again for the next aya, or for the next surah that has local files, so
 * playback moves forward one callback at a time. The chosen reciter is kept in Preferences.
 * Changing it reloads the list, and on API 29 and up progressDialog also moves that reciter's
 * older external folder into the app's downloads folder. Fields such as suraAudioIndex, surahId,
 * popupWindow and mMyTask are shared by these callbacks and the background task.
 */
package com.raltelin.qurankarim.my.ui.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.AudioActivity;
import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.adapter.AudioMainListAdapter;
import com.raltelin.qurankarim.my.dto.SurahList;
import com.raltelin.qurankarim.my.interfaces.AudioList_Interface;
import com.raltelin.qurankarim.my.lib.CustomLayoutManager;
import com.raltelin.qurankarim.my.lib.LocalAudioManager;
import com.raltelin.qurankarim.my.lib.ParamService;
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.readjson.ReadJsonSurahList;

import islam.adhanalarm.source.praytime.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Implements AudioList_Interface through refreshAudioMain, which lets other code ask this list to
 * reload its download status.
 */
public class TabAudioMain extends Fragment implements AudioList_Interface {
    private PopupWindow popupWindow;
    /**
     * Holds the running download task. Both doInBackground on an IO failure and a successful
     * cancel set it to null, and onPostExecute reads null as a failed download.
     */
    private AsyncTask mMyTask;
    private TextView textProgress, txtayasura, txtmurottalname, txtdisplaymurottalname;
    private RecyclerView mRecyclerView;
    private AudioMainListAdapter adapter;
    private CustomLayoutManager linearLayoutManager;
    private Preferences mPreferences;
    private ReadJsonSurahList jsf;
    private List<SurahList> mSurahList;
    private Activity mActivity;
    private String urls;
    private ProgressBar progressBar;
    /**
     * surahId and positionId record which surah and row the download popup is for. suraAudioIndex
     * and ayaAudioIndex hold the aya now playing, with surahs numbered from 1. ayaCount bounds the
     * file names that fileColllection builds.
     */
    private int surahId, positionId, suraAudioIndex, ayaAudioIndex, ayaCount;
    /**
     * True on Android 10 (Q) and up, where downloads go to the app-specific external Downloads
     * folder instead of a path under the storage root.
     */
    private boolean sdkversio;
    /**
     * Shown only while progressDialog moves files, and dismissed and cleared in onPause and
     * onDestroyView.
     */
    ProgressDialog progressDialog;

    /**
     * Target and source of the folder move in progressDialog; destDir is assigned on the worker
     * thread.
     */
    File destDir;
    File srcDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tabaudiomain, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mActivity is set in onAttach, which runs before this method, so it is already available
        // here.
        mPreferences = Preferences.getInstance(mActivity);

        sdkversio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        // Views
        txtayasura = (TextView) mActivity.findViewById(R.id.display_textsura);
        txtmurottalname = (TextView) mActivity.findViewById(R.id.audio_murottalname);
        txtmurottalname.setText(new ParamService().murottalName(mPreferences.getMurattalName()));
        txtdisplaymurottalname = (TextView) mActivity.findViewById(R.id.display_murottalname);
        txtdisplaymurottalname.setText(new ParamService().murottalName(mPreferences.getMurattalName()));

        // Read surah list
        jsf = new ReadJsonSurahList(mActivity);
        // The list is loaded here and read again in onResume, refreshAudioMain and
        // refreshAudioList, each time swapped into the adapter so row status follows the files on
        // disk.
        mSurahList = jsf.ReadPostExecute();

        // Setup Recycleview
        adapter = new AudioMainListAdapter(mSurahList,mActivity);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = (RecyclerView) mActivity.findViewById(R.id.lv_audiolistmain);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Callback onClick
        adapter.setOnItemClickListener((v, position, surahIndex, status) -> {
            // Stops any current playback before playing or downloading, so a new MediaPlayer never
            // runs alongside the old one.
            if (PlayService.isplayingAudio){
                PlayService.releaseMediaPlayer();
            }

            if(status) {
                // play audio
                show_murottal();
                // Surahs 1 and 9 start at aya 1, and every other surah starts at aya 0, which
                // audioPlayer shows with the header text. For example, tapping surah 2 plays aya
                // 0, then 1, then 2, while tapping surah 9 plays aya 1 first.
                if (surahIndex == 1 || surahIndex == 9){
                    audioPlayer(surahIndex, 1);
                }else{
                    audioPlayer(surahIndex, 0);
                }
                // For surah 113 or 114, the list is scrolled to position 112 rather than to the
                // tapped row.
                if (surahIndex > 112)
                    linearLayoutManager.scrollToPositionWithOffset(112, 0);
                adapter.setSelection(position);
            }else {
                // download audio
                PlayService.isplayingAudio = false;
                // showPopup records surahIndex and position so the finished download can start
                // playback and highlight this row.
                showPopup(surahIndex, position);
            }
        });

        Button btn_closeqori = (Button) mActivity.findViewById(R.id.btn_editqori);
        btn_closeqori.setOnClickListener(view -> {
            LayoutInflater inflater1 = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater1.inflate(R.layout.popup_qori_setting, null);
            // This local popup shadows the popupWindow field, so onPause dismisses only the
            // download popup and not this reciter popup.
            final PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);

            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            popupWindow.showAsDropDown(popupView);
            LinearLayout ln_qori1 = (LinearLayout) popupView.findViewById(R.id.ln_qori1);
            LinearLayout ln_qori2 = (LinearLayout) popupView.findViewById(R.id.ln_qori2);
            LinearLayout ln_qori3 = (LinearLayout) popupView.findViewById(R.id.ln_qori3);
            LinearLayout ln_qori4 = (LinearLayout) popupView.findViewById(R.id.ln_qori4);
            LinearLayout ln_qori5 = (LinearLayout) popupView.findViewById(R.id.ln_qori5);
            LinearLayout ln_qori6 = (LinearLayout) popupView.findViewById(R.id.ln_qori6);
            LinearLayout ln_closeqori = (LinearLayout) popupView.findViewById(R.id.ln_closeqori);
            // Each of the six rows stores a fixed reciter key, and refreshAudioList then updates
            // the shown names and reloads the list for that reciter's folder.
            ln_qori1.setOnClickListener(v -> {
                mPreferences.setMurattalName("fares_abbad"); // set default murottal
                refreshAudioList(); // refresh list
                popupWindow.dismiss();
            });
            ln_qori2.setOnClickListener(v -> {
                mPreferences.setMurattalName("alafasy"); // set default murottal
                refreshAudioList(); // refresh list
                popupWindow.dismiss();
            });
            ln_qori3.setOnClickListener(v -> {
                mPreferences.setMurattalName("ghamadi"); // set default murottal
                refreshAudioList(); // refresh list
                popupWindow.dismiss();
            });
            ln_qori4.setOnClickListener(v -> {
                mPreferences.setMurattalName("hudaify"); // set default murottal
                refreshAudioList(); // refresh list
                popupWindow.dismiss();
            });
            ln_qori5.setOnClickListener(v -> {
                mPreferences.setMurattalName("muhammad_ayyub"); // set default murottal
                refreshAudioList(); // refresh list
                popupWindow.dismiss();
            });
            ln_qori6.setOnClickListener(v -> {
                mPreferences.setMurattalName("muhammad_jibreel"); // set default murottal
                refreshAudioList(); // refresh list
                popupWindow.dismiss();
            });
            ln_closeqori.setOnClickListener(v -> {
                popupWindow.dismiss();
            });
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is cast to Activity, so attaching to a context that is not an Activity
        // throws ClassCastException.
        this.mActivity = (Activity) context;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dont leak window
        if(popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
        // Clearing the field means onPostExecute finds no popup, so a download that ends after a
        // pause starts no playback.
        popupWindow = null;

        // dont leak progress dialog
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void onDestroyView() {
        // dont leak adapter
        mRecyclerView.setAdapter(null);

        // dont leak progress dialog
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads because files may have been added while paused, then reselects the playing
        // surah. suraAudioIndex counts from 1 and adapter positions from 0, so surah 2 maps to row
        // 1.
        mSurahList = jsf.ReadPostExecute();
        adapter.swap(mSurahList);
        if (suraAudioIndex > 0)
            adapter.setSelection(suraAudioIndex - 1);
    }

    private void show_murottal(){
        SettingLayout settingLayout = new SettingLayout(mActivity);
        settingLayout.show_murottal();
    }

    @Override
    public void refreshAudioMain() {
        mSurahList = jsf.ReadPostExecute();
        adapter.swap(mSurahList);
    }

    private void refreshAudioList(){
        // The murottal panel is hidden only when nothing is playing, so a switch of reciter during
        // playback leaves the player visible.
        if (!PlayService.isplayingAudio){
            SettingLayout settingLayout = new SettingLayout(mActivity);
            settingLayout.hide_murottal();
        }

        txtmurottalname.setText(new ParamService().murottalName(mPreferences.getMurattalName()));
        txtdisplaymurottalname.setText(new ParamService().murottalName(mPreferences.getMurattalName()));
        // On API 29 and up, progressDialog starts moving this reciter's files from the old shared
        // folder into the app's downloads folder.
        if (Build.VERSION.SDK_INT >= 29){
            progressDialog();
        }
        // reload list
        mSurahList = jsf.ReadPostExecute();
        adapter.swap(mSurahList);
        if (suraAudioIndex > 0)
            adapter.setSelection(suraAudioIndex - 1);
    }

    /**
     * Moves forward from the given surah until checkStatusFiles reports files, or until the index
     * passes 113. For example, starting at 10 with files only for 12, it checks 10 and 11 and
     * returns 12. If nothing up to 113 has files, it returns 114 whether or not 114 has files, so
     * callers must check 114 themselves.
     */
    private int CheckListFiles(int suraAudioIndex){
        LocalAudioManager loa = new LocalAudioManager(mActivity);
        int newsuraAudioIndexFile = suraAudioIndex;
        while(!loa.checkStatusFiles(newsuraAudioIndexFile) && newsuraAudioIndexFile <= 113){
            newsuraAudioIndexFile +=1;
        }

        return newsuraAudioIndexFile;
    }

    /**
     * After a successful download, starts at the same aya as a tap does (aya 1 for surahs 1 and 9,
     * else aya 0), then highlights the row and shows the player.
     */
    private void setResultDownload(int indexsura, int position){
        if (indexsura == 1 || indexsura == 9){
            audioPlayer(indexsura, 1);
        }else{
            audioPlayer(indexsura, 0);
        }

        adapter.setSelection(position);
        show_murottal();
    }

    /**
     * Records the position, starts PlayService and writes the title: aya 0 uses the header format
     * with surah name and aya count, and any other aya uses the aya-of-count format. A failure to
     * start is only printed. The listener is attached after that in either case.
     */
    public void audioPlayer(int indexsura, int indexaya) {
        suraAudioIndex = indexsura;
        ayaAudioIndex = indexaya;

        String suraname = new ParamService().getSurahName(suraAudioIndex);
        int ayacount = new ParamService().getAyaCount(suraAudioIndex);

        try {
            PlayService.playAudio(mActivity, suraAudioIndex, ayaAudioIndex);
            if(ayaAudioIndex == 0){
                txtayasura.setText(String.format(getString(R.string.surah_murottal_head), suraname, ayacount));
            }else{
                txtayasura.setText(String.format(getString(R.string.surah_murottal), suraname, ayaAudioIndex, ayacount));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each aya's completion picks what comes next and calls audioPlayer again, which installs
        // a new listener on the new player.
        PlayService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // Repeat
            if (PlayService.isrepeatAudio){
                PlayService.releaseMediaPlayer();
                try {
                    audioPlayer(suraAudioIndex, ayaAudioIndex);
                } catch (StackOverflowError e) {
                }
            } else {
                // stop playing
                if (!PlayService.isplayingAudio){
                    PlayService.releaseMediaPlayer();
                    adapter.setClearSelected();
                    return;
                }

                int nextUrlPath;
                // With neither the prev nor the next flag set, playback moves one aya forward. The
                // next flag also moves forward, and the prev flag moves back one aya but never
                // below 0, so prev at aya 0 replays aya 0. A surah index of 0 sets
                // istabprevPlaying and stops moving.
                if (!PlayService.isprevAudio && !PlayService.isnextAudio) {
                    nextUrlPath = ayaAudioIndex + 1;
                } else {
                    if (suraAudioIndex == 0){
                        PlayService.istabprevPlaying = true;
                        return;
                    }
                    if (PlayService.isprevAudio) {
                        nextUrlPath = ayaAudioIndex > 0 ? ayaAudioIndex - 1 : 0;
                    } else {
                        nextUrlPath = ayaAudioIndex + 1;
                    }
                }

                // Stays in the surah while the next aya is within its count. For example, with 7
                // ayas, finishing aya 7 gives 8, so playback goes on to the next surah.
                if (nextUrlPath <= ayacount) {
                    PlayService.releaseMediaPlayer();
                    try {
                        audioPlayer(suraAudioIndex, nextUrlPath);
                    } catch (StackOverflowError e) {
                    }
                } else {
                    // Add next suraAudioIndex
                    if (suraAudioIndex > 113){
                        SettingLayout settingLayout = new SettingLayout(mActivity);
                        settingLayout.hide_murottal();
                        adapter.setClearSelected();
                        PlayService.isplayingAudio = false;
                    }else{
                        suraAudioIndex = suraAudioIndex + 1;
                        // Skips forward over surahs that have no local files.
                        suraAudioIndex = CheckListFiles(suraAudioIndex);

                        // check if sura more than 113
                        if (suraAudioIndex == 114){
                            // check list but dont have audio
                            if (!new LocalAudioManager(mActivity).checkStatusFiles(114)){
                                SettingLayout settingLayout = new SettingLayout(mActivity);
                                settingLayout.hide_murottal();
                                adapter.setClearSelected();
                                PlayService.isplayingAudio = false;
                                PlayService.releaseMediaPlayer();
                                return;
                            }
                        }

                        PlayService.releaseMediaPlayer();
                        try {

                            // Only surah 9 needs aya 1 here, because moving forward always gives
                            // at least 2, so surah 1 is never reached this way.
                            if (suraAudioIndex == 9){
                                audioPlayer(suraAudioIndex, 1);
                            }else{
                                audioPlayer(suraAudioIndex, 0);
                            }
                        } catch (StackOverflowError e) {
                        }

                        // The row is highlighted and scrolled into view at its 0-based position.
                        adapter.setSelection(suraAudioIndex - 1);
                        // scroll recycleview
                        linearLayoutManager.scrollToPositionWithOffset(suraAudioIndex - 1, 0);

                    }
                }
            }
        });

    }

    /**
     * Opens a full-screen download popup for one surah. Outside touches do not dismiss it, so
     * progress stays visible, and the popup is kept in the field so onPause and the task's
     * callbacks can close it.
     */
    public void showPopup(int indexsura, int position) {

        surahId = indexsura;
        positionId = position;

        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.download_surahview, null);
        popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(false);

        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        progressBar = (ProgressBar) popupView.findViewById(R.id.progressBar);
        progressBar.setMax(100);
        textProgress = (TextView) popupView.findViewById(R.id.textdownload);
        textProgress.setVisibility(View.GONE);

        TextView txtsura = (TextView) popupView.findViewById(R.id.texttitlesurah);
        txtsura.setText(String.format(popupView.getResources().getString(R.string.surah_download), new ParamService().getSurahName(surahId), new ParamService().getAyaCount(surahId)));

        // Stored for fileColllection, which runs inside the background task and reads this field
        // rather than looking up the count itself.
        ayaCount = new ParamService().getAyaCount(surahId);
        // Base address for the chosen reciter; doInBackground appends each file name to it.
        urls = "http://murottal-audio.example/static/audio/" + mPreferences.getMurattalName() + "/";

        Button btncancel = (Button) popupView.findViewById(R.id.download_btncancel);
        Button btndownload = (Button) popupView.findViewById(R.id.download_btnok);
        btndownload.setEnabled(true);

        btncancel.setOnClickListener(v -> {
            // If a task is running and cancel succeeds, onCancelled shows the message and closes
            // the popup. With no task running, or one that cannot be cancelled, this branch does
            // that work directly.
            if (mMyTask != null && mMyTask.cancel(true)){
                mMyTask = null;
            }else{
                ((AudioActivity)mActivity).snackbar_audio("Proses download dibatalkan");

                // hide layout_Murottal
                SettingLayout settingLayout = new SettingLayout(mActivity);
                settingLayout.hide_murottal();

                popupWindow.dismiss();
            }

        });

        btndownload.setOnClickListener(v -> {
            if(isOnline()){
                textProgress.setVisibility(View.VISIBLE);
                // The button is disabled and dimmed so one popup starts at most one task.
                btndownload.setEnabled(false);
                btndownload.setAlpha(0.26f);
                DownloadFileMurottal task = new DownloadFileMurottal();
                mMyTask = task;
                task.execute(surahId);
            }else{
                ((AudioActivity)mActivity).snackbar_audio("No internet access");

                // hide layout_Murottal
                SettingLayout settingLayout = new SettingLayout(mActivity);
                settingLayout.hide_murottal();

                popupWindow.dismiss();
            }
        });
    }

    /**
     * True only when an active network is reported and its type is Wi-Fi or mobile; any other type
     * counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one name per aya as three-digit surah number then three-digit aya number. For
     * example, id 2 with ayaCount 286 gives 002000.mp3 through 002286.mp3, 287 names, while surahs
     * 1 and 9 start at aya 1. Locale.US keeps the digits ASCII.
     */
    private List<String> fileColllection(int id){
        List<String> slist = new ArrayList<>();
        int start = 0;
        if (id == 1 || id == 9){
            start += 1;
        }

        for(int X = start; X <= ayaCount; X++){
            String strDirMp3 = String.format(Locale.US, "%03d%03d.mp3", id, X);
            slist.add(strDirMp3);
        }
        return slist;
    }

    /**
     * Downloads a surah's files from a surah id. Progress is sent as a percentage string and a
     * label. The result is always null, so success or failure is told by whether mMyTask is still
     * set.
     */
    private class DownloadFileMurottal extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... idSurah) {
            List<String> slist = fileColllection(idSurah[0]);

            String streditmurottal = "/data/com.raltelin.qurankarim.my/murottal/" + mPreferences.getMurattalName() + "/";
            String streditmurottalq = "/murottal/" + mPreferences.getMurattalName() + "/";

            File direct;
            // A writable external storage on API 29 and up uses the app-specific
            // Downloads/murottal/<reciter> folder. Older versions use a path under the storage
            // root, and without writable external storage the internal files folder is used.
            if (isExternalStorageWritable()){
                if (sdkversio){
                    direct = new File(mActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), streditmurottalq);
                }else{
                    direct = new File(Environment.getExternalStorageDirectory() + streditmurottal);
                }
            }else{
                direct = new File(mActivity.getApplicationContext().getFilesDir(), streditmurottal);
            }
            // The folder is created if it is missing, and the File is rebuilt for the same path.
            if(!direct.exists()) {
                direct.mkdirs();
                if (isExternalStorageWritable()){
                    if (sdkversio){
                        direct = new File(mActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), streditmurottalq);
                    }else{
                        direct = new File(Environment.getExternalStorageDirectory() + streditmurottal);
                    }
                }else{
                    direct = new File(mActivity.getApplicationContext().getFilesDir(), streditmurottal);
                }
            }
            int count_status =  0;
            for(String s : slist) {

                // Cancellation is checked only between files, so a file already in progress
                // finishes first.
                if (isCancelled()){
                    break;
                }

                File file;
                try {
                    file = new File(direct, s);

                    // Each file comes from the base address plus its name and is copied in
                    // 1024-byte chunks.
                    URL url = new URL(urls + s);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    try (InputStream is = connection.getInputStream();
                         OutputStream os = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024];

                        int bytesRead = 0;
                        try {
                            while ((bytesRead = is.read(buffer)) != -1) {
                                os.write(buffer, 0, bytesRead);
                            }
                            os.flush();
                        } catch (IOException e) {
                            // A transfer that breaks off leaves no partial file behind.
                            file.delete();
                            throw e;
                        }
                    }
                }    catch (FileNotFoundException e) {
                    // Any IO failure clears mMyTask and ends the loop, so onPostExecute takes its
                    // failure branch. Files already written stay on disk.
                    mMyTask=null;
                    return null;
                }
                catch (IOException e) {
                    mMyTask=null;
                    return null;
                }

                // The percentage uses integer division, so 3 of 8 files gives 300/8 = 37.
                count_status += 1;
                String progressdownload = "download : "+count_status+" dari "+slist.size();
                publishProgress(""+((count_status*100)/slist.size()), progressdownload);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // Runs on the UI thread and turns the percentage string back into the bar's value out
            // of 100.
            progressBar.setProgress(Integer.parseInt(progress[0]));
            textProgress.setText(progress[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Acts only while the popup is still showing. A set mMyTask means every file arrived,
            // so playback starts at the recorded surah and row.
            if(popupWindow != null && popupWindow.isShowing()) {
                if (mMyTask != null){
                    mMyTask = null;
                    setResultDownload(surahId, positionId);
                }else{
                    ((AudioActivity)mActivity).snackbar_audio("Proses download gagal");
                }
                popupWindow.dismiss();
            }

        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            ((AudioActivity)mActivity).snackbar_audio("Proses download dibatalkan");

            // hide layout_Murottal
            SettingLayout settingLayout = new SettingLayout(mActivity);
            settingLayout.hide_murottal();

            if(popupWindow != null && popupWindow.isShowing()){
                popupWindow.dismiss();
            }
        }
    }

    /**
     * If the reciter's older folder under the storage root exists, a spinner dialog blocks the
     * screen while a worker thread copies the folder with commons-io FileUtils.copyDirectory into
     * the app's downloads folder. The source is then deleted, and the dialog is closed from that
     * thread.
     */
    public void progressDialog() {
        if (isExternalStorageWritable()){
            String streditmurottal = "/data/com.raltelin.qurankarim.my/murottal/" + mPreferences.getMurattalName() + "/";
            srcDir = new File(Environment.getExternalStorageDirectory(), streditmurottal);
            if (srcDir.exists()){
                progressDialog = new ProgressDialog(mActivity);
                progressDialog.setMessage("Menunggu sampai proses loading selesai...");
                progressDialog.setTitle("Loading file audio murattal");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                // Not cancelable, so the back key cannot close the dialog while files are moving.
                progressDialog.setCancelable(false);
                // move old murottal files into the app-specific downloads directory
                new Thread(() -> {
                    String streditmurottalcopy = "/murottal/" + mPreferences.getMurattalName() + "/";
                    destDir = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), streditmurottalcopy);
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                        destDir = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), streditmurottalcopy);
                    }
                    // The source folder is deleted only after a successful copy, so a failed copy
                    // keeps the original files.
                    boolean copied = false;
                    try {
                        FileUtils.copyDirectory(srcDir, destDir);
                        copied = true;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        if (copied) FileUtils.deleteDirectory(srcDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Checked again because onPause or onDestroyView may already have dismissed
                    // and cleared the dialog.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }).start();
            }

        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts as writable, so storage mounted read-only returns false.
     */
    private boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
