/*
 * Finds the verses of one surah whose translation text matches a search word, and records where
 * the match sits in that text. The caller builds it with an Activity, which fixes the translation
 * column and the match mode from Preferences. It then calls ReadPostExecute with a surah number
 * and a query; that method resets the result list and hands off to readerJsonChildObject, which
 * fills it. Each verse yields at most one SearchChildWord.
 */
package com.raltelin.qurankarim.my.readjson;

import android.app.Activity;
import android.os.Build;

import com.raltelin.qurankarim.my.dto.SearchChildWord;

import islam.adhanalarm.source.praytime.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadJsonChildSearchWord {

    private Activity activity;
    private List<SearchChildWord> mSearchList;
    Preferences mPreferences;
    /**
     * Fixed once at construction: 1 reads the translation from column 9, and any other value reads
     * it from column 8.
     */
    private int artiIndex;
    /**
     * 0 matches any token that contains the query; any other value matches only tokens that start
     * with it.
     */
    private int searchIndex;

    public ReadJsonChildSearchWord(Activity activity) {
        this.activity = activity;

        mPreferences = Preferences.getInstance(activity);
        artiIndex = mPreferences.getArtiIndex();
        searchIndex=mPreferences.getSearchIndex();
    }


    /**
     * Each call builds a fresh list, so results from an earlier call are dropped. The query is
     * lowercased because the text is lowercased before comparison. The resource name is
     * zero-padded, so surahindex 7 reads surah_007.
     */
    public List<SearchChildWord> ReadPostExecute(int surahindex, String searchquery) {
        mSearchList = new ArrayList<>();
        searchquery=searchquery.toLowerCase();
        String file = String.format("surah_%s",String.format(Locale.US, "%03d", surahindex));
        readerJsonChildObject(file,searchquery);
        return mSearchList;
    }


    private void readerJsonChildObject(String filename, String keywords) {
        // Looks the resource up by name; the whole file is then read into one buffer sized by
        // available() and decoded as UTF-8.
        int reader_id = activity.getResources().getIdentifier(filename, "raw", activity.getPackageName());
        InputStream is = activity.getResources().openRawResource(reader_id);
        JSONArray jArray = null;

        String json = null;
        try {
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) >= 0) ;
            is.close();
            if (Build.VERSION.SDK_INT >= 19) {
                json = new String(buffer, StandardCharsets.UTF_8);
            } else {
                json = new String(buffer, Charset.forName("UTF-8"));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            jArray = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONArray json_data = jArray.getJSONArray(i);
                int surahindex = json_data.getInt(1);
                int verseindex = json_data.getInt(0);
                String summary;
                if (artiIndex == 1) {
                    summary = json_data.getString(9);
                } else {
                    summary = json_data.getString(8);
                }

                // This is the first occurrence of the query anywhere in the lowercased text, and
                // only contains mode reports these bounds. An empty query gives bounds 0..0 and
                // matches every verse that has a token.
                int startindex = (summary.toLowerCase()).indexOf(keywords);
                int endindex = startindex + keywords.length();

                List<Object> valuesList = new ArrayList<Object>();
                StringTokenizer st = new StringTokenizer(summary.toLowerCase());

                while (st.hasMoreElements())
                {
                    valuesList.add(st.nextElement());
                }

                // wordend holds the end of the previous token, so indexOf finds each token at its
                // own position and not at an earlier repeat of the same word. For example, in
                // "segala puji bagi allah" the token "allah" is searched from 16 and found at 17.
                int wordend = 0;
                for (int j = 0; j < valuesList.size(); j++) {
                    String words = valuesList.get(j).toString();
                    int wordstart = (summary.toLowerCase()).indexOf(words, wordend);
                    wordend = wordstart + words.length();

                    if(searchIndex==0){
                        if (words.contains(keywords)) {
                            mSearchList.add(new SearchChildWord(verseindex, surahindex, startindex, endindex, summary));
                            break;
                        }
                    }else{
                        //String words : Allah Allaha Alladzina
                        // A prefix test on plain text, as in ReadJsonMainSearchWord: "allah"
                        // matches "allaha" but not "wallahi".
                        if (words.startsWith(keywords)) {
                            // Here the bounds come from the matching token, 17..22 for "allah" in
                            // the example above, not from the first raw occurrence in the text.
                            mSearchList.add(new SearchChildWord(verseindex, surahindex, wordstart, wordstart + keywords.length(), summary));
                            break;
                        }
                    }
                    
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
