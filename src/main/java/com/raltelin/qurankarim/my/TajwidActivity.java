/*
 * Builds a static page of eight colour-coded reading rules: each rule gets an HTML explanation and
 * an Arabic example with a coloured span. The colour palette depends on the stored theme. Theme
 * values 15 and 16 switch on night mode and a second set of colours, and every other value uses
 * the first set. For each rule, one int colour feeds a ForegroundColorSpan and a matching
 * "#RRGGBB" string is placed in HTML font tags. Both forms are filled in the same branch, so a
 * rule's heading and its example always share one RGB value. All content is fixed in code. No
 * state outlives onCreate.
 */
package com.raltelin.qurankarim.my;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import islam.adhanalarm.source.praytime.Preferences;

/**
 * Only a display screen. It holds no fields, and its only work is done once in onCreate.
 */
public class TajwidActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme switch must run before super.onCreate so that tajwid_info is inflated with the
        // chosen style.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        final int theme = Preferences.getInstance(this).getStyleTheme();
        switch(theme) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.GreenAppTheme); break;
            case 15:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeNord); break;
            case 16:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeDark); break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.AppTheme); break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tajwid_info);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setNavigationBarColor(0xFF000000);
        }
        // The int colours carry a 0xFF alpha byte because ForegroundColorSpan takes ARGB. The
        // string copies leave the alpha out, because the HTML font colour attribute uses
        // "#RRGGBB".
        int iqlab, qalqalah, ghunnah, bighunnah, bilaghunnah, mitsalin, ikhfa, ikhfasyafawi;
        String weblink_iqlab;
        String weblink_qalqalah;
        String weblink_ghunnah;
        String weblink_bighunnah;
        String weblink_bilaghunnah;
        String weblink_mitsalin;
        String weblink_ikhfa;
        String weblink_ikhfasyafawi;
        // These are the two theme values that turned night mode on above, so they get the second
        // palette. Theme 1 and any unknown value fall to the else branch.
        if (theme == 15 || theme == 16) {
            // Each int here must keep the same six hex digits as its weblink_ string below.
            // Otherwise a rule's heading and its example show different colours.
            mitsalin = 0xFFC3C970;
            qalqalah = 0xFF2F9B49;
            bilaghunnah = 0xFF939393;
            bighunnah =	0xFFA883DD;
            ghunnah = 0xFFCE9557;
            iqlab = 0xFF1B7BB2;
            ikhfa = 0xFFD14444;
            ikhfasyafawi = 0xFFD665A6;
            weblink_mitsalin = "#C3C970";
            weblink_qalqalah = "#2F9B49";
            weblink_bilaghunnah = "#939393";
            weblink_bighunnah =	"#A883DD";
            weblink_ghunnah = "#CE9557";
            weblink_iqlab = "#1B7BB2";
            weblink_ikhfa = "#D14444";
            weblink_ikhfasyafawi = "#D665A6";
        } else {
            // The light palette obeys the same pairing rule: for example, 0xFFCCCC00 and "#CCCC00"
            // share the RGB digits CCCC00.
            mitsalin = 0xFFCCCC00;
            qalqalah = 0xFF228B22;
            bilaghunnah = 0xFFA3A3A3;
            bighunnah = 0xFF9400D3;
            ghunnah =0xFFFF8C00;
            iqlab = 0xFF1E88E5;
            ikhfa = 0xFFDC143C;
            ikhfasyafawi = 0xFFFF95B9;
            weblink_mitsalin = "#CCCC00";
            weblink_qalqalah = "#228B22";
            weblink_bilaghunnah = "#A3A3A3";
            weblink_bighunnah =	"#9400D3";
            weblink_ghunnah = "#FF8C00";
            weblink_iqlab = "#1E88E5";
            weblink_ikhfa = "#DC143C";
            weblink_ikhfasyafawi = "#FF95B9";
        }
        // Each rule has two views: the _0 view receives the parsed HTML text, and the _1 view
        // receives the coloured example verse.
        TextView ikhfa_text0 = findViewById(R.id.text_ikhfa_0);
        TextView ikhfa_text1 = findViewById(R.id.text_ikhfa_1);
        TextView ikhfa_sa_text0 = findViewById(R.id.text_ikhfa_sa0);
        TextView ikhfa_sa_text1 = findViewById(R.id.text_ikhfa_sa1);
        TextView ghunnah_text0 = findViewById(R.id.text_ghunnah_0);
        TextView ghunnah_text1 = findViewById(R.id.text_ghunnah_1);
        TextView bighunnah_text0 = findViewById(R.id.text_bighunnah_0);
        TextView bighunnah_text1 = findViewById(R.id.text_bighunnah_1);
        TextView bilaghunnah_text0 = findViewById(R.id.text_bilaghunnah_0);
        TextView bilaghunnah_text1 = findViewById(R.id.text_bilaghunnah_1);
        TextView mitslain_text0 = findViewById(R.id.text_mitslain_0);
        TextView mitslain_text1 = findViewById(R.id.text_mitslain_1);
        TextView iqlab_text0 = findViewById(R.id.text_iqlab_0);
        TextView iqlab_text1 = findViewById(R.id.text_iqlab_1);
        TextView qalqalah_text0 = findViewById(R.id.text_qalqalah_0);
        TextView qalqalah_text1 = findViewById(R.id.text_qalqalah_1);
        // The colour string is spliced straight into the font tag's color attribute. It must
        // therefore stay a bare "#RRGGBB" value without quotes.
        String weblink_ikhfa_html="<p><strong><u><big><font color='"+weblink_ikhfa+"'>Ikhfa</font></big></strong></u></p>" +
                "<p>Ikhfa : <font color='"+weblink_ikhfa+"'>membaca huruf yang sifatnya antara izhar dan idgham tanpa sabdu" +
                " serta mengekalkan sifat dengung pada huruf yang pertama</font> apabila nun sukun atau tanwin bertemu dengan" +
                " satu di antara 15 huruf iaitu : <font color='"+weblink_ikhfa+"'>ت ، ث ، ج ، د ، ذ ، ز ، س ، ش ، ص ، ض ، ط ، ظ ، ف ، ق ، ك</font></p>" +
                "<p>seperti contoh berikut</p>";
        // Each escape becomes one UTF-16 char, including the diacritic marks, so span offsets
        // count marks as well as letters. The two trailing spaces also count toward the length.
        String ikhfa_ayah = "\u0648\u064e\u0645\u064e\u0627 \u064a\u064e\u0646\u0637\u0650\u0642\u064f \u0639\u064e\u0646\u0650 \u0671\u0644\u06e1\u0647\u064e\u0648\u064e\u0649\u0670\u0653  "; final SpannableString ikhfa_str = new SpannableString(ikhfa_ayah);
        // Offsets are end-exclusive char indices into ikhfa_ayah. Start 8 and end 11 colour
        // indices 8, 9 and 10, which is three chars.
        int startikhfaword = 8; int endikhfaword = 11;
        // INCLUSIVE_EXCLUSIVE only matters if text is later inserted at the span edges, and these
        // strings are never edited. setSpan throws if an offset falls outside the string, so these
        // offsets must be recounted whenever the example text changes.
        ikhfa_str.setSpan(new ForegroundColorSpan(ikhfa), startikhfaword, endikhfaword, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ikhfa_text1.setText(ikhfa_str);

        String weblink_ikhfasyafawi_html="<p><strong><u><big><font color='"+weblink_ikhfasyafawi+"'>Ikhfa Syafawi</font></big></strong></u></p>" +
                "<p>Ikhfa syafawi : apabila <font color='"+weblink_ikhfasyafawi+"'>mim sukun bertemu dengan huruf ب (ba’).</font>" +
                "membaca huruf yang sifatnya antara izhar dan idgham tanpa sabdu serta mengekalkan sifat dengung pada huruf yang pertama." +
                " dinamakan syafawi kerana huruf mim dan ba' keluar dari dua bibir mulut<p>seperti contoh berikut</p>";
        String ikhfa_sa_ayah = "\u0641\u064e\u0645\u064e\u0627 \u0638\u064e\u0646\u0651\u064f\u0643\u064f\u0645 \u0628\u0650\u0631\u064e\u0628\u0651\u0650 \u0671\u0644\u06e1\u0639\u064e\u0670\u0644\u064e\u0645\u0650\u064a\u0646\u064e  "; final SpannableString ikhfa_sa_str = new SpannableString(ikhfa_sa_ayah);
        // Start 13 and end 17 colour four chars, indices 13 to 16 of ikhfa_sa_ayah.
        int startikhfa_sa_word = 13; int endikhfa_sa_word = 17;
        ikhfa_sa_str.setSpan(new ForegroundColorSpan(ikhfasyafawi), startikhfa_sa_word, endikhfa_sa_word, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ikhfa_sa_text1.setText(ikhfa_sa_str);

        String weblink_ghunnah_html="<p><strong><u><big><font color='"+weblink_ghunnah+"'>Ghunnah</font></big></strong></u></p>" +
                "<p>Ghunnah : apabila huruf <font color='"+weblink_ghunnah+"'>nun ber-sabdu (نّ)</font> atau <font color='"+weblink_ghunnah+"'>mim ber-sabdu (مّ)</font>" +
                " dan huruf sebelumnya bukan huruf nun sukun atau tanwin</p><p>membaca dengan huruf dengung yang disabdukan sepanjang dua harakat</p><p>seperti contoh berikut</p>";
        String ghunnah_ayah = "\u0623\u064e\u0644\u06e1\u0642\u0650\u064a\u064e\u0627 \u0641\u0650\u064a \u062c\u064e\u0647\u064e\u0646\u0651\u064e\u0645\u064e \u0643\u064f\u0644\u0651\u064e \u0643\u064e\u0641\u0651\u064e\u0627\u0631\u064d \u0639\u064e\u0646\u0650\u064a\u062f\u0656  "; final SpannableString ghunnah_str = new SpannableString(ghunnah_ayah);
        // Start 18 and end 21 colour three chars, indices 18 to 20 of ghunnah_ayah.
        int startghunahword = 18; int endghunahword = 21;
        ghunnah_str.setSpan(new ForegroundColorSpan(ghunnah), startghunahword, endghunahword, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ghunnah_text1.setText(ghunnah_str);

        String weblink_bighunnah_html="<p><strong><u><big><font color='"+weblink_bighunnah+"'>Idgham Bighunnah</font></big></strong></u></p>" +
                "<p>Idgham Bighunnah (memasukan serta dengung)</p>" +
                "<p>Iaitu <font color='"+weblink_bighunnah+"'>memasukkan huruf nun sukun atau tanwin kedalam huruf sesudahnya" +
                " dengan disertai dengung</font>, apabila bertemu dengan satu diantara huruf yang empat, iaitu: " +
                "<font color='"+weblink_bighunnah+"'>ي ، ن ، م ، و</font></p>" +
                "<p>seperti contoh berikut</p>";
        String bighunnah_ayah = "\u0648\u064e\u0623\u064e\u0639\u06e1\u0637\u064e\u0649\u0670 \u0642\u064e\u0644\u0650\u064a\u0644\u0657\u0627 \u0648\u064e\u0623\u064e\u0643\u06e1\u062f\u064e\u0649\u0670\u0653  "; final SpannableString bighunnah_str = new SpannableString(bighunnah_ayah);
        // Start 16 and end 22 colour six chars, indices 16 to 21, counting every escape in
        // bighunnah_ayah.
        int startbighunnahword = 16; int endbighunnahword = 22;
        bighunnah_str.setSpan(new ForegroundColorSpan(bighunnah), startbighunnahword, endbighunnahword, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        bighunnah_text1.setText(bighunnah_str);

        String weblink_bilaghunnah_html="<p><strong><u><big><font color='"+weblink_bilaghunnah+"'>Idgham Bilaghunnah</font></big></strong></u></p>" +
                "<p>Idgham Bilaghunnah (memasukan tanpa dengung)</p>" +
                "<p>Iaitu <font color='"+weblink_bilaghunnah+"'>memasukkan huruf nun sukun atau tanwin kedalam huruf sesudahnya" +
                " tanpa disertai dengung</font>, apabila bertemu dengan <font color='"+weblink_bilaghunnah+"'>huruf ل (lam) atau ر (ra).</font></p>" +
                "<p>seperti contoh berikut</p>";
        String bilaghunnah_ayah = "\u0641\u064e\u0648\u064e\u064a\u06e1\u0644\u065e \u064a\u064e\u0648\u06e1\u0645\u064e\u0626\u0650\u0630\u0656 \u0644\u0651\u0650\u0644\u06e1\u0645\u064f\u0643\u064e\u0630\u0651\u0650\u0628\u0650\u064a\u0646\u064e  "; final SpannableString bilaghunnah_str = new SpannableString(bilaghunnah_ayah);
        // Start 17 and end 23 colour six chars, indices 17 to 22 of bilaghunnah_ayah.
        int startbilagunnahword = 17; int endbilaghunnahword = 23;
        bilaghunnah_str.setSpan(new ForegroundColorSpan(bilaghunnah), startbilagunnahword, endbilaghunnahword, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        bilaghunnah_text1.setText(bilaghunnah_str);

        String weblink_mitsalin_html="<p><strong><u><big><font color='"+weblink_mitsalin+"'>Idgham Mitslain (Mimi)</font></big></strong></u></p>" +
                "<p>Idgham Mitslain atau Idgham Mimi <font color='"+weblink_mitsalin+"'>membaca dengan mim yang ber-sabdu serta" +
                " terangkat lidah saat menyebutnya.</font> dinamakan Idgham Mimi apabila <font color='"+weblink_mitsalin+"'>mim" +
                " sukun bertemu dengan huruf mim.</font>" +
                "<p>seperti contoh berikut</p>";
        String mitslain_ayah = "\u064a\u064f\u0631\u06e1\u0633\u0650\u0644\u0650 \u0671\u0644\u0633\u0651\u064e\u0645\u064e\u0627\u0653\u0621\u064e \u0639\u064e\u0644\u064e\u064a\u06e1\u0643\u064f\u0645 \u0645\u0651\u0650\u062f\u06e1\u0631\u064e\u0627\u0631\u0657\u0627  "; final SpannableString mitslain_str = new SpannableString(mitslain_ayah);
        // Start 29 and end 34 colour five chars, indices 29 to 33 of mitslain_ayah. This is the
        // furthest start offset of the eight examples, so edits to the earlier words shift it.
        int startmitslainword = 29; int endmitslainword = 34;
        mitslain_str.setSpan(new ForegroundColorSpan(mitsalin), startmitslainword, endmitslainword, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mitslain_text1.setText(mitslain_str);

        String weblink_iqlab_html="<p><strong><u><big><font color='"+weblink_iqlab+"'>Iqlab</font></big></strong></u></p>" +
                "<p>Iqlab : menukar. <font color='"+weblink_iqlab+"'>Apabila ada nun sukun atau tanwin bertemu dengan huruf ba (ب)</font>, " +
                "membaca dengan <font color='"+weblink_iqlab+"'>menukarkan bunyi nun sukun (نْ) atau tanwin kepada huruf mim (مْ) lalu di ikhfa'kan (disembunyikan) ke dalam" +
                " huruf ba' yang berbaris serta dikekalkan sifat dengung</font>.</p>" +
                "<p>seperti contoh berikut</p>";
        String iqlab_ayah = "\u062c\u064e\u0632\u064e\u0627\u0653\u0621\u064e\u06e2 \u0628\u0650\u0645\u064e\u0627 \u0643\u064e\u0627\u0646\u064f\u0648\u0627\u0652 \u064a\u064e\u0639\u06e1\u0645\u064e\u0644\u064f\u0648\u0646\u064e  "; final SpannableString iqlab_str = new SpannableString(iqlab_ayah);
        // Start 6 and end 12 colour six chars, indices 6 to 11 of iqlab_ayah.
        int startiqlabword = 6; int endiqlabword = 12;
        iqlab_str.setSpan(new ForegroundColorSpan(iqlab), startiqlabword, endiqlabword, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        iqlab_text1.setText(iqlab_str);

        String weblink_qalqalah_html="<p><strong><u><big><font color='"+weblink_qalqalah+"'>Qalqalah</font></big></strong></u></p>" +
                "<p>Qalqalah : bunyi lantunan yang kuat dari makhraj hasil bacaan huruf yang bertanda sukun dimana makhrajnya" +
                " ditekan kuat kemudian dilepaskan dalam waktu singkat.</p>" +
                "<p>Huruf qalqalah <font color='"+weblink_qalqalah+"'>terdiri dari lima huruf, iaitu : ق , ط , ب , ج , د </font></p>" +
                "<p>seperti contoh berikut</p>";
        String qalqalah_ayah = "\u0642\u064e\u0627\u0644\u064f\u0648\u0653\u0627\u0652 \u0625\u0650\u0646\u0651\u064e\u0627 \u0643\u064f\u0646\u0651\u064e\u0627 \u0642\u064e\u0628\u06e1\u0644\u064f \u0641\u0650\u064a\u0653 \u0623\u064e\u0647\u06e1\u0644\u0650\u0646\u064e\u0627 \u0645\u064f\u0634\u06e1\u0641\u0650\u0642\u0650\u064a\u0646\u064e  "; final SpannableString qalqalah_str = new SpannableString(qalqalah_ayah);
        // Start 26 and end 28 colour only two chars, indices 26 and 27 of qalqalah_ayah.
        int startqalqalahword = 26; int endqalqalahword = 28;
        qalqalah_str.setSpan(new ForegroundColorSpan(qalqalah), startqalqalahword, endqalqalahword, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        qalqalah_text1.setText(qalqalah_str);

        // The flagged Html.fromHtml overload exists only from API 24. Older devices call the
        // one-argument form, which renders the same tags, so both branches must list the same
        // eight views and strings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ikhfa_text0.setText(Html.fromHtml(weblink_ikhfa_html, Html.FROM_HTML_MODE_LEGACY));
            ikhfa_sa_text0.setText(Html.fromHtml(weblink_ikhfasyafawi_html, Html.FROM_HTML_MODE_LEGACY));
            ghunnah_text0.setText(Html.fromHtml(weblink_ghunnah_html, Html.FROM_HTML_MODE_LEGACY));
            bighunnah_text0.setText(Html.fromHtml(weblink_bighunnah_html, Html.FROM_HTML_MODE_LEGACY));
            bilaghunnah_text0.setText(Html.fromHtml(weblink_bilaghunnah_html, Html.FROM_HTML_MODE_LEGACY));
            mitslain_text0.setText(Html.fromHtml(weblink_mitsalin_html, Html.FROM_HTML_MODE_LEGACY));
            iqlab_text0.setText(Html.fromHtml(weblink_iqlab_html, Html.FROM_HTML_MODE_LEGACY));
            qalqalah_text0.setText(Html.fromHtml(weblink_qalqalah_html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ikhfa_text0.setText(Html.fromHtml(weblink_ikhfa_html));
            ikhfa_sa_text0.setText(Html.fromHtml(weblink_ikhfasyafawi_html));
            ghunnah_text0.setText(Html.fromHtml(weblink_ghunnah_html));
            bighunnah_text0.setText(Html.fromHtml(weblink_bighunnah_html));
            bilaghunnah_text0.setText(Html.fromHtml(weblink_bilaghunnah_html));
            mitslain_text0.setText(Html.fromHtml(weblink_mitsalin_html));
            iqlab_text0.setText(Html.fromHtml(weblink_iqlab_html));
            qalqalah_text0.setText(Html.fromHtml(weblink_qalqalah_html));
        }
        // The on-screen back button closes the page the same way as Up and the hardware back key.
        Button btn_before = findViewById(R.id.btn_tajwidnavigatebefore);
        btn_before.setOnClickListener(v -> finish());
    }
    /**
     * Only forwards to super, and has nothing to refresh, because all content is fixed in
     * onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen for the toolbar Up action and reports the event handled.
        finish();
        return true;
    }
    /**
     * Back is routed through onBackPressed. Other keys go to the default handling.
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
        super.onBackPressed();
        finish();
    }
}
