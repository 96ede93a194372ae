/*
 * Stores bookmarks and the last-read position as small text files and reads them back as display
 * entries. Each write produces lines tagged 1 for sura, 2 for aya and 3 for a timestamp, and both
 * readers parse that format and build label text through ParamService. Every method picks its base
 * the same way: internal files when external storage is unmounted or on Android 10 and later,
 * otherwise the external storage root. Bookmarks live in .bookmark/<folder>/ and the last read in
 * .lastread/ Bacaan Terakhir/readlast.txt. moveFileFoldertoInternalStorage copies data still on
 * external storage into the internal location.
 */
package com.raltelin.qurankarim.my.lib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.raltelin.qurankarim.my.dto.Bookmark;
import com.raltelin.qurankarim.my.dto.FolderBookmark;
import com.raltelin.qurankarim.my.dto.LastRead;

import islam.adhanalarm.source.praytime.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class FileManager {
    private static final String TAG = "ContentValues";
    private Context mcontext;
    /**
     * True on Android 10 (API level Q) and newer; it sends every path to internal files even when
     * external storage is mounted.
     */
    private boolean sdkversio;
    /**
     * Parsing scratch state for getFilefromBookmark: filled while each bookmark file is read and
     * not reset between files or between calls.
     */
    private String update;
    private int sura;
    private int aya;
    private Preferences mPreferences;

    public FileManager(Context context) {
        mcontext=context;
        sdkversio=Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q;
        mPreferences=Preferences.getInstance(mcontext);
    }

    /**
     * Reads every file in bookmark folder filder and returns one Bookmark per file, newest first,
     * each carrying the file's full path. A missing or unreadable folder yields a single
     * placeholder entry with sura and aya 0 and a null path.
     */
    public List<Bookmark> getFilefromBookmark(String filder) {
        List<Bookmark> listFile = new ArrayList<>();
        File dirShop;
        if (isExternalStorageWritable()){
            if (sdkversio) {
                dirShop= new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/"+filder);
            }else{
                dirShop= new File(Environment.getExternalStorageDirectory()+ "/data/com.raltelin.qurankarim.my/./.bookmark/"+filder);
            }
        }else{
            dirShop= new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/"+filder);
        }
        ArrayList<String> files = new ArrayList<>();
        // listFiles returns null when the directory doesn't exist or can't be listed, which leads
        // to the placeholder branch below.
        File[] file = dirShop.listFiles();
        if(file!=null){
            if(file.length>0){
                for (File file1: file) {
                    files.add(file1.getPath());
                }
                // writeBookmark names files bookmark<yyMMddHHmmss>.txt, so reverse string order
                // puts the latest timestamp first.
                Collections.sort(files,Collections.<String>reverseOrder());
                for (String file2:files) {
                    try {
                        File data=new File(file2);
                        BufferedReader buffer = new BufferedReader(new FileReader(data));
                        String line;
                        // Each line is prefixed: 1 = sura, 2 = aya, 3 = timestamp
                        while ((line = buffer.readLine()) != null) {
                            switch (line.substring(0,1)) {
                                case "1":
                                    sura=Integer.parseInt(line.substring(1));
                                    aya=Integer.parseInt(line.substring(1));
                                    break;
                                case "2":
                                    aya=Integer.parseInt(line.substring(1));
                                    break;
                                case "3":
                                    break;
                                default:
                                    // Lines with any other tag skip the update assignment below.
                                    continue;
                            }
                            // Runs after each recognised line; because writeBookmark writes the 3
                            // line last, update ends up holding the timestamp text.
                            update=line.substring(1);
                        }
                        buffer.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.i(TAG, "File not found");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(TAG, "I/O exception");
                    }
                    Log.d(TAG, "outcome = " + sura + " aya"+aya);
                    // Label example: sura 2, aya 7 becomes "QS.<name> 2 : Ayat 7  ( Juz <n> )",
                    // with name and juz taken from ParamService's getSurahName and getCategoryJuz.
                    int juz =  new ParamService().getCategoryJuz(sura, aya);
                    String QS = "QS."+ new ParamService().getSurahName(sura);
                    String IndexText = QS +" "+ sura + " : Ayat "+ aya +"  ( Juz " +juz+" )";
                    listFile.add(new Bookmark(sura,aya, update, IndexText,file2,3));
                }
            }else{
                // An existing but empty folder also gives the placeholder, so the returned list
                // always holds at least one entry.
                listFile.add(new Bookmark(0,0, null, "Bookmark belum ada",null,0));
            }
        }else{
            listFile.add(new Bookmark(0,0, null, "Bookmark belum ada",null,0));
        }
        return  listFile;
    }

    /**
     * Overwrites readlast.txt with the given position and the current time, formatted dd-MM-yyyy
     * HH:mm:ss in the default locale; the old contents are replaced, not appended to.
     */
    public void writeLastRead(int suraNumber,int ayaNumber){
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String update = dateFormat.format(date);
        File  filescrath;
        if (isExternalStorageWritable()){
            if (sdkversio) {
                // The last folder name starts with a space, and getLastRead and setupFirstBookmark
                // must build exactly matching paths to find this data.
                filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.lastread/ Bacaan Terakhir/");
            }else{
                filescrath = new File(Environment.getExternalStorageDirectory()+ "/data/com.raltelin.qurankarim.my/./.lastread/ Bacaan Terakhir/");
            }
        }else{
            filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.lastread/ Bacaan Terakhir/");
        }
        if (!filescrath.exists()){
            // Creates the whole directory chain when it is absent, so the file can be opened
            // inside it.
            filescrath.mkdirs();
            if (isExternalStorageWritable()){
                if (sdkversio) {
                    filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.lastread/ Bacaan Terakhir/");
                }else{
                    filescrath = new File(Environment.getExternalStorageDirectory()+ "/data/com.raltelin.qurankarim.my/./.lastread/ Bacaan Terakhir/");
                }
            }else{
                filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.lastread/ Bacaan Terakhir/");
            }
        }

        File file = new File(filescrath, "readlast.txt");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(fos);
            pw.println("1" + suraNumber);
            pw.println("2" + ayaNumber);
            pw.println("3" + update);
            pw.flush();
            pw.close();
            fos.close();
        } catch (FileNotFoundException e) {
            // Write failures are only logged, so callers get no signal that the position wasn't
            // saved.
            e.printStackTrace();
            Log.i(TAG, "File not found");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "I/O exception");
        }
    }

    /**
     * Returns the saved last-read position as a one-element list whenever it returns normally. If
     * the directory or file is missing, it first writes the default sura 1, aya 1 and returns that
     * with an empty timestamp.
     */
    public List<LastRead> getLastRead(){
        List<LastRead> listLastRead = new ArrayList<>();
        File file;
        if (isExternalStorageWritable()){
            if (sdkversio) {
                file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.lastread/ Bacaan Terakhir/");
            }else{
                file = new File(Environment.getExternalStorageDirectory() + "/data/com.raltelin.qurankarim.my/./.lastread/ Bacaan Terakhir/");
            }
        }else{
            file = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.lastread/ Bacaan Terakhir/");
        }
        if(!file.exists()){
            // Writing the default here means the next call finds a real file to parse.
            writeLastRead(1,1);
            int juz =  new ParamService().getCategoryJuz(1, 1);
            String QS = "QS."+ new ParamService().getSurahName(1);
            String IndexText = QS +" "+ "Ayat : "+ 1 +"  | " + "Juz "+juz;
            listLastRead.add(new LastRead(1,1,"",IndexText));
            return listLastRead;
        }

        File data = new File(file, "readlast.txt");
        if (!data.exists()) {
            writeLastRead(1,1);
            int juz =  new ParamService().getCategoryJuz(1, 1);
            String QS = "QS."+ new ParamService().getSurahName(1);
            String IndexText = QS +" "+ "Ayat : "+ 1 +"  | " + "Juz "+juz;
            listLastRead.add(new LastRead(1,1,"",IndexText));
            return listLastRead;
        }
        String update ="";
        // knot2 holds the sura and knot3 the aya; both default to 1 in case the file has no
        // matching lines.
        int knot2 = 1;
        int knot3 = 1;
        try {
            BufferedReader buffer = new BufferedReader(new FileReader(data));

            String line;

            while ((line = buffer.readLine()) != null) {
                switch (line.substring(0,1)) {
                    case "1":
                        // As with bookmarks, the 1 line also seeds the aya with its value until a
                        // 2 line overrides it.
                        knot2=Integer.parseInt(line.substring(1));
                        knot3=Integer.parseInt(line.substring(1));
                        break;
                    case "2":
                        knot3=Integer.parseInt(line.substring(1));
                        break;
                    case "3":
                        break;
                    default:
                        continue;
                }

                update=line.substring(1);

            }
            int juz =  new ParamService().getCategoryJuz(knot2, knot3);
            String QS = "QS."+ new ParamService().getSurahName(knot2);
            // This label differs from the bookmark format: sura 2, aya 7 gives "QS.<name> Ayat : 7
            // | Juz <n>".
            String IndexText = QS +" "+ "Ayat : "+ knot3 +"  | " + "Juz "+juz;
            listLastRead.add(new LastRead(knot2,knot3,update,IndexText));
            buffer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "File not found");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "I/O exception");
        }

        // Reached only when reading threw an IOException before the entry was added; resets the
        // file to 1:1 and reports that position, keeping any timestamp text read up to that point.
        if (listLastRead.size()==0){
            writeLastRead(1,1);
            int juz =  new ParamService().getCategoryJuz(1, 1);
            String QS = "QS."+ new ParamService().getSurahName(1);
            String IndexText = QS +" "+ "Ayat : "+ 1 +"  | " + "Juz "+juz;
            listLastRead.add(new LastRead(1,1,update,IndexText));
        }

        return listLastRead;
    }

    /**
     * Adds a new bookmark file to folder directory, creating the folder when needed; each call
     * writes a separate file instead of overwriting one.
     */
    public void writeBookmark(int suraNumber,int ayaNumber,String directory){
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String update = dateFormat.format(date);

        DateFormat dateFormat2 = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        Date date2 = new Date();
        // The name is bookmark<yyMMddHHmmss>.txt. Two bookmarks saved to the same folder within
        // the same second get the same name, and the later write replaces the earlier file;
        // getFilefromBookmark's newest-first order depends on this name.
        String nama_file = dateFormat2.format(date2);
        File  filescrath;
        if (isExternalStorageWritable()){
            if (sdkversio) {
                filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/"+directory+"/");
            }else{
                filescrath = new File(Environment.getExternalStorageDirectory()+ "/data/com.raltelin.qurankarim.my/./.bookmark/"+directory+"/");
            }
        }else{
            filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/"+directory+"/");
        }
        if (!filescrath.exists()){
            filescrath.mkdirs();
            if (isExternalStorageWritable()){
                if (sdkversio) {
                    filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/"+directory+"/");
                }else{
                    filescrath = new File(Environment.getExternalStorageDirectory()+ "/data/com.raltelin.qurankarim.my/./.bookmark/"+directory+"/");
                }
            }else{
                filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/"+directory+"/");
            }
        }

        File file = new File(filescrath, "bookmark"+nama_file+".txt");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(fos);
            pw.println("1" + suraNumber);
            pw.println("2" + ayaNumber);
            pw.println("3" + update);
            pw.flush();
            pw.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "File not found");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "I/O exception");
        }
    }

    /**
     * Lists the name of every entry in the bookmark root and pairs each with its entry count from
     * getItemFiles. Returns an empty list if the root is absent or can't be listed.
     */
    public List<FolderBookmark> getDirectoryBookmark(){
        ArrayList<String> listSurah = new ArrayList<>();
        List<FolderBookmark> catList = new ArrayList<>();
        File dirShop;
        if (isExternalStorageWritable()){
            if (sdkversio) {
                dirShop= new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/");
            }else{
                dirShop= new File(Environment.getExternalStorageDirectory()+ "/data/com.raltelin.qurankarim.my/./.bookmark/");
            }
        }else{
            dirShop= new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/");
        }
        if(dirShop.exists()){
            File[] listOfFiles = dirShop.listFiles();
            if(listOfFiles!=null){
                for (File listOfFile : listOfFiles) {
                    listSurah.add(listOfFile.getName());
                }
                // listFiles gives no guaranteed order, so sorting by name keeps the folder order
                // stable between calls.
                Collections.sort(listSurah);
                for(String j:listSurah){
                    catList.add(new FolderBookmark(j, getItemFiles(j)));
                }
            }
        }
        return catList;
    }

    /**
     * Ensures a last-read record exists: when the .lastread directory is absent, it writes the
     * default position, sura 1, aya 1, through writeLastRead.
     */
    public void setupFirstBookmark(){
        File  filescrath;
        if (isExternalStorageWritable()){
            if (sdkversio) {
                filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.lastread/");
            }else{
                filescrath = new File(Environment.getExternalStorageDirectory()+ "/data/com.raltelin.qurankarim.my/./.lastread/");
            }
        }else{
            filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.lastread/");
        }
        if (!filescrath.exists()){
            writeLastRead(1,1);
        }
    }

    /**
     * Counts the entries, files and subdirectories alike, in one bookmark folder; returns 0 when
     * the folder doesn't exist or can't be listed.
     */
    public int getItemFiles(String diretory){
        File dirShop;
        if (isExternalStorageWritable()){
            if (sdkversio) {
                dirShop= new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/"+diretory+"/");
            }else{
                dirShop= new File(Environment.getExternalStorageDirectory()+ "/data/com.raltelin.qurankarim.my/./.bookmark/"+diretory+"/");
            }
        }else{
            dirShop= new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/"+diretory+"/");
        }
        File[] listOfFiles = dirShop.listFiles();
        if(listOfFiles!=null){
            return listOfFiles.length;
        }else{
            return 0;
        }
    }

    /**
     * True only when the bookmark root exists and holds at least one entry; false otherwise,
     * including when listing fails.
     */
    public boolean checkBookmarkFolder(){
        boolean outcome=false;
        File filescrath;
        if (isExternalStorageWritable()){
            if (sdkversio) {
                filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/");
            }else{
                filescrath = new File(Environment.getExternalStorageDirectory()+ "/data/com.raltelin.qurankarim.my/./.bookmark/");
            }
        }else{
            filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/");
        }
        if(filescrath.exists()){
            File[] files = filescrath.listFiles();
            if(files!=null){
                if(files.length > 0){
                    outcome =true;
                }
            }
        }
        return outcome;
    }

    /**
     * Recursively deletes one bookmark folder with all its files; does nothing if the path is not
     * a directory, and deletion errors are only logged.
     */
    public void deleteBookmarkFolder(String diretori) {
        try {
            File filescrath;
            if (isExternalStorageWritable()){
                if (sdkversio) {
                    filescrath= new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/"+diretori);
                }else{
                    filescrath = new File(Environment.getExternalStorageDirectory()+ "/data/com.raltelin.qurankarim.my/./.bookmark/"+diretori);
                }
            }else{
                filescrath = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/"+diretori);
            }
            if (filescrath.isDirectory())
                FileUtils.deleteDirectory(filescrath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Renames a bookmark folder within the same base directory and returns File.renameTo's result
     * as is; false means the folder kept its old name.
     */
    public boolean renameBookmarkFolder(String oldfile,String newFile){
        String oldpath= "/data/com.raltelin.qurankarim.my/./.bookmark/"+oldfile;
        String newpath= "/data/com.raltelin.qurankarim.my/./.bookmark/"+newFile;
        File file_from,file_dest;
        if (isExternalStorageWritable()){
            if (sdkversio) {
                file_from= new File(mcontext.getFilesDir(), oldpath);
                file_dest= new File(mcontext.getFilesDir(), newpath);
            }else{
                file_from= new File(Environment.getExternalStorageDirectory()+oldpath);
                file_dest= new File(Environment.getExternalStorageDirectory()+newpath);
            }
        }else{
            file_from= new File(mcontext.getFilesDir(), oldpath);
            file_dest= new File(mcontext.getFilesDir(), newpath);
        }
        return (file_from.renameTo(file_dest));
    }

    /**
     * Copies the whole external .bookmark tree into internal files and deletes the external copy
     * only after the copy succeeded; a failed copy returns early and leaves the source in place.
     */
    private void moveFolderBookmarkToInternalStorage() {
        if (isExternalStorageWritable()) {
            File sourceLocation = new File(Environment.getExternalStorageDirectory(), "/data/com.raltelin.qurankarim.my/./.bookmark/");
            if (sourceLocation.exists()){
                File targetLocation = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/");
                if (!targetLocation.exists()){
                    targetLocation.mkdirs();
                    targetLocation = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.bookmark/");
                }
                try {
                    FileUtils.copyDirectory(sourceLocation, targetLocation);

                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                if (sourceLocation.isDirectory()){
                    try {
                        FileUtils.deleteDirectory(sourceLocation);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The same copy-then-delete move, applied to the .lastread tree that holds readlast.txt.
     */
    private void moveFolderLastReadToInternalStorage() {
        if (isExternalStorageWritable()) {
            File sourceLocation = new File(Environment.getExternalStorageDirectory(), "/data/com.raltelin.qurankarim.my/./.lastread/");
            if (sourceLocation.exists()){
                File targetLocation = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.lastread/");
                if (!targetLocation.exists()){
                    targetLocation.mkdirs();
                    targetLocation = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./.lastread/");
                }
                try {
                    FileUtils.copyDirectory(sourceLocation, targetLocation);

                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                if (sourceLocation.isDirectory()){
                    try {
                        FileUtils.deleteDirectory(sourceLocation);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Moves only the history file for the index now stored in preferences, so index 2 gives
     * .history_2; files for other indices stay where they are.
     */
    private void moveFileHistoryToInternalStorage(){
        String file_history = String.format(".history_%1$d",mPreferences.getArtiIndex());
        if (isExternalStorageWritable()) {
            File sourceLocation = new File(Environment.getExternalStorageDirectory(), "/data/com.raltelin.qurankarim.my/./"+file_history);
            if (sourceLocation.exists()){
                File targetLocation = new File(mcontext.getFilesDir(), "/data/com.raltelin.qurankarim.my/./"+file_history);
                try {
                    FileUtils.copyFile(sourceLocation, targetLocation);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // forceDelete throws if the file can't be removed; that is only logged, and
                    // both copies then exist.
                    FileUtils.forceDelete(sourceLocation);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the migrations only on Android 10 and later, the same versions on which every other
     * method already reads internal storage. Bookmarks, last read and history move in that order,
     * and a failure in one doesn't stop the next.
     */
    public void moveFileFoldertoInternalStorage() {
        if(sdkversio) {
            moveFolderBookmarkToInternalStorage();
            moveFolderLastReadToInternalStorage();
            moveFileHistoryToInternalStorage();
        }
    }

    /**
     * True only for a fully mounted volume; a read-only mount counts as unavailable, so paths fall
     * back to internal storage.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

}
