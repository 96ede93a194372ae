/*
 * Offers to download the murottal audio of one surah in a popup, then fetches one mp3 per aya in a
 * background task. The popup shows the surah name and aya count. OK checks for a Wi-Fi or mobile
 * connection and starts DownloadFileMurottal, which builds the file list with fileColllection,
 * picks a storage folder and copies each file from a base URL built from the murattal name in
 * Preferences. The field mMyTask is shared by the buttons and the task: it is non-null while a
 * task is running and is set to null when a download fails. After the run, a non-null value means
 * success, and position is reported to SurahActivity. Cancel stops a running task or, if none was
 * started, closes the popup.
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
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.SurahActivity;
import com.raltelin.qurankarim.my.lib.ParamService;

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

public class DownloadSingleSurah {
    private Activity activity;
    private int surahId;
    private TextView textProgress;
    private ProgressBar progressBar;
    private PopupWindow popupWindow;
    private AsyncTask mMyTask;
    private String urls;
    private int ayaCount;
    private int position;
    private Preferences mPreferences;
    /**
     * True on Android 10 (API level Q) and above; it selects which storage folder the task uses.
     */
    private boolean sdkversio;

    public DownloadSingleSurah(Activity activity, int surahId, int position) {
        this.activity = activity;
        this.position = position;
        this.surahId = surahId;
        mPreferences = Preferences.getInstance(activity);
        sdkversio = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    public void showPopup() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupViewSurah = inflater.inflate(R.layout.download_surahview, null);

        Button btncancel, btnok;
        TextView textTitleSurah;

        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // The popup is built without the focusable flag, unlike the bookmark popup.
        popupWindow = new PopupWindow(popupViewSurah, width, height);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(popupViewSurah, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupViewSurah);

        progressBar = (ProgressBar) popupViewSurah.findViewById(R.id.progressBar);
        progressBar.setMax(100);
        textProgress = (TextView) popupViewSurah.findViewById(R.id.textdownload);
        textProgress.setVisibility(View.GONE);
        textTitleSurah = (TextView) popupViewSurah.findViewById(R.id.texttitlesurah);
        textTitleSurah.setText(String.format(popupViewSurah.getResources().getString(R.string.surah_download),
                new ParamService().getSurahName(surahId),
                new ParamService().getAyaCount(surahId)));

        // ayaCount is the last aya number fetched.
        ayaCount = new ParamService().getAyaCount(surahId);

        // The base URL ends in a slash so each file name from fileColllection can be appended
        // directly.
        urls = "http://murottal.example/static/audio/" + mPreferences.getMurattalName() + "/";

        btncancel = (Button) popupViewSurah.findViewById(R.id.download_btncancel);
        btnok = (Button) popupViewSurah.findViewById(R.id.download_btnok);
        btnok.setEnabled(true);
        // With a task running, cancel(true) leads to onCancelled, which shows the message and
        // closes the popup; otherwise the popup closes here.
        btncancel.setOnClickListener(v -> {
            if (mMyTask != null) {
                mMyTask.cancel(true);
            } else {
                ((SurahActivity) activity).snackbar_surah("Proses download dibatalkan");
                popupWindow.dismiss();
            }
        });

        btnok.setOnClickListener(v -> {
            if (isOnline()) {
                textProgress.setVisibility(View.VISIBLE);
                // OK is disabled and dimmed once a download starts, so the same popup cannot start
                // a second task.
                btnok.setEnabled(false);
                btnok.setAlpha(0.26f);
                DownloadFileMurottal task = new DownloadFileMurottal();
                mMyTask = task;
                task.execute(surahId);
            } else {
                ((SurahActivity) activity).snackbar_surah("No internet access");
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Returns true only when an active network exists and its type is Wi-Fi or mobile. No active
     * network, or any other network type, gives false.
     */
    private boolean isOnline() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                haveConnectedWifi = true;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                haveConnectedMobile = true;
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    // ================ Get File Surah ===================
    private List<String> fileColllection(int surahId) {
        // Lists file names from the first aya number up to ayaCount inclusive, so showPopup must
        // set ayaCount first. Surahs 1 and 9 start at aya 1 and all others start at 0. For
        // example, surah 5 with ayaCount 3 gives 005000.mp3 to 005003.mp3 (four names), while
        // surah 1 with ayaCount 7 gives 001001.mp3 to 001007.mp3 (seven names).
        List<String> temparray = new ArrayList<>();
        String audiofilename;
        int mfirsty = 0;
        if ((surahId == 1) || (surahId == 9)) {
            mfirsty = 1;
        }
        for (int ayaId = mfirsty; ayaId <= ayaCount; ayaId++) {
            // Locale.US keeps the zero-padded digits ASCII whatever the device locale.
            audiofilename = String.format(Locale.US, "%03d%03d.mp3", surahId, ayaId);
            temparray.add(audiofilename);
        }
        return temparray;
    }

    private boolean isExternalStorageWritable() {
        // Writable only in the MEDIA_MOUNTED state; a read-only mount counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Takes the surah id, publishes the percentage and a label as strings, and always returns
     * null. Success or failure is signalled through mMyTask instead.
     */
    private class DownloadFileMurottal extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer... data) {
            List<String> dataList = fileColllection(data[0]);
            String path = "/murottal/" + mPreferences.getMurattalName() + "/";
            String path2 = "/data/com.raltelin.qurankarim.my/murottal/" + mPreferences.getMurattalName() + "/";
            File file;
            // Android 10 and above use the app's external Downloads folder with path; older
            // versions use path2 under the external storage root. With no writable external
            // storage, the app's internal files folder with path2 is used.
            if (isExternalStorageWritable()) {
                if (sdkversio) {
                    file = new File(activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), path);
                } else {
                    file = new File(Environment.getExternalStorageDirectory() + path2);
                }
            } else {
                file = new File(activity.getApplicationContext().getFilesDir(), path2);
            }

            if (!file.exists()) {
                // mkdirs creates every missing parent folder in the chain.
                file.mkdirs();
                if (isExternalStorageWritable()) {
                    if (sdkversio) {
                        file = new File(activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), path);
                    } else {
                        file = new File(Environment.getExternalStorageDirectory() + path2);
                    }

                } else {
                    file = new File(activity.getApplicationContext().getFilesDir(), path2);
                }
            }

            int i = 0, ops;
            for (String str : dataList) {
                // Cancellation is checked before each file starts, not partway through a transfer.
                if (isCancelled())
                    break;
                try {
                    // An existing file of the same name is overwritten, since FileOutputStream
                    // truncates it.
                    File output = new File(file, str);

                    // With an HTTP connection, a missing file on the server surfaces as
                    // FileNotFoundException when the input stream is opened.
                    URL url = new URL(urls + str);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    try (InputStream input = connection.getInputStream();
                         OutputStream outputdata = new FileOutputStream(output)) {
                        byte[] data2 = new byte[1024];
                        int cnt;
                        // Copies in 1 KB chunks until read() returns -1 at end of stream. A
                        // transfer that breaks off leaves no partial file behind.
                        try {
                            while ((cnt = input.read(data2)) != -1) {
                                outputdata.write(data2, 0, cnt);
                            }

                            outputdata.flush();
                        } catch (IOException e) {
                            output.delete();
                            throw e;
                        }
                    }
                } catch (FileNotFoundException e) {
                    // Any failure ends the whole batch. Files already finished stay on disk, and
                    // the null mMyTask makes onPostExecute report failure.
                    mMyTask = null;
                    return null;
                } catch (IOException e) {
                    mMyTask = null;
                    return null;
                }
                i++;
                // Integer percentage of the file count: with 7 files, after 3 files it is 300/7 = 42.
                ops = (100 * i) / (dataList.size());
                String progressdownload = "download : " + i + " dari " + dataList.size();
                // The percentage goes first and the label second; onProgressUpdate reads them in
                // that order.
                publishProgress(String.valueOf(ops), progressdownload);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread; the values are the percentage and the text passed to
            // publishProgress.
            progressBar.setProgress(Integer.parseInt(values[0]));
            // The label gives the number of files finished out of the total.
            textProgress.setText(values[1]);
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            // Once the activity is destroyed, its popup and snackbar are no longer touched.
            if (activity.isDestroyed()) {
                return;
            }
            if (popupWindow != null && popupWindow.isShowing()) {
                // A non-null mMyTask means no file failed, so the listed position is passed to
                // setResultDownload; it is then cleared.
                if (mMyTask != null) {
                    mMyTask = null;
                    ((SurahActivity) activity).setResultDownload(position);
                } else {
                    ((SurahActivity) activity).snackbar_surah("Proses download gagal..");
                }
                // The popup is closed on both success and failure.
                popupWindow.dismiss();
            }
        }

        @Override
        protected void onCancelled(String aVoid) {
            // Runs in place of onPostExecute after cancel, so setResultDownload is never called
            // for a cancelled download.
            super.onCancelled(aVoid);
            if (activity.isDestroyed()) {
                return;
            }
            ((SurahActivity) activity).snackbar_surah("Proses download dibatalkan");
            if (popupWindow != null)
                if (popupWindow.isShowing())
                    popupWindow.dismiss();
        }
    }
}
