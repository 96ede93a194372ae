/*
 * Counts, for each surah, how many verses match a search word, and returns one SearchMainWord for
 * each surah with at least one match. ReadPostExecute walks surah numbers 1 to 114. For each one
 * it calls readerJsonCountObject, which loads that surah's raw JSON resource and tests the tokens
 * of each verse's translation. The translation column and the match mode are read from Preferences
 * once, in the constructor, so a later change to those settings needs a new instance.
 */
package com.raltelin.qurankarim.my.readjson;

import android.app.Activity;
import android.os.Build;

import com.raltelin.qurankarim.my.dto.SearchMainWord;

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

public class ReadJsonMainSearchWord {

    private Activity activity;
    Preferences mPreferences;
    private int artiIndex;
    private int searchIndex;
    public ReadJsonMainSearchWord(Activity activity) {
        this.activity = activity;
        mPreferences= Preferences.getInstance(activity);
        artiIndex=mPreferences.getArtiIndex();
        searchIndex=mPreferences.getSearchIndex();
    }



    public List<SearchMainWord> ReadPostExecute(String query) {
        List<SearchMainWord> mSearchList = new ArrayList<>();
        // The query is lowercased to match the lowercased text tokens. The file name is
        // zero-padded to three digits, so surah 36 reads surah_036.
        query=query.toLowerCase();
        for( int i=1; i<=114; i++)
        {

            String file = String.format("surah_%s",String.format(Locale.US, "%03d", i));
            int valuesList=readerJsonCountObject(file,query);
            // Surahs with no matching verse are left out, so list positions do not line up with
            // surah numbers.
            if(valuesList != 0){
                mSearchList.add(new SearchMainWord(i,valuesList));
            }
        }

        return mSearchList;
    }


    private int readerJsonCountObject(String filename, String keywords) {
        int reader_id = activity.getResources().getIdentifier(filename, "raw", activity.getPackageName());
        InputStream is = activity.getResources().openRawResource(reader_id);
        String summary;
        String json =null;
        int count = 0;
        try {
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) >= 0) ;
            is.close();
            if (Build.VERSION.SDK_INT >= 19) {
                json = new String(buffer, StandardCharsets.UTF_8);
            } else {
                json = new String(buffer, Charset.forName("UTF-8"));
            }


            JSONArray jArray = new JSONArray(json);
            for (int i = 0; i < jArray.length(); i++) {

                JSONArray json_data = jArray.getJSONArray(i);
                if (artiIndex == 1) {
                    summary = json_data.getString(9);
                } else {
                    summary = json_data.getString(8);
                }


                List<Object> valuesList = new ArrayList<Object>();
                StringTokenizer st = new StringTokenizer(summary.toLowerCase());
                while (st.hasMoreElements())
                {
                    valuesList.add(st.nextElement());
                }
                // The break after a hit means a verse counts once, however many of its tokens
                // match. For example, in contains mode "allah" in a verse reading "allah allahu"
                // adds 1. An empty query counts every verse that has at least one token.
                for (int j = 0; j < valuesList.size(); j++) {
                    String words = valuesList.get(j).toString();
                    if(searchIndex==0){
                        if (words.contains(keywords)) {
                            count++;
                            break;
                        }
                    }else{
                        //String words : Allah Allaha Alladzina
                        // The query is compared as plain text, e.g. "allah" matches "allaha".
                        if (words.startsWith(keywords)) {
                            count++;
                            break;
                        }
                    }
                }
            }


        } catch (IOException | JSONException e) {
            // A read or parse error stops the scan of this surah and returns the count reached so
            // far; a count of 0 drops the surah from the results.
            e.printStackTrace();
        }
        return count;
    }

}
