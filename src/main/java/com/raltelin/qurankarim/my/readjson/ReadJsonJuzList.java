/*
 * Builds the juz index data from the juz_list raw JSON resource. For each row it formats a juz
 * label, a page label and a starting-point label, and pairs them with the starting surah and verse
 * numbers. The page column depends on the arabicIndex preference, which is read again on every
 * call.
 */
package com.raltelin.qurankarim.my.readjson;

import android.app.Activity;
import android.os.Build;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.JuzList;
import com.raltelin.qurankarim.my.lib.ParamService;

import islam.adhanalarm.source.praytime.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadJsonJuzList {

    private Activity activity;
    private Preferences mPreferences;
    public ReadJsonJuzList(Activity activity) {
        this.activity = activity;
        mPreferences = Preferences.getInstance(activity);
    }


    public List<JuzList> ReadPostExecute() {
        List<JuzList> mJuzList = new ArrayList<>();
        final int arabicIndex=mPreferences.getArabicIndex();

        final InputStream is = activity.getResources().openRawResource(R.raw.juz_list);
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
                String page_number="";
                // With arabicIndex 1 the page comes from column 4, otherwise from column 3. For
                // example, a row whose column 4 holds 22 gives "Halaman 22".
                if(arabicIndex==1){
                    page_number="Halaman "+json_data.getInt(4);
                }else{
                    page_number="Halaman "+json_data.getInt(3);
                }

                String juz_number="Juz "+json_data.getInt(0);
                // The surah name comes from ParamService for the surah number in column 1,
                // followed by the verse number from column 2.
                String start_by="Mulai QS."+new ParamService().getSurahName(json_data.getInt(1))+" Ayat "+json_data.getInt(2);

                JuzList mArrayList = new JuzList(
                        json_data.getInt(1),
                        json_data.getInt(2),
                        juz_number,
                        page_number,
                        start_by
                        );
                mJuzList.add(mArrayList);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return mJuzList;
    }

}
