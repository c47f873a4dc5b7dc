package compat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers a runtime receiver with an export flag (the API 26 form). A service's receiver hears
 * only this app and the system, so it is not exported; a screen's receiver also hears the tunnel
 * share app, so it is.
 */
public final class ReceiverCompat {
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, context instanceof Service ? Context.RECEIVER_NOT_EXPORTED : Context.RECEIVER_EXPORTED);
    }
}
