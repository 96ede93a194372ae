/*
 * Loads the surah_list raw JSON resource and turns each row into a DownloadList entry, in file
 * order. The file is read whole into a buffer and decoded as UTF-8 before parsing.
 */
package com.raltelin.qurankarim.my.readjson;

import android.app.Activity;
import android.os.Build;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.DownloadList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadJsonDownloadList {

    private Activity activity;

    public ReadJsonDownloadList(Activity activity) {
        this.activity = activity;
    }


    public List<DownloadList> ReadPostExecute() {
        List<DownloadList> mDownloadList = new ArrayList<>();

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

                // Columns 0 and 3 are read as ints and column 2 as a string, so a missing or
                // mistyped value there throws. Column 1 uses optString, which gives an empty
                // string instead.
                DownloadList mArrayList = new DownloadList(
                        json_data.getInt(0),
                        json_data.optString(1),
                        json_data.getString(2),
                        json_data.getInt(3));
                mDownloadList.add(mArrayList);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return mDownloadList;
    }

}
