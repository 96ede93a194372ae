/*
 * Filters the surah_list raw JSON resource by a query on the Latin surah name in column 1, and
 * returns the matching rows as SurahList entries in file order. The name is split on whitespace,
 * and a row matches when any of its lowercased words contains the lowercased query.
 */
package com.raltelin.qurankarim.my.readjson;

import android.app.Activity;
import android.os.Build;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.SurahList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadJsonSearchSurahList {

    private Activity activity;

    public ReadJsonSearchSurahList(Activity activity) {
        this.activity = activity;
    }


    public List<SurahList> ReadPostExecute(String query) {
        List<SurahList> mSurahAdapter_list = new ArrayList<>();
        query=query.toLowerCase();
        final InputStream is = activity.getResources().openRawResource(R.raw.surah_list);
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
                String latinsurahname=json_data.getString(1);

                List<Object> valuesList = new ArrayList<Object>();
                // Matching is per word, so a query that spans a space never matches. For example,
                // "al baqarah" is not found in "Al Baqarah" because no single word contains it,
                // while "baq" is found. An empty query matches every row whose name has at least
                // one word.
                StringTokenizer st = new StringTokenizer(latinsurahname.toLowerCase());
                while (st.hasMoreElements())
                {
                    valuesList.add(st.nextElement());
                }
                for (int j = 0; j < valuesList.size(); j++) {
                    String words = valuesList.get(j).toString();
                    if (words.contains(query)) {
                        // The Arabic name slot is left empty here, and the break stops after the
                        // first matching word so that a row is added only once.
                        SurahList mArrayList = new SurahList(
                                json_data.getInt(0),
                                json_data.getString(1),
                                "",
                                json_data.getString(2),
                                json_data.getInt(3));
                        mSurahAdapter_list.add(mArrayList);
                        break;
                    }
                }
            }
        } catch (IOException | JSONException e) {
            // On a read or parse error, the matches found so far are returned.
            e.printStackTrace();
        }
        return mSurahAdapter_list;
    }

}
