/*
 * Keeps the app's user settings in one private SharedPreferences file, named from the package name
 * plus "_preferences", which is the same name the platform gives to default shared preferences, so
 * values written through default preference screens are read here too. Callers get the single
 * instance through getInstance and then use paired setters and getters. Each setter opens an
 * editor, writes one key (two for the location) and commits with apply; each getter returns a
 * fixed default when its key is absent. The per-prayer alarm and offset settings take a prayer
 * index from 0 to 5, which a switch maps to one of six keys.
 */
package islam.adhanalarm.source.praytime;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    /**
     * These strings are the keys under which values are stored on the device, so renaming one
     * makes earlier saved values unreachable and the matching getter falls back to its default.
     */
    private static final String KEY_APPTHEME_INDEX        = "key_apptheme";
    private static final String KEY_THEME_INDEX           = "key_theme_index";
    private static final String KEY_PASS                  = "key_privacy";
    private static final String KEY_SCREENTIMEOUT         = "key_screen_timeout";

    private static final String KEY_ARABIC_INDEX          = "key_arabic_index";
    private static final String KEY_ARABIC_INDEX_UTHMANI  = "key_arabic_index_uhmani";
    private static final String KEY_ARABIC_AYA            = "key_arabic_aya";
    private static final String KEY_ARABIC_SIZE           = "key_arabic_size";

    private static final String KEY_LATIN_VISIBLE         = "key_latin_visible";
    private static final String KEY_LATIN_SIZE            = "key_latin_size";

    private static final String KEY_ARTI_VISIBLE          = "key_arti_visible";
    private static final String KEY_ARTI_INDEX            = "key_arti_index";
    private static final String KEY_ARTI_SIZE             = "key_arti_size";

    private static final String KEY_MURATTAL_NAME         = "key_murattal_name";

    private static final String KEY_SHORTONCLICK          = "key_short_onclick";
    private static final String KEY_SEARCHTEXT_INDEX      = "index_searchtext";

    /**
     * One boolean flag per letter key; every matching getter defaults to true, so all flags start
     * switched on until a setter stores false.
     */
    private static final String KEY_COLOR_O               = "key_color_o";
    private static final String KEY_COLOR_U               = "key_color_u";
    private static final String KEY_COLOR_D               = "key_color_d";
    private static final String KEY_COLOR_L               = "key_color_l";
    private static final String KEY_COLOR_B               = "key_color_b";
    private static final String KEY_COLOR_R               = "key_color_r";
    private static final String KEY_COLOR_P               = "key_color_p";
    private static final String KEY_COLOR_G               = "key_color_g";

    /**
     * Unlike the others, this key contains spaces; SharedPreferences accepts any string as a key,
     * so it works the same way.
     */
    private static final String KEY_DATEFORMAT            = "format date hour";

    private static final String KEY_LATITUDE              = "location_latitude";
    private static final String KEY_LONGITUDE             = "location_longitude";
    private static final String KEY_LOCALITY              = "key_locality";
    private static final String KEY_NOTIFIKASI_ALARM      = "alarm_notify";

    private static final String KEY_CALCULATION_METHOD_INDEX    = "calculation_method_index";
    private static final String KEY_MADHAB_METHOD_INDEX         = "madhab_method_index";
    private static final String KEY_HIGHLATITUDE_METHOD_INDEX   = "highlatitude_method_index";

    /**
     * The alarm and offset keys are reached only through the index switches in setAlarmAdvanced,
     * getAlarmAdvanced, setOffsetMinutesAdvanced and getOffsetMinutesAdvanced, with index 0 to 5
     * in the order declared here.
     */
    private static final String KEY_ALARM_FAJR       = "alarm_fajr";
    private static final String KEY_ALARM_SUNRISE    = "alarm_sunrise";
    private static final String KEY_ALARM_DHUHR      = "alarm_dhuhur";
    private static final String KEY_ALARM_ASR        = "alarm_asr";
    private static final String KEY_ALARM_MAGHRIB    = "alarm_maghrib";
    private static final String KEY_ALARM_ISHAA      = "alarm_ishaa";

    private static final String KEY_OFFSET_MINUTES_FAJR       = "offset_minutes_fajr";
    private static final String KEY_OFFSET_MINUTES_SUNRISE    = "offset_minutes_sunrise";
    private static final String KEY_OFFSET_MINUTES_DHUHR      = "offset_minutes_dhuhur";
    private static final String KEY_OFFSET_MINUTES_ASR        = "offset_minutes_asr";
    private static final String KEY_OFFSET_MINUTES_MAGHRIB    = "offset_minutes_maghrib";
    private static final String KEY_OFFSET_MINUTES_ISHAA      = "offset_minutes_ishaa";

    /**
     * Appended to the package name to build the preferences file name; changing it would point the
     * class at a different, empty file.
     */
    private static final String PREFERENCE_FILENAME_SUFFIX    = "_preferences";

    /**
     * Only handle to storage, set once in the private constructor; every getter and setter goes
     * through it.
     */
    private final SharedPreferences mSharedPreferences;
    /**
     * Process-wide instance created lazily by getInstance and shared by all callers.
     */
    private static Preferences sPreferences;

    /**
     * The first call builds the instance from the given context; every later call returns that
     * same instance and ignores its context argument.
     */
    public static Preferences getInstance(final Context context) {
        if (sPreferences == null) {
            sPreferences = new Preferences(context);
        }
        return sPreferences;
    }

    private Preferences(final Context context) {
        // The context is used only here to open the file and is not kept; MODE_PRIVATE limits
        // access to this app.
        mSharedPreferences = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILENAME_SUFFIX,
                Context.MODE_PRIVATE);
    }

    // Passkey on off
    public void setPasskey(boolean c) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value even before it is saved.
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_PASS, c);
        edit.apply();
    }

    public boolean getPasskey() {
        // Defaults to false, so the passkey stays off until setPasskey(true) is stored.
        return mSharedPreferences.getBoolean(KEY_PASS, false);
    }

    // App theme
    public void setAppTheme(int p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_APPTHEME_INDEX, p);
        edit.apply();
    }

    public int getAppTheme() {
        // Theme indexes default to 1 when never set; the values are only stored and returned here,
        // not checked against any range.
        return mSharedPreferences.getInt(KEY_APPTHEME_INDEX, 1);
    }

    public void setStyleTheme(int p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_THEME_INDEX, p);
        edit.apply();
    }

    public int getStyleTheme() {
        return mSharedPreferences.getInt(KEY_THEME_INDEX, 1);
    }
    // Arabic index
    public void setArabicIndex(int p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_ARABIC_INDEX, p);
        edit.apply();
    }

    public int getArabicIndex() {
        // Defaults to index 2 when unset, while the Uthmani index below defaults to 0; the two are
        // kept under separate keys and do not affect each other.
        return mSharedPreferences.getInt(KEY_ARABIC_INDEX, 2);
    }

    public void setArabicIndexUthmani(int p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_ARABIC_INDEX_UTHMANI, p);
        edit.apply();
    }

    public int getArabicIndexUthmani() {
        return mSharedPreferences.getInt(KEY_ARABIC_INDEX_UTHMANI, 0);
    }

    // Arabic size
    public void setArabicSize(float p) {
        // Sizes are stored as floats; if the same key had been saved earlier with another type,
        // SharedPreferences.getFloat throws ClassCastException instead of returning the default.
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putFloat(KEY_ARABIC_SIZE, p);
        edit.apply();
    }

    public float getArabicSize() {
        // Default size 23 when nothing is stored, compared with 17 for the Latin text and 16 for
        // the arti text.
        return mSharedPreferences.getFloat(KEY_ARABIC_SIZE, 23);
    }

    public void setAyaVisible(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_ARABIC_AYA, c);
        edit.apply();
    }

    public boolean getAyaVisible() {
        // Visibility flags default to true, so each text is shown until a setter stores false.
        return mSharedPreferences.getBoolean(KEY_ARABIC_AYA, true);
    }

    // Latin visible
    public void setLatinVisible(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_LATIN_VISIBLE, c);
        edit.apply();
    }

    public boolean getLatinVisible() {
        return mSharedPreferences.getBoolean(KEY_LATIN_VISIBLE, true);
    }
    // Latin size
    public void setLatinSize(float p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putFloat(KEY_LATIN_SIZE, p);
        edit.apply();
    }

    public float getLatinSize() {
        return mSharedPreferences.getFloat(KEY_LATIN_SIZE, 17);
    }

    // arti visible and index
    public void setArtiVisible(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_ARTI_VISIBLE, c);
        edit.apply();
    }

    public boolean getArtiVisible() {
        return mSharedPreferences.getBoolean(KEY_ARTI_VISIBLE, true);
    }

    public void setArtiIndex(int p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_ARTI_INDEX, p);
        edit.apply();
    }

    public int getArtiIndex() {
        return mSharedPreferences.getInt(KEY_ARTI_INDEX, 0);
    }
    // arti size
    public void setArtiSize(float p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putFloat(KEY_ARTI_SIZE, p);
        edit.apply();
    }

    public float getArtiSize() {
        return mSharedPreferences.getFloat(KEY_ARTI_SIZE, 16);
    }

    // Murattal name
    public void setMurattalName(String p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        // putString accepts null, which removes the key, so a later getMurattalName returns the
        // default "alafasy" again.
        edit.putString(KEY_MURATTAL_NAME, p);
        edit.apply();
    }

    public String getMurattalName() {
        // Returns "alafasy" until a name is saved.
        return mSharedPreferences.getString(KEY_MURATTAL_NAME, "alafasy");
    }

    // key name screen timeout / auto off
    public void setScreenTimeOut(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_SCREENTIMEOUT, c);
        edit.apply();
    }

    public boolean getScreenTimeOut() {
        // Defaults to true when the key has never been written.
        return mSharedPreferences.getBoolean(KEY_SCREENTIMEOUT, true);
    }

    // On Short click
    public void setShortOnClick(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_SHORTONCLICK, c);
        edit.apply();
    }

    public boolean getShortOnClick() {
        return mSharedPreferences.getBoolean(KEY_SHORTONCLICK, true);
    }

    // Search Index
    public void setSearchIndex(int p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_SEARCHTEXT_INDEX, p);
        edit.apply();
    }

    public int getSearchIndex() {
        // Defaults to 1 when never set.
        return mSharedPreferences.getInt(KEY_SEARCHTEXT_INDEX, 1);
    }

    // Color key O
    public void setColorkeyO(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_COLOR_O, c);
        edit.apply();
    }

    public boolean getColorkeyO() {
        return mSharedPreferences.getBoolean(KEY_COLOR_O, true);
    }

    // Color key U
    public void setColorkeyU(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_COLOR_U, c);
        edit.apply();
    }

    public boolean getColorkeyU() {
        return mSharedPreferences.getBoolean(KEY_COLOR_U, true);
    }

    // Color key D
    public void setColorkeyD(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_COLOR_D, c);
        edit.apply();
    }

    public boolean getColorkeyD() {
        return mSharedPreferences.getBoolean(KEY_COLOR_D, true);
    }

    // Color key L
    public void setColorkeyL(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_COLOR_L, c);
        edit.apply();
    }

    public boolean getColorkeyL() {
        return mSharedPreferences.getBoolean(KEY_COLOR_L, true);
    }

    // Color key B
    public void setColorkeyB(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_COLOR_B, c);
        edit.apply();
    }

    public boolean getColorkeyB() {
        return mSharedPreferences.getBoolean(KEY_COLOR_B, true);
    }


    // Color key R
    public void setColorkeyR(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_COLOR_R, c);
        edit.apply();
    }

    public boolean getColorkeyR() {
        return mSharedPreferences.getBoolean(KEY_COLOR_R, true);
    }

    // Color key P
    public void setColorkeyP(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_COLOR_P, c);
        edit.apply();
    }

    public boolean getColorkeyP() {
        return mSharedPreferences.getBoolean(KEY_COLOR_P, true);
    }

    // Color key G
    public void setColorkeyG(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_COLOR_G, c);
        edit.apply();
    }

    public boolean getColorkeyG() {
        return mSharedPreferences.getBoolean(KEY_COLOR_G, true);
    }

    // Calculation Method
    public int getCalculationMethodName() {
        // Defaults to index 9 when unset; the index is only stored and returned here, and its
        // meaning comes from the caller's list of methods.
        return mSharedPreferences.getInt(KEY_CALCULATION_METHOD_INDEX, 9);
    }

    /**
     * Stores the index under the same key the getter above reads; nothing here checks its range.
     */
    public void setCalculationMethodName(int p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_CALCULATION_METHOD_INDEX, p);
        edit.apply();
    }

    // Madhab Method
    public int getMadhabMethodName() {
        // Madhab index defaults to 0 and the high-latitude index below to 2 when unset.
        return mSharedPreferences.getInt(KEY_MADHAB_METHOD_INDEX, 0);
    }

    public void setMadhabMethodName(int p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_MADHAB_METHOD_INDEX, p);
        edit.apply();
    }

    // High Latitude Method
    public int getHighLatitudeMethodName() {
        return mSharedPreferences.getInt(KEY_HIGHLATITUDE_METHOD_INDEX, 2);
    }

    public void setHighLatitudeMethodName(int p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_HIGHLATITUDE_METHOD_INDEX, p);
        edit.apply();
    }

    // Date format
    public int getDateFormatIndex() {
        // Reads the key that contains spaces; defaults to 0.
        return mSharedPreferences.getInt(KEY_DATEFORMAT, 0);
    }

    public void setDateFormatIndex(int p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_DATEFORMAT, p);
        edit.apply();
    }

    // Location
    public void setLocation(Float a, Float b){
        // Takes boxed Float values, so passing null fails with NullPointerException when it is
        // unboxed for putFloat. Both coordinates are written through one editor, so a single apply
        // commits them together and a reader never sees just one of them updated.
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putFloat(KEY_LATITUDE, a);
        edit.putFloat(KEY_LONGITUDE, b);
        edit.apply();
    }

    /**
     * Builds a new two-element array on each call, latitude at index 0 and longitude at index 1,
     * each falling back to its own fixed default when unset.
     */
    public float[] getLocation(){
        return new float[]{
                mSharedPreferences.getFloat(KEY_LATITUDE, -6.229387f),
                mSharedPreferences.getFloat(KEY_LONGITUDE, 106.68943f)
        };
    }

    // Locality
    public void setLocality(String p) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString(KEY_LOCALITY, p);
        edit.apply();
    }

    public String getLocality() {
        // Returns the text "Location not ready" until a locality is saved, so callers can show it
        // directly before any location is known.
        return mSharedPreferences.getString(KEY_LOCALITY, "Location not ready");
    }

    // Notifikasi Alarm
    public void setNotifikasiAlarm(boolean c) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(KEY_NOTIFIKASI_ALARM, c);
        edit.apply();
    }

    public boolean getNotifikasiAlarm() {
        // Alarm notification is off by default.
        return mSharedPreferences.getBoolean(KEY_NOTIFIKASI_ALARM, false);
    }

    // Advanced settings
    // Alarm Mode: value first, prayer index second
    public void setAlarmAdvanced(int a, int b){
        // The value comes first and the prayer index second. For example, setAlarmAdvanced(3, 2)
        // stores 3 under the dhuhur alarm key.
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        // An index outside 0 to 5 matches no case, so apply runs on an empty editor and nothing is
        // stored.
        switch(b){
            case 0:
                edit.putInt(KEY_ALARM_FAJR, a);
                break;
            case 1:
                edit.putInt(KEY_ALARM_SUNRISE, a);
                break;
            case 2:
                edit.putInt(KEY_ALARM_DHUHR, a);
                break;
            case 3:
                edit.putInt(KEY_ALARM_ASR, a);
                break;
            case 4:
                edit.putInt(KEY_ALARM_MAGHRIB, a);
                break;
            case 5:
                edit.putInt(KEY_ALARM_ISHAA, a);
                break;
        }
        edit.apply();
    }

    public int getAlarmAdvanced(int a){
        // Starts at 1 so an index outside 0 to 5 returns the same value as an unset key. For
        // example, after setAlarmAdvanced(3, 2), getAlarmAdvanced(2) returns 3,
        // getAlarmAdvanced(4) returns 1 if never set, and getAlarmAdvanced(7) returns 1.
        int type = 1;
        switch (a){
            case 0:
                type = mSharedPreferences.getInt(KEY_ALARM_FAJR, 1);
                break;
            case 1:
                type = mSharedPreferences.getInt(KEY_ALARM_SUNRISE, 1);
                break;
            case 2:
                type = mSharedPreferences.getInt(KEY_ALARM_DHUHR, 1);
                break;
            case 3:
                type = mSharedPreferences.getInt(KEY_ALARM_ASR, 1);
                break;
            case 4:
                type = mSharedPreferences.getInt(KEY_ALARM_MAGHRIB, 1);
                break;
            case 5:
                type = mSharedPreferences.getInt(KEY_ALARM_ISHAA, 1);
                break;
        }

        return type;
    }

    // Cepat Lambat
    public void setOffsetMinutesAdvanced(int x, int a){
        // Uses the same argument order and index mapping as setAlarmAdvanced, with the value x
        // first and the prayer index a second; negative values are stored as they are.
        SharedPreferences.Editor edit = mSharedPreferences.edit();

        // Indexes outside 0 to 5 fall through with no write, so the following apply changes
        // nothing.
        switch(a){
            case 0:
                edit.putInt(KEY_OFFSET_MINUTES_FAJR, x);
                break;
            case 1:
                edit.putInt(KEY_OFFSET_MINUTES_SUNRISE, x);
                break;
            case 2:
                edit.putInt(KEY_OFFSET_MINUTES_DHUHR, x);
                break;
            case 3:
                edit.putInt(KEY_OFFSET_MINUTES_ASR, x);
                break;
            case 4:
                edit.putInt(KEY_OFFSET_MINUTES_MAGHRIB, x);
                break;
            case 5:
                edit.putInt(KEY_OFFSET_MINUTES_ISHAA, x);
                break;
        }
        edit.apply();
    }

    public int getOffsetMinutesAdvanced(int a){
        // Starts at 0, so both an unset key and an unknown index give 0. For example,
        // setOffsetMinutesAdvanced(-2, 0) then getOffsetMinutesAdvanced(0) returns -2, while
        // getOffsetMinutesAdvanced(6) returns 0.
        int offsetms = 0;
        switch (a){
            case 0:
                offsetms = mSharedPreferences.getInt(KEY_OFFSET_MINUTES_FAJR, 0);
                break;

            case 1:
                offsetms = mSharedPreferences.getInt(KEY_OFFSET_MINUTES_SUNRISE, 0);
                break;

            case 2:
                offsetms = mSharedPreferences.getInt(KEY_OFFSET_MINUTES_DHUHR, 0);
                break;

            case 3:
                offsetms = mSharedPreferences.getInt(KEY_OFFSET_MINUTES_ASR, 0);
                break;

            case 4:
                offsetms = mSharedPreferences.getInt(KEY_OFFSET_MINUTES_MAGHRIB, 0);
                break;

            case 5:
                offsetms = mSharedPreferences.getInt(KEY_OFFSET_MINUTES_ISHAA, 0);
                break;
        }

        return offsetms;
    }


}
