/*
 * Keeps the reader's settings in one private SharedPreferences file, behind static typed getters
 * and setters, and notifies registered listeners when a setting changes. Init must run first: it
 * opens the file, picks the saver that every write goes through, loads two string arrays from
 * resources and runs the device check. Each setter saves one key through prefSaver and then calls,
 * on the same thread, the listeners registered for that key. Text and background colours are
 * worked out from a brightness percentage by one formula for e-ink screens and another for LCD
 * screens. Font size, interline space and margins come from index tables, chosen by the stored
 * tablet flag, the stored device size and the orientation last passed to onOrientationChanged.
 */
package ru.lanvivan.reader.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.render.Position;
import ru.lanvivan.lib.util.Calc;
import ru.lanvivan.reader.BMFonts;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.LibraryCard;
import ru.lanvivan.reader.general.settings.GingerbreadSharedPreferenceSaver;
import ru.lanvivan.reader.general.settings.LegacySharedPreferenceSaver;
import ru.lanvivan.reader.general.settings.SharedPreferenceSaver;

public class Settings {

    private static final String TAG = "Settings";

    /**
     * Number of search-query slots. Each key is PREF_LAST_SEARCH_QUERY with the slot number
     * appended (lastSearch0 through lastSearch9), and reading, writing and resetAll each walk
     * exactly this many slots.
     */
    private static final int LAST_QUERY_COUNT = 10;

    /**
     * Evaluated once when the class loads, from Build.PRODUCT. It alone sets IS_EINK_DEVICE, which
     * decides whether the colour getters use the e-ink or the LCD formulas.
     */
    private static final boolean IS_NOOK_TOUCH = "NOOK".equals(Build.PRODUCT);

    private static final boolean IS_EINK_DEVICE = IS_NOOK_TOUCH;

    /**
     * Not final: it stays false until Init runs checkIsItYotaDevice, so isYotaDevice and the
     * typeface default read before Init both see false.
     */
    private static boolean IS_YOTA_DEVICE = false;

    /**
     * Used only in getEinkTextColor, where it is passed with COLOR_TEXT_MAX to
     * Calc.mixColorsWithAlpha. The LCD path works from the separate channel constants below, which
     * repeat the same components.
     */
    private static final int COLOR_TEXT_MIN = Color.rgb(76, 43, 15);

    private static final int COLOR_TEXT_MAX = Color.rgb(0, 0, 0);

    /**
     * Used only in getEinkBackgroundColor, paired with COLOR_BG_MAX. The LCD path uses the
     * COLOR_BG_MIN_R/G/B channel values.
     */
    private static final int COLOR_BG_MIN = Color.rgb(221, 211, 174);

    private static final int COLOR_BG_MAX = Color.rgb(255, 255, 255);

    /**
     * The channels of COLOR_TEXT_MIN as plain ints, so that getLcdTextColor can scale each channel
     * by a float and truncate the result.
     */
    private static final int COLOR_TEXT_MIN_R = 76;

    private static final int COLOR_TEXT_MIN_G = 43;

    private static final int COLOR_TEXT_MIN_B = 15;

    /**
     * The channels of COLOR_BG_MIN as plain ints. getLcdBackgroundColor moves each one from this
     * value towards 255 as brightness rises.
     */
    private static final int COLOR_BG_MIN_R = 221;

    private static final int COLOR_BG_MIN_G = 211;

    private static final int COLOR_BG_MIN_B = 174;

    private static final boolean DEFAULT_NIGHT_MODE = false;

    private static final boolean DEFAULT_IS_SCREEN_LARGE = false;

    private static final boolean DEFAULT_WIFI_ONLY = false;

    /**
     * Package-private. getIsAppInBackground returns it when nothing is stored under
     * PREF_IS_APP_IN_BACKGROUND.
     */
    static final boolean DEFAULT_IS_APP_IN_BACKGROUND = true;

    /**
     * Equals PREF_AUTODOWNLOAD_UNREAD (2). getAutoDownloadMode returns it when the key is unset.
     */
    private static final int PREF_AUTODOWNLOAD_DEFAULT = 2;

    /**
     * Index into the font-size and interline tables, kept only in memory. It is 2 at every process
     * start and changes only when setFontSize runs or the public field is assigned. getFontSize
     * uses it for its default, and onOrientationChanged applies it again.
     */
    public static int textIndexInUse = 2;

    private static final String LANVIVAN_PREFS = "lanviVanPrefs";

    /**
     * Null until Init runs. Every getter and setter dereferences it, so any call made before Init
     * throws NullPointerException.
     */
    private static SharedPreferences sharedPreferences = null;

    /**
     * Set in Init. Every write in this class, whether through a single setter or a multi-key
     * editor, is handed to its savePreferences.
     */
    private static SharedPreferenceSaver prefSaver = null;

    /**
     * Loaded from resources only while still null, so later Init calls keep the first array.
     * getLastSearchQueries falls back to it when no query is stored.
     */
    private static String[] recommendedQueries = null;

    /**
     * The allowed library language codes. getLibraryLanguage turns any code missing from this list
     * into "en".
     */
    private static List<String> langCodes = null;

    private Settings() {
    };

    /**
     * Must run before any other accessor. Running it again replaces sharedPreferences and
     * prefSaver and repeats the device check, but keeps the two resource arrays loaded the first
     * time.
     */
    public static void Init(Context context) {
        sharedPreferences = context.getSharedPreferences(LANVIVAN_PREFS, Context.MODE_PRIVATE);
        prefSaver = getSharedPreferenceSaver(context);
        if (null == recommendedQueries) {
            recommendedQueries = context.getResources().getStringArray(R.array.recommended_queries);
        }
        if (null == langCodes) {
            langCodes = Arrays.asList(context.getResources().getStringArray(R.array.lang_codes));
        }

        checkIsItYotaDevice(context);
    }

    public static SharedPreferenceSaver getSharedPreferenceSaver(Context context) {
        // Chooses the saver by platform level: API 9 and later get
        // GingerbreadSharedPreferenceSaver, earlier levels get LegacySharedPreferenceSaver.
        return Build.VERSION.SDK_INT >= 9 ? new GingerbreadSharedPreferenceSaver(context)
                : new LegacySharedPreferenceSaver(context);
    }

    private static void checkIsItYotaDevice(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the named package is not installed,
            // so reaching the next line means the package is present. Every Init call sets the
            // flag again.
            context.getPackageManager().getPackageInfo("com.yotadevices.framework",
                    PackageManager.GET_SIGNATURES);
            IS_YOTA_DEVICE = true;
        } catch (PackageManager.NameNotFoundException e) {
            IS_YOTA_DEVICE = false;
        }
    }

    // ----------- Listeners -------------------------

    public static interface SettingsListener {

        /**
         * Receives the key that was written, on the thread that called the setter.
         */
        void onSettingChanged(String settingName);

    }

    /**
     * Maps each setting key to a count of registrations per listener. Because of the count, one
     * listener can be added several times for a key, and it stays registered until it is removed
     * the same number of times.
     */
    private static Map<String, Map<SettingsListener, Integer>> listeners = new HashMap<String, Map<SettingsListener, Integer>>();

    /**
     * Example: adding L twice for "nightMode" stores {L=2}. One removeListener("nightMode", L)
     * leaves {L=1}, so L is still notified, once per change, because notification walks the
     * listeners and not their counts. Listeners are HashMap keys, so they match by equals and
     * hashCode.
     */
    public static void addListener(String settingName, SettingsListener listener) {
        Map<SettingsListener, Integer> setListeners = listeners.get(settingName);
        if (setListeners == null) {
            setListeners = new HashMap<SettingsListener, Integer>();

            setListeners.put(listener, 1);
            listeners.put(settingName, setListeners);
        } else {

            Integer listenerCount = setListeners.get(listener);
            if (listenerCount == null) {
                setListeners.put(listener, 1);
            } else {
                setListeners.put(listener, listenerCount + 1);
            }

        }
    }

    /**
     * Lowers the count by one and drops the entry when the count was 1. An unknown key or listener
     * is ignored. The inner map stays in place even when it becomes empty.
     */
    public static void removeListener(String settingName, SettingsListener listener) {
        Map<SettingsListener, Integer> lsListeners = listeners.get(settingName);
        if (null != lsListeners) {
            Integer listenerCount = lsListeners.get(listener);
            if (null != listenerCount) {
                if (1 == listenerCount) {
                    lsListeners.remove(listener);
                } else {
                    lsListeners.put(listener, listenerCount - 1);
                }
            }
        }
    }

    /**
     * Drops the listener from every key at once, whatever its counts are.
     */
    public static void removeListener(SettingsListener listener) {
        for (Map<SettingsListener, Integer> lsListeners : listeners.values()) {
            assert lsListeners != null;
            lsListeners.remove(listener);
        }
    }

    /**
     * Runs synchronously on the caller's thread after the edit is handed to prefSaver. A copy of
     * the key set is iterated, so a callback may add or remove listeners for the same setting.
     */
    private static void onSettingChanged(String settingName) {
        // Only listeners registered for this exact key are called; no key acts as a wildcard.
        Map<SettingsListener, Integer> settingListeners = listeners.get(settingName);
        if (null != settingListeners) {
            for (SettingsListener listener : new ArrayList<SettingsListener>(settingListeners.keySet())) {
                listener.onSettingChanged(settingName);
            }
        }
    }

    // ----------- Preference objects -------------------------

    protected static String getStringPreference(String name, String defaultVal) {
        // Returns defaultVal only when the key is absent. Under the SharedPreferences contract,
        // reading a key stored with a different type throws ClassCastException.
        return sharedPreferences.getString(name, defaultVal);
    }

    protected static String getStringPreference(String name) {
        return getStringPreference(name, null);
    }

    /**
     * Returns 0 when the key is absent.
     */
    protected static long getLongPreference(String name) {
        return sharedPreferences.getLong(name, 0);
    }

    /**
     * Each setter opens its own editor, saves a single key and then notifies. Calling several
     * setters in a row therefore costs one save and one round of notifications per key.
     */
    public static void setStringPreference(String name, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(name, value);
        prefSaver.savePreferences(editor);
        onSettingChanged(name);
    }

    public static int getIntPreference(String name, int defaultVal) {
        return sharedPreferences.getInt(name, defaultVal);
    }

    public static void setIntPreference(String name, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(name, value);
        prefSaver.savePreferences(editor);
        onSettingChanged(name);
    }

    public static long getLongPreference(String name, long defaultVal) {
        return sharedPreferences.getLong(name, defaultVal);
    }

    public static void setLongPreference(String name, long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(name, value);
        prefSaver.savePreferences(editor);
        onSettingChanged(name);
    }

    // Booleans are stored as ints (1 / 0)
    public static boolean getBooleanPreference(String name, boolean defaultValue) {
        // The value is read as an int, so a key written with putBoolean, as setLastBook does for
        // PREF_LAST_BOOK_IS_PUBLIC, cannot be read here: getInt on it throws ClassCastException.
        int value = sharedPreferences.getInt(name, defaultValue ? 1 : 0);
        return value != 0;
    }

    public static void setBooleanPreference(String name, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(name, value ? 1 : 0);
        prefSaver.savePreferences(editor);
        onSettingChanged(name);
    }
    
    public static float getFloatPreference(String name, float defaultVal) {
        return sharedPreferences.getFloat(name, defaultVal);
    }

    public static void setFloatPreference(String name, float value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(name, value);
        prefSaver.savePreferences(editor);
        onSettingChanged(name);
    }

    // ----------------- Serialized objects -----------------

    public static String getLastDocUuid() {
        // Null when no document has been recorded.
        return getStringPreference(PREF_LAST_DOC);

    }

    /**
     * Writes the card fields, or removes them when the document has no card, so the previous
     * book's title and authors do not survive. setLastBookProgress then makes a second save.
     * Neither save notifies listeners. With assertions disabled, a null document is silently
     * ignored.
     */
    public static void setLastBook(Document document, Position position) {
        assert (document != null);
        if (document != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            LibraryCard lc = document.getLibraryCard();
            
            editor.putString(PREF_LAST_DOC, document.uuid);

            if (lc != null) {
                editor.putString(Settings.PREF_LAST_BOOK_TITLE, lc.title);
                editor.putString(Settings.PREF_LAST_BOOK_AUTHORS, lc.authors);
                // Written with putBoolean, unlike the int-encoded booleans elsewhere in this
                // class, so it must be read back with getBoolean.
                editor.putBoolean(Settings.PREF_LAST_BOOK_IS_PUBLIC, lc.is_public);
                editor.putString(Settings.PREF_LAST_BOOK_STATE, lc.state);
                editor.putInt(Settings.PREF_LAST_BOOK_PROGRESS, lc.progress);
            } else {
                editor.remove(Settings.PREF_LAST_BOOK_TITLE);
                editor.remove(Settings.PREF_LAST_BOOK_AUTHORS);
                editor.remove(Settings.PREF_LAST_BOOK_IS_PUBLIC);
                editor.remove(Settings.PREF_LAST_BOOK_STATE);
                editor.remove(Settings.PREF_LAST_BOOK_PROGRESS);
            }
            editor.putString(Settings.PREF_LAST_BOOK_COVER, document.getImagePath("cover"));
            
            prefSaver.savePreferences(editor);

            setLastBookProgress(document, position);
        }
    }

    /**
     * The default item of -1 fails the check below, so with no stored item the method returns
     * null. Example: a stored item 3 with position 0.25 gives Position(3, 0.25).
     */
    public static Position getLastBookPosition() {
        Position position;

        int item;
        float itemPosition;

        item = getIntPreference(PREF_LAST_BOOK_ITEM, -1);
        itemPosition = getFloatPreference(PREF_LAST_BOOK_ITEM_POSITION, 0);

        if (item < 0) {
            position = null;
        } else {
            position = new Position(item, itemPosition);
            Log.i("Reader Settings", "getLoastBookPosition position " + position);
        }
        return position;
    }

    public static void setLastBookProgress(Document document, Position position) {
        assert (document != null);
        if (document != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String docUuid = document.uuid;
            // Also writes PREF_LAST_DOC again. Calling this method alone therefore moves the
            // last-document key to this document while the title, authors and cover still hold the
            // earlier book's values.
            editor.putString(PREF_LAST_DOC, docUuid);

            LibraryCard lc = document.getLibraryCard();
            if (lc != null) {
                editor.putInt(Settings.PREF_LAST_BOOK_PROGRESS, lc.progress);
            } else {
                editor.remove(Settings.PREF_LAST_BOOK_PROGRESS);
            }

            // A null position removes both keys, and getLastBookPosition then returns null.
            if (position != null) {
                editor.putInt(PREF_LAST_BOOK_ITEM, position.item);
                editor.putFloat(PREF_LAST_BOOK_ITEM_POSITION, position.itemPosition);
            } else {
                editor.remove(PREF_LAST_BOOK_ITEM);
                editor.remove(PREF_LAST_BOOK_ITEM_POSITION);
            }

            prefSaver.savePreferences(editor);
        }
    }

    // ----------------- Primitive objects -----------------

    public static void setLaunchPrefs(String uuid, String search) {
        // Two separate saves, each notifying only its own key's listeners. Under the Editor
        // contract, putString with a null value removes the key.
        setStringPreference(PREF_LAUNCH_BOOK, uuid);
        setStringPreference(PREF_LAUNCH_SEARCH, search);
    }

    /**
     * Read once: returns {book, search} and then clears both keys, so a second call returns {null,
     * null}. The clearing also notifies both keys' listeners.
     */
    public static String[] getLaunchSettingsFromPrefs() {
        String[] res = new String[2];
        res[0] = getStringPreference(PREF_LAUNCH_BOOK);
        res[1] = getStringPreference(PREF_LAUNCH_SEARCH);

        setLaunchPrefs(null, null);
        return res;
    }

    public static String getLogin() {
        return getStringPreference(PREF_LOGIN);
    }

    public static void setLogin(String login) {
        setStringPreference(PREF_LOGIN, login);
    }
    
    public static String getToken() {
        return getStringPreference(PREF_TOKEN);
    }

    public static void setToken(String token) {
        setStringPreference(PREF_TOKEN, token);
    }

    public static int getReadMode() {
        // Returns READ_MODE_PAGE (1) when unset; READ_MODE_SCROLL is 0.
        return getIntPreference(PREF_READ_MODE, READ_MODE_PAGE);
    }

    public static void setReadMode(int readMode) {
        setIntPreference(PREF_READ_MODE, readMode);
    }

    public static boolean getVerticalTapZones() {
        return getBooleanPreference(PREF_VERTICAL_TAP_ZONES, false);
    }

    public static void setVerticalTapZones(boolean verticalTapZones) {
        setBooleanPreference(PREF_VERTICAL_TAP_ZONES, verticalTapZones);
    }
    
    public static boolean getReverseTapZones() {
        return getBooleanPreference(PREF_REVERSE_TAP_ZONES, false);
    } 
    
    public static void setReverseTapZones(boolean reverseTapZones) {
        setBooleanPreference(PREF_REVERSE_TAP_ZONES, reverseTapZones);
    }
    
    public static boolean getFitTextToPageWidth() {
        return getBooleanPreference(PREF_FIT_TEXT_TO_PAGE_WIDTH, true);
    }
    
    public static void setFitTextToPageWidth(boolean fitTextToPageWidth) {
        setBooleanPreference(PREF_FIT_TEXT_TO_PAGE_WIDTH, fitTextToPageWidth);
    }
    
    public static boolean getTextHyphenation() {
        return getBooleanPreference(PREF_TEXT_HYPHENATION, true);
    }
    
    public static void setTextHyphenation(boolean hyphenation) {
        setBooleanPreference(PREF_TEXT_HYPHENATION, hyphenation);
    }

    /**
     * A percentage used by all four colour formulas, 70 when unset. Values of 0 or below switch
     * both e-ink and LCD output to white text on black.
     */
    public static int getTextBrightness() {
        return getIntPreference(PREF_TEXT_BRIGHTNESS, DEFAULT_TEXT_BRIGHTNESS);
    }

    public static void setTextBrightness(int brightness) {
        setIntPreference(PREF_TEXT_BRIGHTNESS, brightness);
    }

    public static int getTextColor() {

        // The e-ink choice is fixed when the class loads. getNightMode affects only the LCD
        // branch.
        return IS_EINK_DEVICE ? getEinkTextColor() : getLcdTextColor();
    }

    /**
     * Brightness of 0 or below gives plain white text, which matches the black background that
     * getEinkBackgroundColor returns for the same value. Otherwise brightness/100 is the mix
     * ratio; for example, 70 gives 0.7.
     */
    public static int getEinkTextColor() {
        int brightness = getTextBrightness();

        if (brightness <= 0) {

            return Color.WHITE;
        }
        return Calc.mixColorsWithAlpha(COLOR_TEXT_MAX, COLOR_TEXT_MIN, brightness / 100f);
    }

    /**
     * Worked example at brightness 70: alpha is 0.3, and the channels (76,43,15) times 0.3
     * truncate to (22,12,4). In night mode each channel is scaled again by 0.7. The result is then
     * mixed with getLcdBackgroundColor at 0.7, so the text colour depends on both brightness and
     * night mode through two paths.
     */
    private static int getLcdTextColor() {
        int brightness = getTextBrightness();
        float alpha = 1f - brightness / 100f;
        int r = (int) (COLOR_TEXT_MIN_R * alpha);
        int g = (int) (COLOR_TEXT_MIN_G * alpha);
        int b = (int) (COLOR_TEXT_MIN_B * alpha);
        // Alpha reaches 1 only at brightness 0 or below. The text is then white, against the black
        // background that getLcdBackgroundColor gives at the same brightness.
        if (alpha >= 1) {
            r = g = b = 255;
        }
        if (getNightMode()) {
            float koeff = 0.7f;
            // The compound assignment casts back to int and truncates; for example, 22 * 0.7 =
            // 15.4 becomes 15.
            r *= koeff;
            g *= koeff;
            b *= koeff;
        }
        // Keeps only the low eight bits. Channel values outside 0..255, such as those from a
        // brightness above 100 or below 0, wrap around instead of being clamped.
        r = r & 255;
        g = g & 255;
        b = b & 255;
        int finalColor = Color.argb(255, r, g, b);
        finalColor = Calc.mixColorsWithAlpha(finalColor, getLcdBackgroundColor(), 0.7f);
        return finalColor;
    }

    public static int getBackgroundColor() {
        return IS_EINK_DEVICE ? getEinkBackgroundColor()
                : getLcdBackgroundColor();
    }

    /**
     * Brightness of 0 or below gives black. Otherwise COLOR_BG_MAX and COLOR_BG_MIN are mixed at
     * brightness/100.
     */
    public static int getEinkBackgroundColor() {
        int brightness = getTextBrightness();

        if (brightness <= 0) {

            return Color.BLACK;
        }
        return Calc.mixColorsWithAlpha(COLOR_BG_MAX, COLOR_BG_MIN, brightness / 100f);
    }

    private static int getLcdBackgroundColor() {
        // Worked example at brightness 70: alpha is 0.7, r = (int)(34*0.7) + 221 = 244, g =
        // (int)(44*0.7) + 211 = 241 and b = (int)(81*0.7) + 174 = 230. Night mode then scales r to
        // 170.
        int brightness = getTextBrightness();
        float alpha = brightness / 100f;
        // interpolate each channel from the minimum background colour towards white
        int r = (int) ((255 - COLOR_BG_MIN_R) * alpha) + COLOR_BG_MIN_R;
        int g = (int) ((255 - COLOR_BG_MIN_G) * alpha) + COLOR_BG_MIN_G;
        int b = (int) ((255 - COLOR_BG_MIN_B) * alpha) + COLOR_BG_MIN_B;
        // Brightness of 0 or below overrides the interpolation with black.
        if (alpha <= 0) {
            r = g = b = 0;
        }
        if (getNightMode()) {
            float koeff = 0.7f;
            r *= koeff;
            g *= koeff;
            b *= koeff;
        }
        r = r & 255;
        g = g & 255;
        b = b & 255;
        return Color.argb(255, r, g, b);
    }

    public static int getTypefaceIndex() {
        // The default index depends on isYotaDevice, so it is only right after Init. A stored
        // index that is negative, or not below the number of fonts, falls back to
        // DEFAULT_TYPEFACE_INDEX.
        int idx = getIntPreference(PREF_TYPEFACE, isYotaDevice() ? BMFonts.PT_SANS : BMFonts.DEFAULT_TYPEFACE_INDEX);

        if (idx < 0 || idx >= LanvivanApp.getDefault().getFonts().size()) {

            idx = BMFonts.DEFAULT_TYPEFACE_INDEX;
        }
        return idx;
    }

    public static void setTypefaceIndex(int idx) {
        setIntPreference(PREF_TYPEFACE, idx);
    }

    public static int getLoyaltyPeriod() {
        return getIntPreference(PREF_LOYALTY_PERIOD, 0);
    }

    public static void setLoyaltyPeriod(int loyaltyPeriod) {
        setIntPreference(PREF_LOYALTY_PERIOD, loyaltyPeriod);
    }

    public static int getSubscriptionExpiration() {
        // Returns 0 when unset.
        return getIntPreference(PREF_SUBSCRIPTION_EXPIRES_AT, 0);
    }

    public static void setSubscriptionExpiration(int subscriptionExpiration) {
        setIntPreference(PREF_SUBSCRIPTION_EXPIRES_AT, subscriptionExpiration);
    }

    public static long getSyncCounter() {
        // Both sync counters return 0 when unset and are removed by resetAll.
        return getLongPreference(PREF_SYNC_COUNTER, 0);
    }

    public static void setSyncCounter(long syncCounter) {
        setLongPreference(PREF_SYNC_COUNTER, syncCounter);
    }

    public static long getShelvesSyncCounter() {
        return getLongPreference(PREF_SYNC_SHELVES_COUNTER, 0);
    }

    public static void setShelvesSyncCounter(long syncCounter) {
        setLongPreference(PREF_SYNC_SHELVES_COUNTER, syncCounter);
    }

    public static boolean getExpirationWarningShown() {
        // Both warning flags default to false and are cleared by resetAll.
        boolean res = getBooleanPreference(PREF_SUBSCRIPTION_EXPIRATION_WARNING_SHOWN, false);

        return res;
    }

    public static void setExpirationWarningShown(boolean isShown) {
        setBooleanPreference(PREF_SUBSCRIPTION_EXPIRATION_WARNING_SHOWN, isShown);
    }

    public static boolean getExpiredWarningShown() {
        boolean res = getBooleanPreference(PREF_SUBSCRIPTION_EXPIRED_WARNING_SHOWN, false);

        return res;
    }

    public static void setExpiredWarningShown(boolean isShown) {
        setBooleanPreference(PREF_SUBSCRIPTION_EXPIRED_WARNING_SHOWN, isShown);
    }

    public static boolean getNightMode() {
        return getBooleanPreference(PREF_NIGHT_MODE, DEFAULT_NIGHT_MODE);
    }

    public static void setNightMode(boolean value) {
        setBooleanPreference(PREF_NIGHT_MODE, value);
    }

    /**
     * Reads the slots in order and stops at the first missing one, so a gap hides every later
     * slot. If slot 0 is missing, the recommended queries are returned instead. The result is
     * always a new ArrayList, so the caller may change it.
     */
    public static List<String> getLastSearchQueries() {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < LAST_QUERY_COUNT; i++) {
            String value = getStringPreference(PREF_LAST_SEARCH_QUERY + i);
            if (value == null) {
                break;
            }

            values.add(value);
        }

        if (values.size() == 0) {

            values.addAll(Arrays.asList(recommendedQueries));
        }

        return values;
    }

    /**
     * Writes all ten slots: list entries after the tenth are ignored, and slots past the end of
     * the list are written null, which removes them. Each slot costs its own save and
     * notification.
     */
    public static void setLastSearchQueries(List<String> queries) {
        int count = queries.size();
        for (int i = 0; i < LAST_QUERY_COUNT; i++)
            setStringPreference(PREF_LAST_SEARCH_QUERY + i, i < count ? queries.get(i) : null);
    }

    public static void setIsScreenLarge(boolean value) {
        setBooleanPreference(PREF_IS_SCREEN_LARGE, value);
    }

    public static boolean getIsScreenLarge() {
        return getBooleanPreference(PREF_IS_SCREEN_LARGE, DEFAULT_IS_SCREEN_LARGE);
    }

    public static void setWiFiOnly(boolean value) {
        setBooleanPreference(PREF_WIFI_ONLY, value);
    }

    public static boolean getWiFiOnly() {
        return getBooleanPreference(PREF_WIFI_ONLY, DEFAULT_WIFI_ONLY);
    }


    public static void setAutoDownloadMode (int value) {


        setIntPreference(PREF_AUTODOWNLOAD, value);
    }

    public static int getAutoDownloadMode () {
        // Returns PREF_AUTODOWNLOAD_UNREAD (2) when unset.
        return getIntPreference(PREF_AUTODOWNLOAD, PREF_AUTODOWNLOAD_DEFAULT);
    }


    public static void setLastSyncTime(long syncTime) {
        setLongPreference(PREF_LAST_SYNC_TIME, syncTime);
    }

    public static long getLastSyncTime() {
        // Returns -1 when no sync time has been stored.
        return getLongPreference(PREF_LAST_SYNC_TIME, -1);
    }


    public static void setLibraryLanguage(String lang) {
        setStringPreference(PREF_LIBRARY_LANGUAGE, lang);
    }

    public static String getLibraryLanguage() {
        // Defaults to the device locale's language. Any value missing from the lang_codes
        // resource, whether stored or default, becomes "en".
        String lang = getStringPreference(PREF_LIBRARY_LANGUAGE, Locale.getDefault().getLanguage());
        if (!langCodes.contains(lang)) {
            lang = "en";

        }
        return lang;
    }


    public static int getAutorotation() {
        // Returns PREF_AUTOROTATION_LOCK_IN_PORTRAIT (1) when unset, not PREF_AUTOROTATION_SYSTEM
        // (0).
        return getIntPreference(PREF_AUTOROTATION2, PREF_AUTOROTATION_LOCK_IN_PORTRAIT);
    }

    public static void setAutorotation(int autorotationMode) {
        setIntPreference(PREF_AUTOROTATION2, autorotationMode);
    }

    public static boolean getIsAppInBackground() {
        return getBooleanPreference(PREF_IS_APP_IN_BACKGROUND, DEFAULT_IS_APP_IN_BACKGROUND);
    }

    public static void setIsAppInBackground(boolean isAppInBackround) {
        setBooleanPreference(PREF_IS_APP_IN_BACKGROUND, isAppInBackround);
    }

    public static String getReferrerString() {
        return getStringPreference(PREF_REFERRER_STRING);
    }

    public static void setReferrerString(String referrerString) {
        setStringPreference(PREF_REFERRER_STRING, referrerString);
    }


    public static boolean isYotaDevice() {
        // False until Init has run the package check.
        return IS_YOTA_DEVICE;
    }

    public static void setSharingPref(int facebook, int twitter) {
        // Two separate saves, the second parameter's key first.
        setIntPreference(PREF_TWITTER_SHARING, twitter);
        setIntPreference(PREF_FACEBOOK_SHARING, facebook);
    }

    public static int[] getSharingPref() {
        // Each value is -1 when unset. The array follows setSharingPref's parameter order: first
        // parameter, then second.
        int twitter = getIntPreference(PREF_TWITTER_SHARING, -1);
        int facebook = getIntPreference(PREF_FACEBOOK_SHARING, -1);
        return new int[]{facebook, twitter};
    }

    public static void setEpdNotificationsEnabled(boolean enabled) {
        setBooleanPreference(PREF_EPD_NOTIFICATIONS_ENABLED, enabled);
    }

    public static boolean getEpdNotificationsEnabled() {
        return getBooleanPreference(PREF_EPD_NOTIFICATIONS_ENABLED, PREF_EPD_NOTIFICATIONS_ENABLED_DEFAULT);
    }

    /**
     * Removes the account, reading, subscription, sync, language, rotation and search keys in a
     * single save, without notifying listeners. Keys not listed here survive, among them the
     * last-book, launch, interline, margin, tablet and device-size entries.
     */
    public static void resetAll() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PREF_LOGIN);
        editor.remove(PREF_TOKEN);
        editor.remove(PREF_READ_MODE);
        editor.remove(PREF_TEXT_BRIGHTNESS);
        editor.remove(FONT_SIZE);

        editor.remove(Settings.PREF_VERTICAL_TAP_ZONES);
        editor.remove(Settings.PREF_REVERSE_TAP_ZONES);
        editor.remove(Settings.PREF_FIT_TEXT_TO_PAGE_WIDTH);
        editor.remove(Settings.PREF_TEXT_HYPHENATION);
        editor.remove(PREF_TYPEFACE);
        editor.remove(PREF_LOYALTY_PERIOD);
        editor.remove(PREF_SUBSCRIPTION_EXPIRES_AT);
        editor.remove(PREF_SUBSCRIPTION_EXPIRATION_WARNING_SHOWN);
        editor.remove(PREF_SUBSCRIPTION_EXPIRED_WARNING_SHOWN);
        editor.remove(PREF_UPDATED_GE);
        editor.remove(PREF_NIGHT_MODE);
        editor.remove(PREF_WIFI_ONLY);
        editor.remove(PREF_SYNC_COUNTER);
        editor.remove(PREF_SYNC_SHELVES_COUNTER);
        editor.remove(PREF_AUTODOWNLOAD);
        editor.remove(PREF_LAST_SYNC_TIME);
        editor.remove(PREF_LIBRARY_LANGUAGE);
        editor.remove(PREF_AUTOROTATION2);

        for (int i = 0; i < LAST_QUERY_COUNT; i++)
            editor.remove(PREF_LAST_SEARCH_QUERY + i);

        editor.remove(PREF_EPD_NOTIFICATIONS_ENABLED);

        prefSaver.savePreferences(editor);
    }

    public static void logAllPreferences() {
        // the auth token is left out of the log
        Map<String, Object> all = new HashMap<String, Object>(sharedPreferences.getAll());
        all.remove(PREF_TOKEN);
        Log.v(Settings.TAG, all.toString() + "");
    }


    /**
     * Set by onOrientationChanged. Until then it is 0, which is not ORIENTATION_LANDSCAPE, so the
     * margin code takes its portrait branch.
     */
    public static int currentOrientation;

    /**
     * Written as a float by setDeviceInch. getDeviceInch returns -1 when it is unset.
     */
    private static final String PREF_DEVICE_INCH = "DEVICE_INCH";
    private static final String PREF_IS_SCREEN_LARGE = "isScreenLarge";

    private static final String PREF_SYNC_COUNTER = "sync_counter";
    private static final String PREF_SYNC_SHELVES_COUNTER = "sync_shelves_counter";

    public static final String PREF_NIGHT_MODE = "nightMode";

    public static final int READ_MODE_SCROLL = 0;
    public static final int READ_MODE_PAGE = 1;
    public static final String PREF_TYPEFACE = "typeface";
    public static final String PREF_READ_MODE = "readMode";
    public static final String PREF_VERTICAL_TAP_ZONES = "verticalTapZones";
    public static final String PREF_REVERSE_TAP_ZONES = "reverseTapZones";
    public static final String PREF_FIT_TEXT_TO_PAGE_WIDTH = "fitTextToPageWidth";
    public static final String PREF_TEXT_HYPHENATION = "textHyphenation";
    public static final String PREF_TEXT_BRIGHTNESS = "textBrightness";
    /**
     * The brightness percentage returned when PREF_TEXT_BRIGHTNESS is unset.
     */
    public static final int DEFAULT_TEXT_BRIGHTNESS = 70;
    public static final String PREF_LOGIN = "login";
    public static final String PREF_TOKEN = "token";
    public static final String PREF_LOYALTY_PERIOD = "loyalty.period";
    public static final String PREF_SUBSCRIPTION_EXPIRES_AT = "expires";
    public static final String PREF_SUBSCRIPTION_EXPIRATION_WARNING_SHOWN = "expiration_warning_shown";
    public static final String PREF_SUBSCRIPTION_EXPIRED_WARNING_SHOWN = "expired_warning_shown";
    public static final String PREF_UPDATED_GE = "updated_ge";
    public static final String PREF_LAUNCH_BOOK = "launchBook";
    public static final String PREF_LAUNCH_SEARCH = "launchSearch";
    public static final String PREF_LAST_BOOK_ITEM = "LAST_BOOK_ITEM";
    public static final String PREF_LAST_BOOK_ITEM_POSITION = "LAST_BOOK_ITEM_POSITION";
    public static final String PREF_LAST_BOOK_TITLE = "LAST_BOOK_TITLE";
    public static final String PREF_LAST_BOOK_AUTHORS = "LAST_BOOK_AUTHORS";
    public static final String PREF_LAST_BOOK_IS_PUBLIC = "LAST_BOOK_IS_PUBLIC";
    public static final String PREF_LAST_BOOK_STATE = "LAST_BOOK_STATE";
    public static final String PREF_LAST_BOOK_COVER = "LAST_BOOK_COVER";
    public static final String PREF_LAST_BOOK_PROGRESS = "LAST_BOOK_PROGRESS";

    public static final String PREF_IS_TABLET_DEVICE = "IS_TABLE";
    public static final String PREF_LAST_DOC = "lastDoc";

    public static final String REVIEW_DIALOG_SHOWN_COUNT = "review_dialog_shown_count1";
    public static final String PREF_FLAG_REVIEW_COMPLETE = "rate_app_flag";
    public static final String PREF_FLAG_LAST_REVIEWED_VERSION = "last_rated_version";
    public static final String REVIEW_DIALOG_SHOWN_LAST_TIME = "review_dialog_shown_last_time";

    private static final String PREF_LAST_SEARCH_QUERY = "lastSearch";
    private static final String PREF_WIFI_ONLY = "wifiOnly";
    /**
     * Package-private key. Its int values are the PREF_AUTODOWNLOAD_* modes below.
     */
    static final String PREF_AUTODOWNLOAD = "autodownload";
    public static final int PREF_AUTODOWNLOAD_ON_OPEN = 0;
    public static final int PREF_AUTODOWNLOAD_READING = 1;
    public static final int PREF_AUTODOWNLOAD_UNREAD = 2;
    public static final int PREF_AUTODOWNLOAD_ALL = 3;

    public static final String PREF_LAST_TIME_LANDED = "LastTimeLanded";

    public static final String PREF_LAST_SYNC_TIME = "last_sync_date";

    public static final String PREF_LIBRARY_LANGUAGE = "library_language";


    public static final String PREF_AUTOROTATION2 = "autorotation2";
    private static final int PREF_AUTOROTATION2_DEFAULT = 0;
    /**
     * Values accepted by setAutorotation and returned by getAutorotation.
     */
    public static final int PREF_AUTOROTATION_SYSTEM = 0;
    public static final int PREF_AUTOROTATION_LOCK_IN_PORTRAIT = 1;
    public static final int PREF_AUTOROTATION_LOCK_IN_LANDSCAPE = 2;

    static final String PREF_IS_APP_IN_BACKGROUND = "is_app_in_background";

    private static final String PREF_REFERRER_STRING = "referrer";

    public static final String PREF_TWITTER_SHARING = "LAST_TWITTER_SHARING";
    public static final String PREF_FACEBOOK_SHARING = "LAST_FACEBOOK_SHARING";

    private static final String PREF_EPD_NOTIFICATIONS_ENABLED = "epd_notifications_enabled";
    public static final boolean PREF_EPD_NOTIFICATIONS_ENABLED_DEFAULT = true;


    /**
     * Keys for the layout values that setFontSize, setInterlineSpace and setMargins write as ints.
     */
    public static final String FONT_SIZE = "FONT_SIZE";
    public static final String INTERLINE_SPACE = "INTERLINE_SPACE";
    public static final String MARGINS_LEFT_RIGHT = "MARGINS_LEFT_RIGHT";
    public static final String MARGINS_TOP_BOTTOM = "MARGINS_TOP_BOTTOM";

    private static final String PREF_MAX_PREVIEW = "max_preview";
    private static final String PREF_POPUP_ON_PREVIEW = "popup_on_preview";

    private static void setMarginsLeftRight(int marginsLeftRight) {
        setIntPreference(MARGINS_LEFT_RIGHT, marginsLeftRight);
    }

    /**
     * On phones the default is PHONE_MARGINS_DIP[0]. On tablets it is the middle entry of the
     * 10-inch horizontal or vertical table, chosen by orientation; a five-entry table, for
     * example, gives index 2. The default ignores device size, while setMargins chooses between
     * the 7-inch and 10-inch tables.
     */
    public static int getMarginsLeftRight() {
        int defValue;
        if (!isTablet()) {
            defValue = Constants.PHONE_MARGINS_DIP[0];
        } else {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                defValue = Constants.TABLET_10_MARGINS_DIP_HORIZONTAL_LEFT_RIGHT[Constants.TABLET_10_MARGINS_DIP_HORIZONTAL_LEFT_RIGHT.length / 2];
            } else {

                defValue = Constants.TABLET_10_MARGINS_DIP_VERTICAL_LEFT_RIGHT[Constants.TABLET_10_MARGINS_DIP_VERTICAL_LEFT_RIGHT.length / 2];
            }

        }
        return getIntPreference(MARGINS_LEFT_RIGHT, defValue);
    }

    private static void setMarginsTopBottom(int marginsTopBottom) {
        setIntPreference(MARGINS_TOP_BOTTOM, marginsTopBottom);
    }

    /**
     * The tablet defaults, 82 in landscape and 104 otherwise, are the same as the 10-inch values
     * setMargins writes.
     */
    public static int getMarginsTopBottom() {
        int defValue;
        if (!isTablet()) {
            defValue = Constants.PHONE_MARGINS_DIP[1];
        } else {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                defValue = 82;
            } else {

                defValue = 104;
            }

        }

        return getIntPreference(MARGINS_TOP_BOTTOM, defValue);
    }

    /**
     * Order of steps: store the index, then setInterlineSpace(index) writes the interline value
     * and calls setMargins, which also writes FONT_SIZE; the write at the end stores the table
     * value last. The index must be valid in every table used, or ArrayIndexOutOfBoundsException
     * is thrown after the earlier writes are already saved. FONT_SIZE listeners are notified three
     * times on phones and twice on tablets.
     */
    public static void setFontSize(int index) {

        textIndexInUse = index;
        setInterlineSpace(index);

        int value;
        if (!isTablet()) {
            value = Constants.PHONE_FONT_SIZE_SP[index];

        } else {
            value = Constants.TABLET_10_FONT_SIZE_SP[index];
        }
        setIntPreference(FONT_SIZE, value);
    }

    /**
     * The default comes from the in-memory index, so it can differ between process runs when
     * nothing is stored.
     */
    public static int getFontSize() {
        int defValue;
        if (!isTablet()) {
            defValue = Constants.PHONE_FONT_SIZE_SP[textIndexInUse];
        } else {
            defValue = Constants.TABLET_10_FONT_SIZE_SP[textIndexInUse];
        }

        return getIntPreference(FONT_SIZE, defValue);
    }

    /**
     * Reached only from setFontSize. It goes on to setMargins with the same index.
     */
    private static void setInterlineSpace(int index) {
        Log.v(TAG, "setInterlineSpace");
        int interlineSpace;
        if (!isTablet()) {
            interlineSpace = Constants.PHONE_INTERLINE_SPACE_SP[index];
        } else {
            interlineSpace = Constants.TABLET_10_INTERLINE_SPACE_SP[index];
        }

        setIntPreference(INTERLINE_SPACE, interlineSpace);

        setMargins(index);
    }

    /**
     * Stores the interline space value directly; the second parameter only selects this overload.
     */
    public static void setInterlineSpace(int interlineSpace, boolean fake) {
        setIntPreference(INTERLINE_SPACE, interlineSpace);


        // Writing the current FONT_SIZE again leaves its value unchanged but notifies FONT_SIZE
        // listeners, so code that listens only to FONT_SIZE still learns of the interline change.
        setIntPreference(FONT_SIZE, getFontSize());

    }

    /**
     * The default is the middle entry of the phone or tablet interline table.
     */
    public static int getInterlineSpace() {
        int defValue;
        if (!isTablet()) {
            defValue = Constants.PHONE_INTERLINE_SPACE_SP[Constants.PHONE_INTERLINE_SPACE_SP.length / 2];


        } else {
            defValue = Constants.TABLET_10_INTERLINE_SPACE_SP[Constants.TABLET_10_INTERLINE_SPACE_SP.length / 2];

        }

        return getIntPreference(INTERLINE_SPACE, defValue);
    }



    /**
     * Phones store the fixed phone margins whatever the index. Tablets choose by orientation and
     * by whether the stored size is above 8.5. Example: a stored size of 7.0 in portrait selects
     * TABLET_7_MARGINS_DIP_VERTICAL_LEFT_RIGHT[index] with top/bottom 48. An unset size reads as
     * -1, so it also selects the 7-inch tables.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private static void setMargins(int index) {
        if (!isTablet()) {
            setMarginsLeftRight(Constants.PHONE_MARGINS_DIP[0]);

            setMarginsTopBottom(Constants.PHONE_MARGINS_DIP[1]);

            // On phones FONT_SIZE is 0 from here on. The getFontSize write below reads back that
            // 0, and the last write in setFontSize stores the table value.
            setIntPreference(FONT_SIZE, 0);
        } else {
            float deviceInch = getDeviceInch();

            // tablets larger than 8.5 inch use the 10" margins, smaller ones the 7" margins
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                if (deviceInch > 8.5) {

                    setMarginsLeftRight(Constants.TABLET_10_MARGINS_DIP_HORIZONTAL_LEFT_RIGHT[index]);

                    setMarginsTopBottom(82);

                } else {

                    setMarginsLeftRight(Constants.TABLET_7_MARGINS_DIP_HORIZONTAL_LEFT_RIGHT[index]);

                    setMarginsTopBottom(36);

                }


            } else {
                if (deviceInch > 8.5) {

                    setMarginsLeftRight(Constants.TABLET_10_MARGINS_DIP_VERTICAL_LEFT_RIGHT[index]);

                    setMarginsTopBottom(104);

                } else {

                    setMarginsLeftRight(Constants.TABLET_7_MARGINS_DIP_VERTICAL_LEFT_RIGHT[index]);

                    setMarginsTopBottom(48);

                }

            }
        }
        // Writes the current FONT_SIZE again, which notifies its listeners after the margin
        // changes.
        setIntPreference(FONT_SIZE, getFontSize());
    }

    public static void setMaxBookPreviewSize(int size) {
        setIntPreference(PREF_MAX_PREVIEW, size);
    }

    public static int getMaxBookPreviewSize() {
        // Returns 10 when unset.
        return getIntPreference(PREF_MAX_PREVIEW, 10);
    }

    public static void setPopupOnPreview(boolean enabled) {
        setBooleanPreference(PREF_POPUP_ON_PREVIEW, enabled);
    }

    public static boolean isPopupOnPreview() {
        // Returns true when unset.
        return getBooleanPreference(PREF_POPUP_ON_PREVIEW, true);
    }

    public static void onOrientationChanged(int orientation) {
        // The orientation must be stored first, because setFontSize reads it through setMargins.
        // An index of -1 is replaced by 3.
        currentOrientation = orientation;
        setFontSize(textIndexInUse == -1 ? 3 : textIndexInUse);
    }

    public static void setTabletDevice(boolean isTabletDevice) {
        setBooleanPreference(PREF_IS_TABLET_DEVICE, isTabletDevice);
    }

    public static boolean isTablet() {
        // False unless setTabletDevice has stored true. It decides every phone-or-tablet table
        // choice in this class.
        return getBooleanPreference(PREF_IS_TABLET_DEVICE, false);
    }

    public static void setDeviceInch(float deviceInch) {
        setFloatPreference(PREF_DEVICE_INCH, deviceInch);
    }

    public static float getDeviceInch() {
        // Returns -1 when unset, which setMargins treats as not above 8.5.
        return getFloatPreference(PREF_DEVICE_INCH, -1);
    }
}
