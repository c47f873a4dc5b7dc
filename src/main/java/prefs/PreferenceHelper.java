/*
 * Each getter and setter checks providerCreated. When it is true, the call uses the default
 * SharedPreferences directly. Otherwise reads go through a query on share_data and writes through
 * a save_sp update. Failures on the provider path are swallowed: reads fall back to the default
 * and writes are dropped.
 */
package prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.proxy.service.ActionProvider;

/**
 * The app's settings. In the main process, where APSContentProvider runs, they are the default
 * shared preferences; in the core process they are read and written through that provider
 * (share_data, save_sp), so both processes see one store.
 */
public final class PreferenceHelper {
    /**
     * True selects direct SharedPreferences access; false sends every call through the content
     * provider.
     */
    public static boolean providerCreated;

    public static String getString(Context context, String key, String def) {
        if (providerCreated) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
        }
        // A null from query gives def; that covers a null cursor, an empty result and any
        // exception.
        String value = query(context, "string", key, def);
        return value == null ? def : value;
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        if (providerCreated) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
        }
        // The default travels as text. A returned value goes through Boolean.parseBoolean, so any
        // text other than "true", in any case, reads as false.
        String value = query(context, "boolean", key, String.valueOf(def));
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public static void putString(Context context, String key, String value) {
        if (providerCreated) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
        } else {
            save(context, "string", key, value);
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (providerCreated) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
        } else {
            save(context, "boolean", key, String.valueOf(value));
        }
    }

    private static String query(Context context, String type, String key, String def) {
        // The projection carries type, key and default as its values, not as column names. The
        // first column of the first row is taken as the value, and try-with-resources closes the
        // cursor.
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://cn.lanvinia.proxyevery.main/share_data"),
                new String[]{type, key, def}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void save(Context context, String type, String key, String value) {
        try {
            // The selection string names the action, and the selection args carry type, key and
            // value as text; the ContentValues is empty.
            context.getContentResolver().update(ActionProvider.actionUri, new ContentValues(), "save_sp", new String[]{type, key, value});
        } catch (Exception e) {
        }
    }
}
