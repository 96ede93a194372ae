/*
 * Checks the settings screen end to end: each control is used, the value it wrote is read back
 * through the shared Preferences instance, and a freshly built SurahActivity shows that the reader
 * honours it. Because firstAya() builds a new reader on each call, it reflects whatever is stored
 * at that moment. Preferences written directly, as in the font and theme tests, must therefore be
 * set before the screen or reader they affect is created. The controller is kept so a test can
 * tear the settings activity down before starting another flow.
 */
package com.raltelin.qurankarim.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import islam.adhanalarm.source.praytime.Preferences;

public class SettingActivityTest extends AppTestBase {

    private SettingActivity settings;

    /**
     * Kept so the theme test can pause, stop and destroy the settings activity before the restart
     * it triggers.
     */
    private ActivityController<SettingActivity> controller;

    private SettingActivity open() {
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        settings = controller.get();
        return settings;
    }

    private void tap(int id) {
        settings.findViewById(id).performClick();
    }

    private String label(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * The same singleton the screens write to, so a value set by a tap is visible here without
     * reopening anything.
     */
    private Preferences prefs() {
        return Preferences.getInstance(app);
    }

    /** The first aya row of Al-Fatihah as the reader draws it with the stored settings. */
    private View firstAya() {
        // A new reader on Al-Fatihah aya 1 is built on each call, so it always draws with the
        // current preferences.
        Intent intent = new Intent(app, SurahActivity.class).putExtra("sura", 1).putExtra("aya", 1);
        SurahActivity reader = Robolectric.buildActivity(SurahActivity.class, intent).setup().get();
        // Row 0 of a surah list is its header, so row 1 is the first aya.
        return row(reader.findViewById(R.id.lv_surah_001), 1);
    }

    private static String arabic(View aya) {
        return ((TextView) aya.findViewById(R.id.text1_quran)).getText().toString();
    }

    @Test
    public void arabicScriptIsStoredAndTheReaderTakesItsDigits() {
        open();
        // Tapping the script row reveals the option list, and choosing IndoPak stores index 1.
        tap(R.id.scriptarabic);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.option_arabicscript).getVisibility());
        tap(R.id.option2arabicscript);
        assertEquals(1, prefs().getArabicIndex());
        assertEquals("IndoPak", label(R.id.scriptarabic2));
        // The Uthmani type row is hidden while a non-Uthmani script is chosen.
        assertEquals(View.GONE, settings.findViewById(R.id.ln_typescriptarabic).getVisibility());
        View aya = firstAya();
        assertTrue("extended Arabic-Indic digit", arabic(aya).contains("\u06F1"));

        // Choosing Uthmani brings the type row back, and its second option is stored separately as
        // the Uthmani index.
        tap(R.id.option1arabicscript);
        assertEquals("Uthmani", label(R.id.scriptarabic2));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ln_typescriptarabic).getVisibility());
        tap(R.id.option2typearabicscript);
        assertEquals(1, prefs().getArabicIndexUthmani());
        assertEquals("UthmanicHafs1B Ver12 (Semi Bold)", label(R.id.typescriptarabic2));
        aya = firstAya();
        assertTrue("Arabic-Indic digit", arabic(aya).contains("\u0661"));

        // Simple is stored as index 2 and draws its aya number with Arabic-Indic digits, as
        // Uthmani does.
        tap(R.id.option3arabicscript);
        assertEquals(2, prefs().getArabicIndex());
        assertEquals("Simple", label(R.id.scriptarabic2));
        assertTrue(arabic(firstAya()).contains("\u0661"));
    }

    @Test
    public void ayaNumberLatinAndTranslationSwitchesAreStoredAndTheRowsFollow() {
        open();
        ((CompoundButton) settings.findViewById(R.id.switch_nomoraya)).setChecked(false);
        ((CompoundButton) settings.findViewById(R.id.switch_latin)).setChecked(false);
        ((CompoundButton) settings.findViewById(R.id.switch_terjemahan)).setChecked(false);
        assertFalse(prefs().getAyaVisible());
        assertFalse(prefs().getLatinVisible());
        assertFalse(prefs().getArtiVisible());

        View aya = firstAya();
        // With aya numbers switched off, no Arabic-Indic digit one appears in the Arabic text.
        assertFalse(arabic(aya).contains("\u0661"));
        assertEquals(View.GONE, aya.findViewById(R.id.text_latin).getVisibility());
        assertEquals(View.GONE, aya.findViewById(R.id.text_arti).getVisibility());
    }

    @Test
    public void fontSizesStepWithinTheirBoundsAndTheReaderUsesThem() {
        // Starting values are written before the screen opens, so the buttons are tested from the
        // edge values 15, 30 and 12.
        prefs().setArabicSize(15);
        prefs().setLatinSize(30);
        prefs().setArtiSize(12);
        open();
        // Arabic at 15 does not go lower, then steps to 16. Latin at 30 does not go higher, then
        // drops to 29. Translation at 12 does not go lower, then steps to 13.
        tap(R.id.btn_leftfontarabic);
        assertEquals("15", label(R.id.txt_fontarabic));
        tap(R.id.btn_rightfontarabic);
        assertEquals("16", label(R.id.txt_fontarabic));
        tap(R.id.btn_rightfontlatin);
        assertEquals("30", label(R.id.txt_fontlatin));
        tap(R.id.btn_leftfontlatin);
        assertEquals("29", label(R.id.txt_fontlatin));
        tap(R.id.btn_leftfontjemah);
        assertEquals("12", label(R.id.txt_fontjemah));
        tap(R.id.btn_rightfontjemah);
        assertEquals(13f, prefs().getArtiSize(), 0f);

        View aya = firstAya();
        // The reader draws Arabic larger than stored: (16 + 4) × 1.05 = 21 sp. Latin and
        // translation use the stored 29 and 13 sp as they are.
        assertEquals(sp((16 + 4) * 1.05f), ((TextView) aya.findViewById(R.id.text1_quran)).getTextSize(), 0.01f);
        assertEquals(sp(29), ((TextView) aya.findViewById(R.id.text_latin)).getTextSize(), 0.01f);
        assertEquals(sp(13), ((TextView) aya.findViewById(R.id.text_arti)).getTextSize(), 0.01f);
    }

    /**
     * Converts sp to pixels with the app's display metrics, the unit getTextSize() reports.
     */
    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, app.getResources().getDisplayMetrics());
    }

    @Test
    public void translatorIsStoredAndTheReaderShowsThatTranslation() {
        open();
        assertEquals("Muhammad Basmeih", label(R.id.terjemahan2));
        tap(R.id.terjemahan);
        // The second translator option stores index 1 and relabels the row, and the reader then
        // shows that translation's text for aya 1.
        tap(R.id.option2penerjemh);
        assertEquals(1, prefs().getArtiIndex());
        assertEquals("Tafsir Jalalayn", label(R.id.terjemahan2));
        assertEquals("Tafsir ayat 1 surah Pembukaan.", text(firstAya(), R.id.text_arti));
    }

    @Test
    public void tajwidColoursAreStoredTheReaderFollowsAndInfoShowsEachRule() {
        open();
        tap(R.id.ln_setelantajwid);
        CheckBox ghunnah = settings.findViewById(R.id.switch_tajwidcolor_O);
        assertEquals("the rule TajwidActivity shows in -29696", "Ghunnah", ghunnah.getText().toString());
        assertTrue(ghunnah.isChecked());
        // Unchecking Ghunnah stores false, and the reader then puts no colour span on the first
        // three characters.
        ghunnah.setChecked(false);
        assertFalse(prefs().getColorkeyO());
        Spanned plain = (Spanned) ((TextView) firstAya().findViewById(R.id.text1_quran)).getText();
        assertEquals(0, plain.getSpans(0, 3, ForegroundColorSpan.class).length);

        // With the IndoPak script, the same characters get exactly one span in the colour given
        // below.
        prefs().setArabicIndex(1);
        Spanned qalam = (Spanned) ((TextView) firstAya().findViewById(R.id.text1_quran)).getText();
        assertEquals("base Arabic colour", -14606047, qalam.getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());

        // The info row opens TajwidActivity, where the Ikhfa example has a coloured span starting
        // at character 8.
        tap(R.id.ln_infotajwid);
        Intent info = shadowOf(settings).getNextStartedActivity();
        assertEquals(TajwidActivity.class.getName(), info.getComponent().getClassName());
        TajwidActivity tajwid = Robolectric.buildActivity(TajwidActivity.class, info).setup().get();
        Spanned example = (Spanned) ((TextView) tajwid.findViewById(R.id.text_ikhfa_1)).getText();
        ForegroundColorSpan rule = example.getSpans(0, example.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xFFDC143C, rule.getForegroundColor());
        assertEquals(8, example.getSpanStart(rule));
        assertTrue(((TextView) tajwid.findViewById(R.id.text_ikhfa_0)).getText().toString().startsWith("Ikhfa"));
    }

    @Test
    public void anotherThemeAsksThenRestartsFromTheLauncherAndTheCurrentOneDoesNothing() {
        open();
        // Tapping the theme already in use opens no confirmation popup.
        tap(R.id.btn_style1);
        assertNull(shadowOf(app).getLatestPopupWindow());

        // Another theme is stored only after confirming, and the app restarts through
        // SplashActivity with FLAG_ACTIVITY_CLEAR_TOP.
        tap(R.id.btn_style16);
        popup().findViewById(R.id.ubahtema_btnok).performClick();
        assertEquals(16, prefs().getStyleTheme());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The settings activity is torn down, then passkey and permission are set so the splash
        // forwards straight to MainActivity. That activity applies the stored theme 16 as night
        // mode.
        controller.pause().stop().destroy();
        prefs().setPasskey(true);
        grant(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void keepScreenOnAndShortClickAreStoredAndTheReaderFollows() {
        open();
        ((CompoundButton) settings.findViewById(R.id.switch_screentimeout)).setChecked(false);
        ((CompoundButton) settings.findViewById(R.id.switch_sensitive)).setChecked(false);
        // Both switches store false right away.
        assertFalse(prefs().getScreenTimeOut());
        assertFalse(prefs().getShortOnClick());

        Intent intent = new Intent(app, SurahActivity.class).putExtra("sura", 1).putExtra("aya", 1);
        ActivityController<SurahActivity> readerRun = Robolectric.buildActivity(SurahActivity.class, intent).setup();
        SurahActivity reader = readerRun.get();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // A reader opened while the setting is off has no keep-screen-on flag.
        assertEquals(0, reader.getWindow().getAttributes().flags & keepOn);
        // switched on, then off again, while the reader waits behind the settings
        ((CompoundButton) settings.findViewById(R.id.switch_screentimeout)).setChecked(true);
        // The reader re-reads the setting on resume, so the pause-resume cycle is what makes it
        // follow the new value.
        readerRun.pause().resume();
        assertEquals(keepOn, reader.getWindow().getAttributes().flags & keepOn);
        ((CompoundButton) settings.findViewById(R.id.switch_screentimeout)).setChecked(false);
        readerRun.pause().resume();
        assertEquals(0, reader.getWindow().getAttributes().flags & keepOn);
        View aya = row(reader.findViewById(R.id.lv_surah_001), 1);
        // With short click off, a single tap opens no popup, while a long press still opens the
        // aya popup.
        aya.performClick();
        assertNull(shadowOf(app).getLatestPopupWindow());
        aya.performLongClick();
        assertEquals("QS.Al-Fatihah Ayat 1", text(popup(), R.id.texttitle));
    }

    @Test
    public void ratingOpensTheStorePageInfoShowsTheVersionAndBackLeaves() {
        open();
        tap(R.id.rating);
        // Continuing in the rating popup fires an ACTION_VIEW intent at the Play Store details
        // page.
        popup().findViewById(R.id.rating_btnlanjut).performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("https://play.google.com/store/apps/details"));

        tap(R.id.popup_info);
        Intent info = shadowOf(settings).getNextStartedActivity();
        InfoActivity about = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.text_info)).getText().toString().startsWith("Penggunaan Al Quran Digital"));
        // The version string ends with the build's version name, and the info screen's back button
        // finishes it.
        assertTrue(about.getString(R.string.app_version).endsWith(BuildConfig.VERSION_NAME));
        about.findViewById(R.id.btn_infonavigatebefore).performClick();
        assertTrue(about.isFinishing());

        // The settings back button finishes the settings activity.
        tap(R.id.btn_setelannavigatebefore);
        assertTrue(settings.isFinishing());
    }
}
