/*
 * Stores search history for each index as a plain text file, one entry per line, and reads it back
 * either as strings or as HistoryList items. Every method resolves the same directory. It is the
 * app's private files directory on API 29 and above or when external storage is not mounted, and
 * otherwise a folder under the external storage root. The file name appends the preference's arti
 * index to .history_, so each index keeps its own history. Writing and clearing create the
 * directory when it is missing; reading does not, and a missing file gives an empty list.
 */
package com.raltelin.qurankarim.my.lib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.raltelin.qurankarim.my.dto.HistoryList;

import islam.adhanalarm.source.praytime.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingService {
    private Context mcontext;
    /**
     * True on API level 29 or higher, and fixed for the lifetime of the instance.
     */
    private boolean sdkversio;
    private Preferences mPreferences;

    public SettingService(Context context){
        this.mcontext = context;
        mPreferences = Preferences.getInstance(mcontext);
        this.sdkversio = (Build.VERSION.SDK_INT >= 29);
    }

    public void writeSearchHistory(ArrayList<String> lines) {
        File file = null;
        if (isExternalStorageWritable()){
            if (sdkversio) file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
            else file = new File(Environment.getExternalStorageDirectory() + "/data/com.raltelin.qurankarim.my/./");
        } else {
            file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
        }

        // The path is rebuilt after mkdirs from the same inputs, so it names the same directory.
        // The result of mkdirs is ignored; if the folder cannot be made, opening the file throws
        // FileNotFoundException, which is logged.
        if (!file.exists()) {
            file.mkdirs();
            if (isExternalStorageWritable()){
                if (sdkversio) file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
                else file = new File(Environment.getExternalStorageDirectory() + "/data/com.raltelin.qurankarim.my/./");
            } else {
                file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
            }
        }

        // With arti index 3 the name is .history_3, a hidden file in that directory.
        String filename = String.format("%1$s%2$d", ".history_", mPreferences.getArtiIndex());
        File myFile = new File(file, filename);

        try {
            // FileOutputStream without append truncates the file, so each call replaces the whole
            // history with the given list.
            FileOutputStream fos = new FileOutputStream(myFile);
            PrintWriter writer = new PrintWriter(fos);
            StringBuilder data = new StringBuilder();
            for (String line : lines) {
                data.append(line + "\n");
            }
            // An empty list leaves an empty file, and every other entry ends with a newline.
            if (data.length() == 0){
                writer.print("");
            } else {
                writer.print(data);
            }
            writer.flush();
            writer.close();
            fos.close();
        } catch (FileNotFoundException e){
            e.printStackTrace();
            Log.i("ContentValues","File not found");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("ContentValues","I/O exception");
        }
    }

    /**
     * Clears the current index's history by truncating its file to zero length rather than
     * deleting it, so later reads find an empty file.
     */
    public void deleteAllSearchHistory() {
        File file = null;
        if (isExternalStorageWritable()){
            if (sdkversio) file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
            else file = new File(Environment.getExternalStorageDirectory() + "/data/com.raltelin.qurankarim.my/./");
        } else {
            file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
        }

        if (!file.exists()) {
            file.mkdirs();
            if (isExternalStorageWritable()){
                if (sdkversio) file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
                else file = new File(Environment.getExternalStorageDirectory() + "/data/com.raltelin.qurankarim.my/./");
            } else {
                file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
            }
        }

        String filename = String.format("%1$s%2$d", ".history_", mPreferences.getArtiIndex());
        File myFile = new File(file, filename);

        try {
            FileOutputStream fos = new FileOutputStream(myFile);
            PrintWriter writer = new PrintWriter(fos);
            writer.print("");
            writer.flush();
            writer.close();
            fos.close();
        } catch (FileNotFoundException e){
            e.printStackTrace();
            Log.i("ContentValues","File not found");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("ContentValues","I/O exception");
        }
    }

    public ArrayList<String> readHistoryToArray() {
        ArrayList<String> listA = new ArrayList<String>();
        File file = null;
        if (isExternalStorageWritable()){
            if (sdkversio) file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
            else file = new File(Environment.getExternalStorageDirectory() + "/data/com.raltelin.qurankarim.my/./");
        } else {
            file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
        }

        String filename = String.format("%1$s%2$d", ".history_", mPreferences.getArtiIndex());
        File myFile = new File(file, filename);

        // FileNotFoundException is an IOException, so a missing file ends up here and an empty
        // list is returned. A read error partway through returns the lines read so far.
        try {
            BufferedReader bReader = new BufferedReader(new FileReader(myFile));
            String line;
            while ((line = bReader.readLine()) != null) {
                listA.add(String.valueOf(line));
            }
            bReader.close();
        } catch (IOException e) {
            // not found
        }
        return listA;
    }

    /**
     * Same read as readHistoryToArray, with each line wrapped in a HistoryList. File lines a, b, c
     * come back as c, b, a.
     */
    public List<HistoryList> readHistoryToAdapter() {
        List<HistoryList> reslist = new ArrayList<HistoryList>();
        File file = null;
        if (isExternalStorageWritable()){
            if (sdkversio) file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
            else file = new File(Environment.getExternalStorageDirectory() + "/data/com.raltelin.qurankarim.my/./");
        } else {
            file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./");
        }

        String filename = String.format("%1$s%2$d", ".history_", mPreferences.getArtiIndex());
        File myFile = new File(file, filename);

        try {
            BufferedReader bReader = new BufferedReader(new FileReader(myFile));
            String line;
            while ((line = bReader.readLine()) != null) {
                reslist.add(new HistoryList(String.valueOf(line)));
            }
            bReader.close();
        } catch (IOException e) {
            // not found
        }
        // newest entries first
        Collections.reverse(reslist);
        return reslist;
    }

    /**
     * MEDIA_MOUNTED_READ_ONLY and every other state count as not writable, which sends every
     * method to the private files directory.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean istabCurrentTime=false;
}
