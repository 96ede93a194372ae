/*
 * Reads the surah_list raw JSON resource into SurahList entries for the full surah index, one per
 * row in file order. Each entry gets an Arabic name, looked up through ParamService by the surah
 * number in column 0. The file is read whole and decoded as UTF-8 before parsing.
 */
package com.raltelin.qurankarim.my.readjson;

import android.app.Activity;
import android.os.Build;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.SurahList;
import com.raltelin.qurankarim.my.lib.ParamService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadJsonSurahList {

    private Activity activity;

    public ReadJsonSurahList(Activity activity) {
        this.activity = activity;
    }


    public List<SurahList> ReadPostExecute() {
        List<SurahList> mSurahAdapter_list = new ArrayList<>();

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
                String arabic=new ParamService().getArabicSurahName(json_data.getInt(0));
                // Column 1 is read with optString, which gives an empty string when absent;
                // columns 0, 2 and 3 throw if missing or mistyped.
                SurahList mArrayList = new SurahList(
                        json_data.getInt(0),
                        json_data.optString(1),
                        arabic,
                        json_data.getString(2),
                        json_data.getInt(3));
                mSurahAdapter_list.add(mArrayList);
            }
        } catch (IOException | JSONException e) {
            // Any read or parse error returns the rows built before it.
            e.printStackTrace();
        }
        return mSurahAdapter_list;
    }

}
