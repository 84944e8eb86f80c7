/*
 * Wraps the app's default SharedPreferences with typed getters and setters that fall back to
 * defaults on missing or unparsable values, and formats the current date and time with user-chosen
 * patterns. Instance methods use the preferences and activity cached by the constructor. Static
 * methods fetch the same default preferences store from a passed Activity or Context, so they work
 * without an instance. A date or time pattern that fails validation is removed from preferences
 * when first read, so later reads return the resource default. The nested Action enum maps menu
 * item ids and label string ids to actions, and shortcut buttons and the text view persist their
 * state as JSON strings.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.util.Linkify;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Conf {
    static final String AppName = "Clipboard From/To";
    /**
     * Source of resource strings for defaults and messages, and the context that toasts are shown
     * on.
     */
    private final Activity act;

    private final SharedPreferences sharedPrefs;
    private static final String logTag = Conf.class.getSimpleName();

    /**
     * Request-code constants; each value differs from the others, so a callback receiving one can
     * tell which request it answers.
     */
    static final int REQUEST_PERMISSIONS_CAMERA = 2015;
    static final int REQUEST_PERMISSIONS_VIDEO = 2016;
    static final int REQUEST_PERMISSIONS_MIC = 2017;
    static final int REQUEST_OPEN_FILE = 1020;
    static final int REQUEST_CREATE_FILE = 1021;
    static final int REQUEST_CROP_IMAGE = 3000;
    static final int REQUEST_ZXING_QRCODE = 49374;

    /**
     * Caches the default preferences from the application context; every instance method reads or
     * writes through this one store.
     */
    Conf (Activity activity) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        act = activity;
    }

    /**
     * Returns the stored date pattern, or the resource default when the key is absent. If
     * SimpleDateFormat rejects the pattern, e.g. "yyyy'" with an unterminated quote, a toast is
     * shown and the key is deleted so the next call silently gets the default. The default is also
     * returned at once.
     */
    private String getDateFormat() {
        String date_format_str;
        date_format_str = sharedPrefs.getString("date_format", act.getString(R.string.date_format_default));
        if (! isDateTimeFormatStringValid(date_format_str)) {
            MyToast.show(act, act.getString(R.string.illegal_date_format_setting) + ": "
                    + act.getString(R.string.date_format) + ": "
                    + act.getString(R.string.removed), Toast.LENGTH_LONG);
            removePreference("date_format");
            date_format_str = act.getString(R.string.date_format_default);
        }
        return date_format_str;
    }

    /**
     * Same flow as getDateFormat, for the "time_format" key and its default.
     */
    private String getTimeFormat() {
        String time_format_str;
        time_format_str = sharedPrefs.getString("time_format", act.getString(R.string.time_format_default));
        if (! isDateTimeFormatStringValid(time_format_str)) {
            MyToast.show(act, act.getString(R.string.illegal_date_format_setting) + ": "
                    + act.getString(R.string.time_format) + ": "
                    + act.getString(R.string.removed), Toast.LENGTH_LONG);
            removePreference("time_format");
            time_format_str = act.getString(R.string.time_format_default);
        }
        return time_format_str;
    }

    /**
     * Same flow as getDateFormat, for the "datetime_format" key and its default.
     */
    private String getDateTimeFormat() {
        String date_and_time_format_str;
        date_and_time_format_str = sharedPrefs.getString("datetime_format", act.getString(R.string.datetime_format_default));
        if (! isDateTimeFormatStringValid(date_and_time_format_str)) {
            MyToast.show(act, act.getString(R.string.illegal_date_format_setting) + ": "
                    + act.getString(R.string.datetime_format) + ": "
                    + act.getString(R.string.removed), Toast.LENGTH_LONG);
            removePreference("datetime_format");
            date_and_time_format_str = act.getString(R.string.datetime_format_default);
        }
        return date_and_time_format_str;
    }

    /**
     * Valid means only that the SimpleDateFormat constructor succeeds; any exception, including
     * one from a null pattern, counts as invalid, and no date is formatted here.
     */
    private boolean isDateTimeFormatStringValid (String format_str) {
        try {
            new java.text.SimpleDateFormat(format_str, Locale.getDefault());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * apply() persists asynchronously, but the in-memory store drops the key at once, so the very
     * next read already sees the default.
     */
    private void removePreference(String key) {
        SharedPreferences.Editor  prefer = sharedPrefs.edit();
        prefer.remove(key);
        prefer.apply();
    }

    /**
     * Formats the current moment in the default locale with the validated pattern; a bad stored
     * pattern has already been swapped for the default, so it cannot make this constructor throw.
     */
    String getDateNowString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormat(), Locale.getDefault());
        return dateFormat.format(new Date());
    }

    String getTimeNowString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getTimeFormat(), Locale.getDefault());
        return dateFormat.format(new Date());
    }

    String getDateTimeNowString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getDateTimeFormat(), Locale.getDefault());
        return dateFormat.format(new Date());
    }

    /**
     * Parses the stored hours as a double, e.g. "24" gives 24.0 and "1.5" gives 1.5; a non-numeric
     * string or any other parse failure gives -1.
     */
    double getExpirationHours() {
        String sHours = sharedPrefs.getString("history_expiration_time_in_hours",
                act.getString(R.string.default_history_expiration_time_in_hours));
        double hours;
        try {
            hours = Double.parseDouble(sHours);
        } catch (Exception e) {
            hours = -1;
        }
        return hours;
    }

    /**
     * A non-numeric value, or a non-string value under the key (getString then throws
     * ClassCastException inside the try), yields 2. Parsed numbers pass through without a range
     * check, so "0" or "-1" are returned as is.
     */
    int getTotalCountOfShortcutButtons() {
        int cnt;
        try {
            String str = sharedPrefs.getString("total_shortcut_button_count", "2");
            if (str == null) {
                return 2;
            }
            cnt = Integer.parseInt(str);
        } catch (Exception e) {
            cnt = 2;
        }
        return cnt;
    }

    /**
     * Same parsing and fallback of 2 as getTotalCountOfShortcutButtons, for the per-row count.
     */
    int getCountOfShortcutButtonsInRow() {
        int cnt;
        try {
            String str = sharedPrefs.getString("shortcut_button_count_in_row", "2");
            if (str == null) {
                return 2;
            }
            cnt = Integer.parseInt(str);
        } catch (Exception e) {
            cnt = 2;
        }
        return cnt;
    }

    /**
     * Returns the stored string without validation, or the resource default when the key is
     * absent.
     */
    String getDarkModeSetting() {
        return sharedPrefs.getString("dark_mode", act.getString(R.string.default_dark_mode_setting));
    }

    /**
     * Reads the current resource configuration, not the preference. The night bits of uiMode are
     * masked out and only UI_MODE_NIGHT_YES counts, so NIGHT_NO and NIGHT_UNDEFINED both give
     * false.
     */
    boolean isInDarkMode() {
        int nightModeFlags = act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * A non-empty state has the current Unix time in seconds appended, e.g. state "A" at second
     * 12345 is stored as "A12345". An empty state is stored unchanged, leaving "" under the key.
     */
    static void setRemoveAdStateToPreference(Activity activity, String state) {
        SharedPreferences.Editor prefs =
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
        long cur_unix_time = System.currentTimeMillis()/1000;
        if (! state.equals(""))
            state += cur_unix_time;
        prefs.putString("remove_ad", state).apply();
    }

    /**
     * Returns "" when no state was ever stored.
     */
    static String getRemoveAdStateFromPreference(Activity activity) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return prefs.getString("remove_ad", "");
    }

    boolean isOverlayMode() {
        return sharedPrefs.getBoolean("overlay_mode", true);
    }

    /**
     * Reads a flag kept under its own key; setAesKey writes only "aes_key" and leaves this flag as
     * it is.
     */
    static boolean isAesKeyHeld(Activity activity) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return prefs.getBoolean("is_aes_key_held", false);
    }

    static void setAesKey(Activity activity, String key) {
        SharedPreferences.Editor prefs =
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
        prefs.putString("aes_key", key);
        prefs.apply();
    }

    /**
     * Returns null, not "", when no key is stored.
     */
    static String getAesKey(Activity activity) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return prefs.getString("aes_key", null);
    }

    boolean isHideKeyboardAtResuming() {
        return sharedPrefs.getBoolean("hide_keyboard_at_resuming", true);
    }

    void setOverlayMode(boolean ins_over) {
        SharedPreferences.Editor prefs = sharedPrefs.edit();
        prefs.putBoolean("overlay_mode", ins_over);
        prefs.apply();
    }

    /**
     * Inverts the stored flag; since isOverlayMode defaults to true, the first toggle on a fresh
     * store writes false.
     */
    void toggleInsOver() {
        SharedPreferences.Editor prefs = sharedPrefs.edit();
        prefs.putBoolean("overlay_mode", ! isOverlayMode());
        prefs.apply();
    }

    void setLastLongClickedButtonNumber(int buttonNumber) {
        SharedPreferences.Editor prefs = sharedPrefs.edit();
        prefs.putInt("last_long_clicked_button", buttonNumber);
        prefs.apply();
    }

    /**
     * Returns true only while the flag is unset or true, and clears it in the same call, so a
     * second call returns false. A caller must keep the first result rather than ask again.
     */
    boolean isFirstLoading() {
        boolean ret = sharedPrefs.getBoolean("is_first_loading", true);
        if (ret) {
            SharedPreferences.Editor prefs = sharedPrefs.edit();
            prefs.putBoolean("is_first_loading", false);
            prefs.apply();
        }
        return ret;
    }

    boolean isAutoSync() {
        return sharedPrefs.getBoolean("auto_sync", true);
    }

    /**
     * Inverts the stored flag; since isAutoSync defaults to true, the first toggle on a fresh
     * store writes false.
     */
    void toggleAutoSync() {
        SharedPreferences.Editor prefs = sharedPrefs.edit();
        prefs.putBoolean("auto_sync", ! isAutoSync());
        prefs.apply();
    }

    void putStrToPrefViewText(String str) {
        SharedPreferences.Editor prefs = sharedPrefs.edit();
        prefs.putString("view_text", str);
        prefs.apply();
    }

    String getStrFromPrefViewText() {
        return sharedPrefs.getString("view_text", "");
    }

    String getShortcutButtonVisibility() {
        return sharedPrefs.getString("shortcut_button_visibility", "Visible");
    }

    /**
     * Builds a Linkify mask from three switches; the constants are distinct bits, so adding them
     * equals OR-ing. For example, URL and phone on give WEB_URLS + PHONE_NUMBERS = 1 + 4 = 5, and
     * all off gives 0.
     */
    int getAutoLink() {
        int mask = 0;
        if (sharedPrefs.getBoolean("auto_link_to_url", false))
            mask += Linkify.WEB_URLS;
        if (sharedPrefs.getBoolean("auto_link_to_email", false))
            mask += Linkify.EMAIL_ADDRESSES;
        if (sharedPrefs.getBoolean("auto_link_to_phone", false))
            mask += Linkify.PHONE_NUMBERS;
        return mask;
    }


    /**
     * Each action pairs a menu item id with its label string resource, so either id can be mapped
     * back to the action.
     */
    public enum Action {
        None(R.id.menu_to_none, R.string.none),
        To_share_function(R.id.menu_to_share, R.string.to_share_function),
        To_share_specific(R.id.menu_to_share_specific, R.string.to_specific_share),
        To_favorites(R.id.menu_to_favorites, R.string.to_favorites),
        To_file(R.id.menu_to_file, R.string.to_file),
        To_web_search(R.id.menu_to_web_search, R.string.to_web_search),
        To_qr_code(R.id.menu_to_qr_code, R.string.to_qr_code),
        To_speech(R.id.menu_to_speech, R.string.to_speech),
        To_mailer_body(R.id.menu_to_mailer_body, R.string.to_mailer_body),
        To_mailer_destination(R.id.menu_to_mailer_destination, R.string.to_mailer_destination),
        To_phone_dialer(R.id.menu_to_phone_dialer, R.string.to_phone_dialer),
        To_url_encode(R.id.menu_to_url_encode, R.string.to_url_encode),
        To_url_decode(R.id.menu_to_url_decode, R.string.to_url_decode),
        To_base64_encode(R.id.menu_to_base64_encode, R.string.to_base64_encode),
        To_base64_decode(R.id.menu_to_base64_decode, R.string.to_base64_decode),
        To_hex_encode(R.id.menu_to_hex_encode, R.string.to_hex_encode),
        To_hex_decode(R.id.menu_to_hex_decode, R.string.to_hex_decode),
        To_aes_encode(R.id.menu_to_aes_encrypt, R.string.to_aes_encode),
        To_aes_decode(R.id.menu_to_aes_decrypt, R.string.to_aes_decode),
        To_script(R.id.menu_to_script, R.string.to_script),
        To_script_specific(R.id.menu_to_script_specific, R.string.to_specific_script),
        To_clipboard(R.id.menu_to_clipboard, R.string.to_clipboard),
        From_history(R.id.menu_from_history, R.string.from_history),
        From_new(R.id.menu_from_new, R.string.from_new),
        From_favorites(R.id.menu_from_favorites, R.string.from_favorites),
        From_file(R.id.menu_from_file, R.string.from_file),
        From_qr_code(R.id.menu_from_qr_code, R.string.from_qr_code),
        From_voice_recognition(R.id.menu_from_voice, R.string.from_voice_recognition),
        From_date_now(R.id.menu_from_date, R.string.from_date_now),
        From_time_now(R.id.menu_from_time, R.string.from_time_now),
        From_datetime_now(R.id.menu_from_datetime, R.string.from_datetime_now),
        From_random(R.id.menu_from_random, R.string.from_random),
        From_random_specific(R.id.menu_from_random_specific, R.string.from_specific_random),
        From_clipboard(R.id.menu_from_clipboard, R.string.from_clipboard),
        From_camera(R.id.menu_from_camera, R.string.from_camera),
        From_video_camera(R.id.menu_from_video_camera, R.string.from_video_camera),
        From_hand_write(R.id.menu_from_hand_write, R.string.from_hand_write),
        Help(R.id.menu_help, R.string.help),
        How_to_use(R.id.menu_how_to_use, R.string.how_to_use),
        Toggle_ins_over(R.id.menu_toggle_ins_over, R.string.toggle_insert_overlay),
        Toggle_auto_sync(R.id.menu_toggle_auto_sync, R.string.toggle_auto_sync),
        ;
        private int menuId;
        private int strResId;
        Action(int menuId, int strResId) {
            this.menuId = menuId;
            this.strResId = strResId;
        }
        public int getMenuId() {
            return menuId;
        }
        public int getStrResId() {
            return strResId;
        }
        /**
         * Linear scan in declaration order; the first match wins, and an unknown id maps to None
         * rather than null.
         */
        public static Action getEnumFromMenuId(int menuId) {
            for (Action item : Action.values()) {
                if (item.getMenuId() == menuId)
                    return item;
            }
            return None;
        }
        /**
         * Same scan by label string id, also falling back to None.
         */
        public static Action getEnumFromStrResId(int strResId) {
            for (Action item : Action.values()) {
                if (item.getStrResId() == strResId)
                    return item;
            }
            return None;
        }
    }

    /**
     * Loads a button's config from the key "shortcut_button_<index>", e.g. index 3 reads
     * "shortcut_button_3". A missing key yields "", which JSONObject rejects, so both missing and
     * malformed data return an empty object, never null.
     */
    static JSONObject getJsonObjForButtonFromPref(Context context, int buttonIndex) {
        JSONObject jsonObject;

        String tag = "shortcut_button_" + buttonIndex;
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        String strEachStatus = prefs.getString(tag, "");
        try {
            jsonObject = new JSONObject(strEachStatus);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Inverse of getJsonObjForButtonFromPref: stores the object's string form under the same
     * per-index key, replacing any previous value.
     */
    static void setJsonObjForButtonToPref(Context context, int buttonIndex, JSONObject jsonObject) {
        String tag = "shortcut_button_" + buttonIndex;
        String strEachStatus = jsonObject.toString();
        SharedPreferences.Editor prefs =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(tag, strEachStatus);
        prefs.apply();
    }

    /**
     * Same fallback as the button loader: missing or malformed content gives an empty JSONObject.
     */
    static JSONObject getJsonObjForTextEditViewFromPref(Context context) {
        JSONObject jsonObject;
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        String str = prefs.getString("text_edit_view_content", "");
        try {
            jsonObject = new JSONObject(str);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Stores the object's string form under the key that getJsonObjForTextEditViewFromPref reads.
     */
    static void setJsonObjForTextEditView(Context context, JSONObject jsonObject) {
        String content = jsonObject.toString();
        SharedPreferences.Editor prefs =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("text_edit_view_content", content);
        prefs.apply();
    }
}
