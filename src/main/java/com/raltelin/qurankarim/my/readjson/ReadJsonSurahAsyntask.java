/*
 * Loads one surah's verses from a raw JSON resource on a background thread and returns them as
 * Surah items for display. A header item built from the constructor's extra parameters comes
 * first. Preferences read at the start of doInBackground choose the Arabic text, juz and sajdah
 * columns, and decide whether the Latin and translation text are filled.
 */
package com.raltelin.qurankarim.my.readjson;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.raltelin.qurankarim.my.dto.Surah;

import islam.adhanalarm.source.praytime.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadJsonSurahAsyntask extends AsyncTask<String, Void, List<Surah>> {

    private InputStream is;
    private  int param2;
    private  String param3;
    private  String param4;
    private  String param5;
    private Preferences mPreferences;

    public ReadJsonSurahAsyntask(Activity activity, String filename, int param2, String param3, String param4, String param5){
        mPreferences= Preferences.getInstance(activity);
        this.param2=param2;
        this.param3=param3;
        this.param4=param4;
        this.param5=param5;
        int reader_id = activity.getResources().getIdentifier(filename, "raw", activity.getPackageName());
        // The resource stream is opened here on the calling thread, then read and closed in
        // doInBackground, so each instance reads the file only once.
        is= activity.getResources().openRawResource(reader_id);
    }

    @Override
    protected List<Surah> doInBackground(String... params) {
        // The header item takes position 0, so verse rows start at list position 1. It passes 0
        // where the rows pass column 0, along with an empty sajdah and a juz of 0.
        List<Surah> mSurahAdapter_list = new ArrayList<>();

        final int arabicIndex=mPreferences.getArabicIndex();
        final boolean artiVisible=mPreferences.getArtiVisible();
        final boolean latinVisible=mPreferences.getLatinVisible();
        final int artiIndex=mPreferences.getArtiIndex();

        //start the items numbers
        mSurahAdapter_list.add(new Surah(0, param2, param3, param4, param5,"",0));

        try {

            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) >= 0) ;
            is.close();
            String json =null;
            if (Build.VERSION.SDK_INT >= 19) {
                json = new String(buffer, StandardCharsets.UTF_8);
            } else {
                json = new String(buffer, Charset.forName("UTF-8"));
            }

            final JSONArray jArray = new JSONArray(json);

            for (int i = 0; i < jArray.length(); i++) {
                final JSONArray json_data = jArray.getJSONArray(i);
                String arabic="";
                int juz=0;
                String sajdah="";
                // arabicIndex 2 takes text, juz and sajdah from columns 4, 2 and 10; 0 takes them
                // from 5, 2 and 11; any other value takes them from 6, 3 and 12. Two trailing
                // spaces are appended only in the first case.
                if(arabicIndex==2){
                    arabic=json_data.getString(4)+"  ";
                    juz=json_data.getInt(2);
                    sajdah=json_data.getString(10);
                }else if(arabicIndex==0){
                    String arabic2=json_data.getString(5);
                    // Makes the text end in at least one space: text already ending in two spaces
                    // is kept, and otherwise one space is added. So "abc " becomes "abc  " and
                    // "abc" becomes "abc ". Column 5 must hold at least two characters for
                    // substring to succeed.
                    if(arabic2.substring(arabic2.length() - 2).equals("  ")){
                        arabic=arabic2;
                    }else{
                        arabic=arabic2+" ";
                    }
                    juz=json_data.getInt(2);
                    sajdah=json_data.getString(11);
                }else{
                    arabic=json_data.getString(6);
                    juz=json_data.getInt(3);
                    sajdah=json_data.getString(12);
                }
                String latin="";
                String arti="";
                // Hidden Latin or translation text is passed as an empty string. When the
                // translation is shown, artiIndex 1 picks column 9 and any other value picks
                // column 8.
                if(latinVisible){
                    latin=json_data.getString(7);
                }

                if(artiVisible){
                    if(artiIndex==1){
                        arti=json_data.getString(9);
                    }else{
                        arti=json_data.getString(8);
                    }

                }

                Surah mArrayList = new Surah(
                        json_data.getInt(0),
                        json_data.getInt(1),
                        arabic,
                        latin,
                        arti,
                        sajdah,
                        juz);
                mSurahAdapter_list.add(mArrayList);
            }
        } catch (IOException | JSONException e) {
            // A read or parse error returns the header plus whatever rows were built before it.
            e.printStackTrace();
        }
        return mSurahAdapter_list;
    }

}
