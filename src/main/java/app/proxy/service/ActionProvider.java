/*
 * Holds the content URI that service code passes to ContentResolver.update to request actions.
 */
package app.proxy.service;

import android.net.Uri;

public abstract class ActionProvider {
    public static final Uri actionUri = Uri.parse("content://cn.lanvinia.proxyevery.main/action");
}
