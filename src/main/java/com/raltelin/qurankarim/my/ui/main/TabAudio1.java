/*
 * Lets the user tick surahs in a download list and downloads the murattal audio for each ticked
 * surah, one mp3 per ayah, into a folder named after the reciter preference. Ticked surah numbers
 * collect in lstChk through the adapter's check callbacks; downloadPartial opens a popup whose OK
 * button starts a DownloadFileMurottal AsyncTask. The task copies lstChk, fetches files in the
 * background, publishes a percentage and label to the popup, and on finish or cancel shows a
 * snackbar through AudioActivity and refreshes the list. mMyTask also serves as a result flag: the
 * task clears it when a file fails, and onPostExecute reads it to pick the message.
 */
package com.raltelin.qurankarim.my.ui.main;

import android.app.Activity;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.AudioActivity;
import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.adapter.AudioMangerListAdapter;
import com.raltelin.qurankarim.my.dto.DownloadList;
import com.raltelin.qurankarim.my.interfaces.DownloadPartial_Interface;
import com.raltelin.qurankarim.my.lib.CustomLayoutManager;
import com.raltelin.qurankarim.my.lib.ParamService;
import com.raltelin.qurankarim.my.readjson.ReadJsonDownloadList;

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
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class TabAudio1 extends Fragment implements DownloadPartial_Interface {

    private List<DownloadList> mDownloadList;
    private RecyclerView mRecyclerView;
    private AudioMangerListAdapter adapter;
    private ReadJsonDownloadList jsf;
    /**
     * Ticked surah numbers stored as strings; remove(Object) drops the first equal entry, and
     * refreshDownloadList empties the list.
     */
    private ArrayList<String> lstChk = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView textProgress;
    /**
     * Non-null while a download runs; the cancel button uses it to choose between cancelling the
     * task and closing the popup directly.
     */
    private AsyncTask mMyTask;
    /**
     * The single download popup; onPause dismisses and nulls it, and the task callbacks check it
     * for null and isShowing before touching it.
     */
    private PopupWindow popupWindow;
    private Preferences mPreferences;
    /**
     * Base URL ending in the reciter's folder, set in showPopup; each file name is appended to it.
     */
    private String urls;
    /**
     * True on Android 10 (Q) and above, where files go to the app-specific downloads directory
     * instead of an external-storage path.
     */
    private boolean sdkversio;
    /**
     * Set per surah by the task just before fileColllection reads it, so that call order must be
     * kept.
     */
    private int ayaCount;
    private Activity mActivity;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tabaudio1, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPreferences = Preferences.getInstance(mActivity);
        // Read once here and reused by the background task to choose the storage location.
        sdkversio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        jsf = new ReadJsonDownloadList(mActivity);
        mDownloadList = jsf.ReadPostExecute();
        adapter = new AudioMangerListAdapter(mDownloadList, lstChk, mActivity);

        RecyclerView.LayoutManager mLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_audiolist);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // The check callbacks keep lstChk in step with the ticks in the list, keyed by the surah
        // number the adapter reports at that position.
        adapter.setOnItemClickListener(new AudioMangerListAdapter.OnItemClickListener() {
            @Override
            public void onItemCheck(int i) {
                lstChk.add(String.valueOf(adapter.getSura(i)));
            }

            @Override
            public void onItemUncheck(int i) {
                lstChk.remove(String.valueOf(adapter.getSura(i)));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mActivity = (Activity) context;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the popup dismissed and nulled, a task finishing later skips both its result
        // message and the list refresh in onPostExecute.
        if (popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        popupWindow = null;
    }

    @Override
    public void onDestroyView() {
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume; the ticked numbers in lstChk are kept, unlike
        // refreshDownloadList.
        mDownloadList = jsf.ReadPostExecute();
        adapter.swap(mDownloadList);
    }

    @Override
    public void downloadPartial() {
        // With nothing ticked the popup is not shown at all.
        if(!lstChk.isEmpty()) {
            showPopup();
        }
    }

    /**
     * Clears the selection as well as reloading, so after a download every tick is gone.
     */
    public void refreshDownloadList() {
        lstChk.clear();
        mDownloadList = jsf.ReadPostExecute();
        adapter.swap(mDownloadList);
    }

    public void showPopup() {
        View popupView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_multisurah, null);
        popupWindow = new PopupWindow(
                popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches do not close this popup, so only its buttons or onPause can end it.
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        progressBar = popupView.findViewById(R.id.progressBar_partial);
        progressBar.setMax(100);
        textProgress = popupView.findViewById(R.id.textdownload_partial);
        textProgress.setVisibility(View.GONE);
        urls = "http://audio-server.example/static/audio/" + mPreferences.getMurattalName() + "/";
        Button btnCancel = popupView.findViewById(R.id.download_btncancel_partial);
        final Button btnOk = popupView.findViewById(R.id.download_btnok_partial);
        btnOk.setEnabled(true);
        btnOk.setAlpha(0.86f);
        // During a download, cancel(true) interrupts the task and onCancelled reports it; with no
        // task running the popup just closes with a cancelled message.
        btnCancel.setOnClickListener(v2 -> {
            if (mMyTask != null){
                mMyTask.cancel(true);
            } else {
                ((AudioActivity) mActivity).snackbar_audio("Proses download dibatalkan");
                refreshDownloadList();
                popupWindow.dismiss();
            }
        });
        // Offline, the popup closes with a message; online, the OK button is disabled and dimmed
        // so only one task starts per popup.
        btnOk.setOnClickListener(v -> {
            if(isOnline()) {
                textProgress.setVisibility(View.VISIBLE);
                btnOk.setEnabled(false);
                btnOk.setAlpha(0.26f);
                DownloadFileMurottal task = new DownloadFileMurottal();
                mMyTask = task;
                task.execute();
            } else {
                ((AudioActivity) mActivity).snackbar_audio("No internet access");
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Only an active Wi-Fi or mobile network counts as online; no active network, or any other
     * network type, gives false.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) return true;
            else return netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        return false;
    }

    /**
     * Names are the sura and aya as three-digit numbers; for sura 2 with ayaCount 286 this gives
     * 002000.mp3 to 002286.mp3, 287 files, and for sura 1 with ayaCount 7 gives 001001.mp3 to
     * 001007.mp3.
     */
    private List<String> fileColllection(int sura) {
        List<String> fileList = new ArrayList<String>();
        // suras 1 and 9 start from file index 001, the others from 000
        int start;
        if (sura == 1 ||sura == 9) start = 1; else start = 0;
        for (int i = start; i <= ayaCount; i++) {
            fileList.add(String.format(Locale.US, "%03d%03d.mp3", sura, i));
        }
        return fileList;
    }

    /**
     * Writable only when the external storage state is MEDIA_MOUNTED.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private class DownloadFileMurottal extends AsyncTask<String, String, String> {

        /**
         * Copied when the task is created, so the loop walks a fixed list even though lstChk is
         * changed below and by the UI.
         */
        private final List<String> suras = new ArrayList<>(lstChk);

        @Override
        protected String doInBackground(String... strings) {
            // The first path sits under the app's external downloads directory (Android 10 and
            // above), the second under the external storage root or, without mounted storage,
            // under the internal files directory.
            String extStorageDirectory = "/murottal/" + mPreferences.getMurattalName() +"/";
            String extStorageDirectoryX = "/data/com.raltelin.qurankarim.my/murottal/" + mPreferences.getMurattalName() +"/";
            File folder;
            if (isExternalStorageWritable()) {
                if (sdkversio)
                    folder = new File(mActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), extStorageDirectory);
                else folder = new File(Environment.getExternalStorageDirectory() + extStorageDirectoryX);
            } else {
                folder = new File(mActivity.getApplicationContext().getFilesDir(), extStorageDirectoryX);
            }
            // Missing directories are created before any file is written into them.
            if (!folder.exists()) {
                folder.mkdirs();
                if (isExternalStorageWritable()) {
                    if (sdkversio)
                        folder = new File(mActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), extStorageDirectory);
                    else folder = new File(Environment.getExternalStorageDirectory() + extStorageDirectoryX);
                } else {
                    folder = new File(mActivity.getApplicationContext().getFilesDir(), extStorageDirectoryX);
                }
            }

            int suMax = suras.size();
            InputStream input;
            OutputStream output;
            URLConnection connection;
            URL url;
            if (suMax == 0) return null;
            try {
                int i = 0;
                for (String sura : suras) {
                    int surah = Integer.parseInt(sura);
                    // A surah number of 0 is removed from lstChk and ends the whole task;
                    // onPostExecute then runs with mMyTask still set.
                    if (surah == 0) {
                        lstChk.remove(sura);
                        return null;
                    }

                    try {
                        // ayaCount must be set before fileColllection, which reads it as the last
                        // ayah number.
                        ayaCount = new ParamService().getAyaCount(surah);
                        List<String> mylist = fileColllection(surah);

                        int p = 0;
                        for (String file : mylist) {
                            // Cancellation is checked before each file; breaking here ends the
                            // current surah, and every later surah breaks at its first file.
                            if (isCancelled()) break;
                            if (!file.isEmpty()) {
                                File oFile = new File(folder, file);
                                input = null;
                                output = null;
                                try {
                                    // Each file uses its own connection and is copied in 1 KB
                                    // chunks into the target folder, overwriting any file of the
                                    // same name.
                                    url = new URL(urls + file);
                                    connection = url.openConnection();
                                    connection.connect();
                                    input = connection.getInputStream();
                                    output = new FileOutputStream(oFile);
                                    byte data[] = new byte[1024];
                                    int count;
                                    while ((count = input.read(data)) != -1) {
                                        output.write(data, 0, count);
                                    }
                                    output.flush();
                                    output.close();
                                    input.close();
                                } catch (FileNotFoundException e) {
                                    mMyTask = null;
                                    break;
                                } catch (IOException e) {
                                    // Only a file this transfer opened is partial.
                                    if (output != null) oFile.delete();
                                    mMyTask = null;
                                    break;
                                } finally {
                                    // Closes whichever stream is still open when an exception
                                    // skipped the explicit closes above.
                                    IOUtils.closeQuietly(output);
                                    IOUtils.closeQuietly(input);
                                }
                                p += 1;
                                int progress = 0;
                                // Percent is finished surahs plus the share of the current one, in
                                // integer division; with 2 surahs, the second (i = 1) at file 10
                                // of 20 gives 100 / 2 = 50 plus 10 * 100 / 20 / 2 = 25, so 75.
                                if (i > 0) progress = i * 100 / suMax;
                                progress = progress + (p * 100 / mylist.size() / suMax);
                                String progressdownload = "download QS." + new ParamService().getSurahName(surah) + " - " + p + " dari " + mylist.size();
                                // Both values travel as strings; onProgressUpdate parses the first
                                // back to an int for the bar.
                                publishProgress("" + progress, progressdownload);
                            } else {
                                mylist.remove(file);
                                break;
                            }
                        }
                    } catch (ConcurrentModificationException f) {
                        f.printStackTrace();
                    }
                    i += 1;
                }
            } catch (ConcurrentModificationException g) {
                g.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final String... progress) {
            // Runs on the UI thread, so the popup views can be updated directly.
            progressBar.setProgress(Integer.parseInt(progress[0]));
            textProgress.setText(progress[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // With no popup showing (the fragment was paused) neither a message nor a refresh
            // happens.
            if (popupWindow != null && popupWindow.isShowing()) {
                // mMyTask still set means no file failed and gives the success message; null means
                // a catch above cleared it.
                if (mMyTask != null) {
                    mMyTask = null;
                    ((AudioActivity) mActivity).snackbar_audio("Proses download berjaya");
                } else {
                    ((AudioActivity) mActivity).snackbar_audio("Proses download gagal");
                }
                refreshDownloadList();
                popupWindow.dismiss();
            }
            // Cleared in every case so the cancel button no longer targets this finished task.
            mMyTask = null;
        }

        @Override
        protected void onCancelled(String result) {
            // After cancel(true) this runs instead of onPostExecute; the message always shows, but
            // refresh and dismiss happen only while the popup is still showing.
            super.onCancelled(result);
            mMyTask = null;
            ((AudioActivity) mActivity).snackbar_audio("Proses download dibatalkan");
            if (popupWindow != null && popupWindow.isShowing()) {
                refreshDownloadList();
                popupWindow.dismiss();
            }
        }
    }
}
