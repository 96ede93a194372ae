/*
 * Shows a fixed help page in Malay. It applies the stored theme, fills a TextView with HTML text
 * whose link can be tapped, and closes from the navigate-before button, the up action or the back
 * key.
 */
package com.raltelin.qurankarim.my;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import islam.adhanalarm.source.praytime.Preferences;

public class InfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Preferences mPreferences = Preferences.getInstance(InfoActivity.this);
        int styletheme = mPreferences.getStyleTheme();
        // Same mapping as in AudioActivity: 1 is the green light theme, 15 and 16 force night mode
        // with the Nord or dark theme, and anything else gets the default light theme. It has to
        // run before super.onCreate so the content view is inflated with it.
        switch (styletheme) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.GreenAppTheme);
                break;

            case 15:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeNord);
                break;
            case 16:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeDark);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // On API 21 and later the navigation bar is painted black; setNavigationBarColor does not
        // exist below that level.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        TextView textinfo = findViewById(R.id.text_info);
        // LinkMovementMethod makes taps on the anchor inside the HTML open its target; without it
        // the link text renders but does not respond.
        textinfo.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml with a flags argument exists from API 24 (N) onward. FROM_HTML_MODE_LEGACY
        // separates block elements, such as the paragraphs here, with two newlines, matching the
        // one-argument call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textinfo.setText(Html.fromHtml(
                    "<p><strong>Penggunaan Al Quran Digital</strong></p>" +
                            "<p>Aplikasi Digital Al Quran ditulis menggunakan Simple Script, Indopak Asia dan Rasm Uthmani Madinah, teks bahasa Arab indopak Asia yang diperoleh daripada projek Khazainulhidayat (Khazain-ul-Hidayat)dan teks arabic  simple script diperoleh daripada tanzil project <a href='https://tanzil.net/docs/resources'>https://tanzil.net/docs/resources</a></p>" +
                            "<p>Bacaan terakhir dan penanda buku untuk mencipta nota atau penanda halaman mengikut kategori.</p>" +
                            "<p>Untuk memadam penanda buku, tekan tanda buku yang anda mahu padam.</p>" +
                            "<p>Carian terjemah, pencarian ini berdasarkan kata kunci seperti menaip \'zakat\' akan ditandakan ayat atau perkataan yang mengandungi teks zakat dalam surah dan ayat-ayat yang ditemui.</p>" +
                            "<p>Audio murottal digunakan untuk memainkan audio murottal mengikut pilihan Qori dan untuk memuat turun dan memadam fail audio murottal.</p>" +
                            "<p>Pengulangan beberapa ayat dalam surah dalam menu untuk audio murottal membantu proses menghafal Al-Qur\'an,</p>" +
                            "<p>Tetapan digunakan untuk menetapkan beberapa pilihan contohnya teks dan terjemahan Arab boleh ditetapkan untuk dipaparkan atau disembunyikan dan saiz teks boleh diperbesarkan atau ditarik balik mengikut pemilihan.</p>" +
                            "<p>Jika anda suka Al Quran digital ini, bantu kami menilai dan memberi maklum balas mengenai apl ini di Google Play Store. Penarafan terbaik ialah lima bintang dan berkongsi aplikasi ini dengan saudara mara, keluarga dan rakan anda untuk menggunakan aplikasi ini.</p>" ,
                            Html.FROM_HTML_MODE_LEGACY));
        }else {
            // The one-argument form is deprecated from N on but is the only one on older releases.
            // Both branches carry the same text, so any edit to the help content has to be made in
            // both places.
            textinfo.setText(Html.fromHtml(
                    "<p><strong>Penggunaan Al Quran Digital</strong></p>" +
                            "<p>Aplikasi Digital Al Quran ditulis menggunakan Simple Script, Indopak Asia dan Rasm Uthmani Madinah, teks bahasa Arab indopak Asia yang diperoleh daripada projek Khazainulhidayat (Khazain-ul-Hidayat)dan teks arabic  simple script diperoleh daripada tanzil project <a href='https://tanzil.net/docs/resources'>https://tanzil.net/docs/resources</a></p>" +
                            "<p>Bacaan terakhir dan penanda buku untuk mencipta nota atau penanda halaman mengikut kategori.</p>" +
                            "<p>Untuk memadam penanda buku, tekan tanda buku yang anda mahu padam.</p>" +
                            "<p>Carian terjemah, pencarian ini berdasarkan kata kunci seperti menaip \'zakat\' akan ditandakan ayat atau perkataan yang mengandungi teks zakat dalam surah dan ayat-ayat yang ditemui.</p>" +
                            "<p>Audio murottal digunakan untuk memainkan audio murottal mengikut pilihan Qori dan untuk memuat turun dan memadam fail audio murottal.</p>" +
                            "<p>Pengulangan beberapa ayat dalam surah dalam menu untuk audio murottal membantu proses menghafal Al-Qur\'an,</p>" +
                            "<p>Tetapan digunakan untuk menetapkan beberapa pilihan contohnya teks dan terjemahan Arab boleh ditetapkan untuk dipaparkan atau disembunyikan dan saiz teks boleh diperbesarkan atau ditarik balik mengikut pemilihan.</p>" +
                            "<p>Jika anda suka Al Quran digital ini, bantu kami menilai dan memberi maklum balas mengenai apl ini di Google Play Store. Penarafan terbaik ialah lima bintang dan berkongsi aplikasi ini dengan saudara mara, keluarga dan rakan anda untuk menggunakan aplikasi ini.</p>" ));
        }



        // The navigate-before button only finishes the activity, with no ad or other exit steps.
        Button navbefore = findViewById(R.id.btn_infonavigatebefore);
        navbefore.setOnClickListener(view -> finish());
    }

    @Override
    protected void onResume(){
        // Only delegates to the superclass; nothing is reloaded on resume.
        super.onResume();
    }


    /**
     * Handles the action-bar up arrow by closing the activity and reporting the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    /**
     * Back goes through onBackPressed. Every other key, volume included, falls through to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        // The superclass handles back first and finishes the activity when nothing else consumes
        // it. The finish call afterwards closes the screen even when back was consumed elsewhere.
        super.onBackPressed();
        finish();
    }
}
