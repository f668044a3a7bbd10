package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * The app's settings over the default SharedPreferences, the same ones that CameraStorage and
 * the settings screen use. Unset strings read as "". A string list is stored as one string
 * joined by LIST_SEPARATOR; it travels inside the watch's "se" message, whose fields are split
 * by ';', so the separator is not ';'.
 */
public class PrefStore {
    private static final String LIST_SEPARATOR = ",";
    private static final String FIRST_LAUNCH = "firstLaunch";
    private final Context context;
    private SharedPreferences preferences;

    private PrefStore(Context context) {
        this.context = context;
        open();
    }

    public static PrefStore getInstance(Context context) {
        return new PrefStore(context);
    }

    public void open() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Takes the settings again, so values that another part stored are seen.
     */
    public void reload() {
        open();
    }

    /**
     * After this the store holds no settings until open is called again.
     */
    public void close() {
        preferences = null;
    }

    public String getString(String key) {
        return getStringOrDefault(key, "");
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Throws ClassCastException when the key holds another type.
     */
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putStringList(String key, List<String> values) {
        putString(key, String.join(LIST_SEPARATOR, values));
    }

    /**
     * True until the intro has been completed once.
     */
    public boolean isFirstLaunch() {
        return getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunchDone() {
        putBoolean(FIRST_LAUNCH, false);
    }
}
