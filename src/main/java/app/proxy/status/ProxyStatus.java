/*
 * Reads and updates proxy status through a content provider at serverAboutUri, using the
 * application context held in MainApp.instance. Each call passes a key string as the selection and
 * one of the static one-element arrays as the selection arguments, and the array picks which proxy
 * the provider answers for. The running checks wrap queryString, queryNetInfo fills the shared
 * TrafficCounter objects created once in the static block, and updateStatus sends an empty update.
 * Provider failures are caught and become null, false or 0.
 */
package app.proxy.status;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.proxy.TrafficCounter;

import cn.lanvinia.proxyevery.MainApp;

import java.util.HashMap;

public abstract class ProxyStatus {

    /**
     * These arrays are used both as selection arguments and, by identity, as map keys, so callers
     * must pass these exact instances.
     */
    public static final String[] httpKey = new String[]{"ht"};
    public static final String[] s5Key = new String[]{"s5"};
    public static final String[] ssKey = new String[]{"ss"};
    public static final String[] tcKey = new String[]{"tc"};

    public static final String[] stKey = new String[]{"st"};

    public static final Uri serverAboutUri = Uri.parse("content://cn.lanvinia.proxyevery.core/server_about");

    /**
     * Arrays hash by identity, so only the very httpKey, s5Key, ssKey or tcKey object finds a
     * counter here. stKey has no entry.
     */
    public static final HashMap clientsByKey = new HashMap();

    static {
        TrafficCounter httpClient = new TrafficCounter();
        TrafficCounter s5Client = new TrafficCounter();
        TrafficCounter ssClient = new TrafficCounter();
        TrafficCounter tcClient = new TrafficCounter();
        clientsByKey.put(httpKey, httpClient);
        clientsByKey.put(s5Key, s5Client);
        clientsByKey.put(ssKey, ssClient);
        clientsByKey.put(tcKey, tcClient);
    }

    public static boolean isHttpRunning() {
        String valueStr = queryString("is_running", httpKey);
        boolean isRunning = true;
        // Only a value that parses to 1 counts as running. A null value from a missing row or
        // failed query gives false, while a non-numeric string makes parseInt throw out of this
        // method.
        if (valueStr == null || Integer.parseInt(valueStr) != 1)
            isRunning = false;
        return isRunning;
    }

    public static boolean isSsRunning() {
        String valueStr = queryString("is_running", ssKey);
        boolean isRunning = true;
        if (valueStr == null || Integer.parseInt(valueStr) != 1)
            isRunning = false;
        return isRunning;
    }

    public static boolean isTunnelRunning() {
        // Unlike the other checks, this asks for tunnel_state under stKey rather than is_running.
        String valueStr = queryString("tunnel_state", stKey);
        boolean isRunning = true;
        if (valueStr == null || Integer.parseInt(valueStr) != 1)
            isRunning = false;
        return isRunning;
    }

    public static boolean isS5Running() {
        String valueStr = queryString("is_running", s5Key);
        boolean isRunning = true;
        if (valueStr == null || Integer.parseInt(valueStr) != 1)
            isRunning = false;
        return isRunning;
    }

    public static boolean isTcRunning() {
        String valueStr = queryString("is_running", tcKey);
        boolean isRunning = true;
        if (valueStr == null || Integer.parseInt(valueStr) != 1)
            isRunning = false;
        return isRunning;
    }

    public static String queryString(String key, String[] mode) {
        Context context = MainApp.instance;
        Cursor cursor = null;
        String value = null;
        if(context != null && context.getContentResolver() != null) {
            try {
                cursor = context.getContentResolver()
                        .query(serverAboutUri, null, key, mode, null);
                if (cursor == null)
                    return null;

                // Only the first column of the first row is read, and an empty result leaves value
                // null.
                if(cursor.moveToNext()) {
                    value = cursor.getString(0);
                }

                cursor.close();
            } catch (Exception e) {
                // On failure the cursor is closed best-effort and the value set so far is
                // returned, which is usually null.
                if (cursor != null)
                    try {
                        cursor.close();
                    } catch (Exception closeExcp) {
                    }
            }
        }
        return value;
    }

    public static TrafficCounter queryNetInfo(String[] key){
        Context context = MainApp.instance;
        Cursor cursor = null;
        TrafficCounter value = null;
        if(context != null && context.getContentResolver() != null) {
            try {
                cursor = context.getContentResolver()
                        .query(serverAboutUri, null, "net_info", key, null);
                if (cursor == null)
                    return null;

                // With no row, value stays null and the stored counter keeps its previous numbers.
                if (cursor.moveToNext()) {
                    // The shared counter itself is returned after being updated in place, so
                    // anyone holding it sees the new numbers. An array not in clientsByKey yields
                    // null here, the field writes throw, and the catch leaves the method returning
                    // null.
                    TrafficCounter tc = (TrafficCounter) clientsByKey.get(key);
                    value = tc;
                    // Columns 0 to 3 are read as longs in this order: upload total, download
                    // total, pending upload, pending download.
                    tc.uploadTotal = cursor.getLong(0);
                    tc.downloadTotal = cursor.getLong(1);
                    tc.pendingUpload = cursor.getLong(2);
                    tc.pendingDownload = cursor.getLong(3);
                }
                cursor.close();
            } catch (Exception e) {
                if (cursor != null)
                    try {
                        cursor.close();
                    } catch (Exception closeExcp) {

                    }
            }
        }
        return value;
    }

    public static int updateStatus(String key, String[] mode){
        Context context = MainApp.instance;
        int rows = 0;
        if(context != null && context.getContentResolver() != null) {
            try {
                // The update carries no values, so the provider can act only on the key and
                // arguments. The affected row count is returned, or 0 when there is no context or
                // the call throws.
                rows = context.getContentResolver()
                        .update(serverAboutUri, new ContentValues(), key, mode);
                return rows;
            } catch (Exception e) {

            }
        }
        return rows;
    }
}
