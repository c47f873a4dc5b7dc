// A member R8 outlined into NotificationHelper for the Google measurement receiver: reached by
// nothing in the app, kept out of the build.
package app.proxy.service;

import android.content.Context;
import android.content.IntentFilter;

import com.google.android.gms.internal.measurement.w6;

public abstract class NotificationHelperLibraryPart {
    public static void registerExportedReceiver(Context ctx, w6 receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED lets broadcasts from other apps reach this receiver.
        ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
