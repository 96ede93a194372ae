/*
 * Locates downloaded per-aya recitation MP3 files for the reciter named in preferences, checks
 * whether a sura looks complete and deletes a sura's files. Each file is named with the
 * three-digit sura followed by the three-digit aya. getPathAudio recomputes the folder on every
 * call, so it follows the current preference and storage state.
 */
package com.raltelin.qurankarim.my.lib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import islam.adhanalarm.source.praytime.Preferences;

import java.io.File;
import java.util.Locale;

public class LocalAudioManager {
    private Context mcontext;
    private Preferences mPreferences;
    private boolean sdkversio;


    public LocalAudioManager(Context context) {
        mcontext=context;
        mPreferences=Preferences.getInstance(mcontext);
        sdkversio=Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q;
    }

    /**
     * Mounted storage on Android 10+ gives the app's external Downloads/murottal/<name>/. Mounted
     * storage on older versions gives /data/.../murottal/<name>/ under the external root, and
     * unmounted storage gives the same subtree in internal files. The trailing slash lets callers
     * append a file name directly.
     */
    String getPathAudio(){
        return  isExternalStorageWritable()?
              sdkversio ? mcontext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                      +"/murottal/"
                      +mPreferences.getMurattalName()
                      + "/"
                      :Environment.getExternalStorageDirectory()
                      +"/data/com.raltelin.qurankarim.my/murottal/"
                      +mPreferences.getMurattalName()
                      +"/"
              :mcontext.getFilesDir()
                + "/data/com.raltelin.qurankarim.my/murottal/"
                +mPreferences.getMurattalName()
                +"/";
    }

    public Boolean checkStatusFiles(int sura) {
        // Only the last aya's file is checked as a sign the sura is complete, and Locale.US keeps
        // the digits ASCII; if ParamService reports 7 ayas for sura 1, the name is 001007.mp3.
        String fileName = String.format(Locale.US, "%03d%03d.mp3", sura,new ParamService().getAyaCount(sura));
        File filescrath = new File(getPathAudio()+fileName);
        return filescrath.exists();
    }

    public void deleteFile(int surat) {
        int start;
        // Suras 1 and 9 start at aya 1; every other sura also removes an aya-0 file, so sura 2
        // deletes 002000.mp3 up to 002<count>.mp3.
        if (surat == 1||surat == 9){
            start=1;
        }else{
            start=0;
        }
        for (int i = start; i <=  new ParamService().getAyaCount(surat); i++) {
            String imageName = String.format(Locale.US, "%03d%03d.mp3", surat,i);
            try {
                File file = new File(getPathAudio(),imageName);
                // For a missing file, delete just returns false, which is ignored, so the loop
                // carries on through every aya.
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
