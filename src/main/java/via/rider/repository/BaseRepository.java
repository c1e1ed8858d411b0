/*
 * Wraps one private SharedPreferences file, named by prefsName, with typed getters and setters and
 * Gson-based object storage. Every setter and drop writes synchronously with commit, while remove
 * uses apply, which finishes the write in the background. getDouble and setDouble share long
 * storage, so each key must be read with the getter that matches how it was written.
 */
package via.rider.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Set;

public class BaseRepository {

    private final SharedPreferences settings;

    public BaseRepository(Context context, String prefsName) {
        // MODE_PRIVATE limits the file to this app. Repositories built with the same prefsName
        // read and write the same stored data.
        settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    protected void saveObject(String name, Object object) {
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        // The object is serialized with Gson's default settings and stored as a string, so
        // getObject must be given a compatible class to read it back.
        String json = gson.toJson(object);

        editor.putString(name, json);
        editor.commit();
    }

    protected <T> T getObject(String key, Class<T> classOfT) {
        String json = settings.getString(key, "");
        // An absent key reads as the empty default and returns null instead of being parsed.
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, classOfT);
    }

    protected void setString(String key, String value) {
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    protected void setInt(String key, int value) {
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    protected void setBoolean(String key, boolean value) {
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    protected void setFloat(String key, float value) {
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putFloat(key, value);
        prefsEditor.commit();
    }

    protected void setLong(String key, long value) {
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putLong(key, value);
        prefsEditor.commit();
    }

    protected void setStringSet(String key, Set<String> value) {
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putStringSet(key, value);
        prefsEditor.commit();
    }

    // doubles are stored as their raw long bits
    protected void setDouble(String key, double value) {
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putLong(key, Double.doubleToRawLongBits(value));
        prefsEditor.commit();
    }

    protected String getString(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    protected int getInt(String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    protected float getFloat(String key, float defaultValue) {
        return settings.getFloat(key, defaultValue);
    }

    protected long getLong(String key, long defaultValue) {
        return settings.getLong(key, defaultValue);
    }

    protected Set<String> getStringSet(String key, Set<String> defaultValue) {
        return settings.getStringSet(key, defaultValue);
    }

    protected double getDouble(String key, double defaultValue) {
        // The default is encoded to long bits so that an absent key decodes back to exactly
        // defaultValue; for example, getDouble(k, 1.5) with nothing stored returns 1.5. A key
        // stored with a non-long type makes getLong throw ClassCastException.
        return Double.longBitsToDouble(settings.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    public void remove(String key) {
        // apply can return before the write reaches disk, unlike the commit used elsewhere in this
        // class.
        settings.edit().remove(key).apply();
    }

    public void drop() {
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // Clears every key in this preferences file; for ABTestingRepository that means both the
        // skip-set-pickup flag and all stored A/B variables.
        editor.commit();
    }

    public boolean containsKey(String key) {
        return settings.contains(key);
    }
}
