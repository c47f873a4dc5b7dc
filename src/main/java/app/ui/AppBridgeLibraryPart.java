// Library members that R8 merged into AppBridge (Google Mobile Ads, Play services, Firebase,
// emoji2): reached by nothing in the app, kept out of the build.
package app.ui;

import adclient.Config;

import appset.AppSetClient;
import appset.AppSetDefaults;
import appset.AppSetService;

import availability.AvailabilityChecker;
import availability.Probe;

import binders.AppSetIdCallback;

import calls.SetIdHandler;

import clients.BaseClient;

import clock.Clock;

import components.Component;

import editing.EditorBatch;

import errors.ErrorLog;

import factories.Factory;

import keys.Keyed;

import launch.IntentLauncher;
import launch.VerboseLog;

import locator.ServiceLocator;

import logs.Identifiable;
import logs.Loggable;
import logs.ServiceRegistry;

import overlay.LauncherIntent;
import overlay.OverlayListener;
import overlay.ResultCallback;

import status.AvailabilityResult;

import tasks.TaskCompletion;

import values.ValueSource;

import writers.ParcelWriter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;

import androidx.emoji2.text.EmojiSpan;

import cn.lanvinia.proxyevery.MainActivity;

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.internal.ads.Qn;
import com.google.android.gms.internal.ads.X9;
import com.google.android.gms.internal.measurement.c1_2;
import com.google.android.gms.internal.measurement.e1_2;
import com.google.android.gms.internal.measurement.m1_2;
import com.google.android.gms.internal.measurement.n1_2;
import com.google.android.gms.internal.measurement.o1_2;
import com.google.android.gms.internal.measurement.p1_2;
import com.google.android.gms.internal.measurement.q1_2;
import com.google.android.gms.internal.measurement.r1_2;
import com.google.firebase.components.ComponentRegistrar;

import io.netty.util.internal.logging.InternalLogLevel;
import io.netty.util.internal.logging.InternalLogger;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class AppBridgeLibraryPart implements ValueSource, Keyed, Clock, InternalLogger, AvailabilityChecker, SetIdHandler, Loggable, Identifiable {
    public static final AppBridge TYPE_18;
    public static final AppBridge TYPE_24;
    public static final AppBridge TYPE_25;
    public static final AppBridge TYPE_26;
    public static final AppBridge TYPE_27;
    public static final AppBridge TYPE_28;
    public static final AppBridge TYPE_29;
    static {
        TYPE_18 = new AppBridge(18);
        TYPE_24 = new AppBridge(24);
        TYPE_25 = new AppBridge(25);
        TYPE_26 = new AppBridge(26);
        TYPE_27 = new AppBridge(27);
        TYPE_28 = new AppBridge(28);
        TYPE_29 = new AppBridge(29);
    }

    /**
     * The second argument is dropped, so kind is the only state either constructor sets.
     */
    public AppBridge(int i, Object ignored) {
        this.kind = i;
    }

    /**
     * With viaLauncher, the launcher opens the intent's data URI with bundle and its code goes to
     * onResult. The call returns true only for code 5, and a missing activity becomes code 6.
     * Otherwise the intent itself is started, and the callback only hears onLaunched(true or
     * false). Only ActivityNotFoundException is caught; any other exception reaches the caller
     * before either callback runs.
     */
    public static final boolean launchIntent(Context context, Intent intent, OverlayListener overlayListener, ResultCallback resultCallback, boolean viaLauncher, Qn trackingSink, String str, Bundle bundle) {
        if (viaLauncher) {
            Uri data = intent.getData();
            int code;
            try {
                code = ServiceLocator.instance.launcher.openData(context, data, bundle);
                if (overlayListener != null) {
                    overlayListener.onOpened();
                }
            } catch (ActivityNotFoundException e) {
                ErrorLog.log(e.getMessage());
                code = 6;
            }
            if (resultCallback != null) {
                resultCallback.onResult(code);
            }
            return code == 5;
        }
        try {
            String uri = intent.toURI();
            // The capacity is 21 because "Launching an intent: " is 21 characters.
            VerboseLog.log(new StringBuilder(String.valueOf(uri).length() + 21).append("Launching an intent: ").append(uri).toString());
            // When X9.pe is set, the tracked launch receives trackingSink and str; the plain
            // launch uses neither.
            if (((Boolean) Config.instance.settings.get(X9.pe)).booleanValue()) {
                IntentLauncher launcher = ServiceLocator.instance.launcher;
                IntentLauncher.launchTracked(context, intent, trackingSink, str);
            } else {
                IntentLauncher launcher = ServiceLocator.instance.launcher;
                IntentLauncher.launch(context, intent);
            }
            if (overlayListener != null) {
                overlayListener.onOpened();
            }
            if (resultCallback != null) {
                resultCallback.onLaunched(true);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            ErrorLog.log(e.getMessage());
            if (resultCallback != null) {
                resultCallback.onLaunched(false);
            }
            return false;
        }
    }

    /**
     * A prepared intent in launcherIntent wins, and its url, type, package, component and flags
     * fields are never read. Returns false for a null launcherIntent, an empty url or a component
     * name without a slash.
     */
    public static final boolean launchFromData(Context context, LauncherIntent launcherIntent, OverlayListener overlayListener, ResultCallback resultCallback, Qn trackingSink, String str) {
        if (launcherIntent == null) {
            ErrorLog.log("No intent data for launcher overlay.");
            return false;
        }
        X9.a(context);
        Intent prepared = launcherIntent.intent;
        if (prepared != null) {
            return launchIntent(context, prepared, overlayListener, resultCallback, launcherIntent.viaLauncher, trackingSink, str, launcherIntent.extras);
        }
        Intent intent = new Intent();
        String url = launcherIntent.url;
        if (TextUtils.isEmpty(url)) {
            ErrorLog.log("Open GMSG did not contain a URL.");
            return false;
        }
        String mimeType = launcherIntent.mimeType;
        // Android's setData clears the type and setType clears the data, so both must go through
        // setDataAndType.
        if (!TextUtils.isEmpty(mimeType)) {
            intent.setDataAndType(Uri.parse(url), mimeType);
        } else {
            intent.setData(Uri.parse(url));
        }
        intent.setAction("android.intent.action.VIEW");
        String packageName = launcherIntent.packageName;
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        String componentName = launcherIntent.componentName;
        if (!TextUtils.isEmpty(componentName)) {
            // With limit 2 only the first slash splits, so "a.b/.Main/x" gives package "a.b" and
            // class ".Main/x".
            String[] split = componentName.split("/", 2);
            if (split.length < 2) {
                ErrorLog.log("Could not parse component name from open GMSG: ".concat(componentName));
                return false;
            }
            intent.setClassName(split[0], split[1]);
        }
        String flagsText = launcherIntent.flagsText;
        // Flags are parsed as decimal. When parsing fails, such as for "0x10", flags stays 0 and
        // addFlags adds nothing.
        if (!TextUtils.isEmpty(flagsText)) {
            int flags = 0;
            try {
                flags = Integer.parseInt(flagsText);
            } catch (NumberFormatException e) {
                ErrorLog.log("Could not parse intent flags.");
            }
            intent.addFlags(flags);
        }
        Config config = Config.instance;
        // X9.o5 takes precedence. It adds FLAG_ACTIVITY_NEW_TASK and the Custom Tabs opt-out
        // extra, and n5 is then not consulted.
        if (((Boolean) config.settings.get(X9.o5)).booleanValue()) {
            intent.addFlags(268435456);
            intent.putExtra("android.support.customtabs.extra.user_opt_out", true);
        } else if (((Boolean) config.settings.get(X9.n5)).booleanValue()) {
            IntentLauncher launcher = ServiceLocator.instance.launcher;
            IntentLauncher.launchCustomTab(context, intent);
        }
        return launchIntent(context, intent, overlayListener, resultCallback, launcherIntent.viaLauncher, trackingSink, str, launcherIntent.extras);
    }

    // Deletes the emoji spans touched by the requested range around a collapsed selection.
    public static boolean deleteEmojiAroundCursor(EditorBatch editorBatch, Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
        int start;
        int backStart;
        int forwardEnd;
        int end;
        if (editable == null || beforeLength < 0 || afterLength < 0) {
            return false;
        }
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        // Only a collapsed selection with both ends set is handled. Any real selection or missing
        // selection returns false without deleting.
        if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
            // In code-point mode a surrogate pair counts as one unit. Any unpaired surrogate met
            // while walking makes the whole call return false.
            if (inCodePoints) {
                int remaining = Math.max(beforeLength, 0);
                int length = editable.length();
                if (selectionStart < 0 || length < selectionStart || remaining < 0) {
                    backStart = -1;
                } else {
                    boolean awaitingHigh = false;
                    int pos = selectionStart;
                    while (true) {
                        if (remaining == 0) {
                            backStart = pos;
                            break;
                        }
                        // Walking back, a low surrogate must be preceded by a high one. With "a"
                        // followed by a pair and the cursor after it, beforeLength 1 moves back
                        // two chars.
                        pos--;
                        if (pos < 0) {
                            // Running out of text stops at 0, unless the walk is in the middle of
                            // a pair.
                            backStart = awaitingHigh ? -1 : 0;
                            break;
                        } else {
                            char charAt = editable.charAt(pos);
                            if (awaitingHigh) {
                                if (!Character.isHighSurrogate(charAt)) {
                                    backStart = -1;
                                    break;
                                }
                                remaining--;
                                awaitingHigh = false;
                            } else if (!Character.isSurrogate(charAt)) {
                                remaining--;
                            } else if (Character.isHighSurrogate(charAt)) {
                                backStart = -1;
                                break;
                            } else {
                                awaitingHigh = true;
                            }
                        }
                    }
                }
                int remainingAfter = Math.max(afterLength, 0);
                int lengthAfter = editable.length();
                if (selectionEnd >= 0 && lengthAfter >= selectionEnd && remainingAfter >= 0) {
                    boolean awaitingLow = false;
                    int pos = selectionEnd;
                    while (true) {
                        if (remainingAfter == 0) {
                            forwardEnd = pos;
                            break;
                        }
                        // Running out of text stops at the text length, unless a high surrogate is
                        // still waiting for its low half.
                        if (pos >= lengthAfter) {
                            forwardEnd = awaitingLow ? -1 : lengthAfter;
                            break;
                        } else {
                            char charAt2 = editable.charAt(pos);
                            if (awaitingLow) {
                                if (!Character.isLowSurrogate(charAt2)) {
                                    forwardEnd = -1;
                                    break;
                                }
                                remainingAfter--;
                                pos++;
                                awaitingLow = false;
                            } else if (!Character.isSurrogate(charAt2)) {
                                remainingAfter--;
                                pos++;
                            } else {
                                if (Character.isLowSurrogate(charAt2)) {
                                    forwardEnd = -1;
                                    break;
                                }
                                awaitingLow = true;
                                pos++;
                            }
                        }
                    }
                } else {
                    forwardEnd = -1;
                }
                if (backStart == -1 || forwardEnd == -1) {
                    return false;
                }
                end = forwardEnd;
                start = backStart;
            } else {
                // Char mode just clamps. For example, cursor 3 with beforeLength 5 gives start 0.
                start = Math.max(selectionStart - beforeLength, 0);
                end = Math.min(selectionEnd + afterLength, editable.length());
            }
            EmojiSpan[] emojiSpanArr = editable.getSpans(start, end, EmojiSpan.class);
            if (emojiSpanArr == null || emojiSpanArr.length <= 0) {
                return false;
            }
            // The range widens to cover every emoji span it touches, so a partial overlap deletes
            // the whole emoji.
            for (EmojiSpan emojiSpan : emojiSpanArr) {
                int spanStart = editable.getSpanStart(emojiSpan);
                int spanEnd = editable.getSpanEnd(emojiSpan);
                start = Math.min(spanStart, start);
                end = Math.max(spanEnd, end);
            }
            // The batch bracket delivers the deletion as one edit.
            editorBatch.beginBatchEdit();
            // Clamping keeps the delete range within 0..length.
            editable.delete(Math.max(start, 0), Math.min(end, editable.length()));
            editorBatch.endBatchEdit();
            return true;
        }
        return false;
    }

    public static final void showOverlay(Context context, AdOverlayInfoParcel adOverlayInfoParcel, boolean notifyOpened, Qn trackingSink) {
        // The AdActivity is skipped only when B is 4 and t is null; in that case the parcel's b
        // data is launched directly.
        if (adOverlayInfoParcel.B != 4 || adOverlayInfoParcel.t != null) {
            Intent intent = new Intent();
            intent.setClassName(context, "com.google.android.gms.ads.AdActivity");
            intent.putExtra("com.google.android.gms.ads.internal.overlay.useClientJar", adOverlayInfoParcel.D.u);
            intent.putExtra("shouldCallOnOverlayOpened", notifyOpened);
            Bundle bundle = new Bundle(1);
            bundle.putParcelable("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", adOverlayInfoParcel);
            intent.putExtra("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", bundle);
            // A start from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so an Activity
            // context does not get it.
            if (!(context instanceof Activity)) {
                intent.addFlags(268435456);
            }
            if (((Boolean) Config.instance.settings.get(X9.pe)).booleanValue()) {
                IntentLauncher launcher = ServiceLocator.instance.launcher;
                IntentLauncher.launchTracked(context, intent, trackingSink, adOverlayInfoParcel.H);
                return;
            } else {
                IntentLauncher launcher = ServiceLocator.instance.launcher;
                IntentLauncher.launch(context, intent);
                return;
            }
        }
        if (adOverlayInfoParcel.f != null) {
            adOverlayInfoParcel.f.onClose();
        }
        if (adOverlayInfoParcel.L != null) {
            adOverlayInfoParcel.L.B();
        }
        Activity activity = adOverlayInfoParcel.u.h();
        LauncherIntent launcherIntent = adOverlayInfoParcel.b;
        // The activity from u.h() is used only when b asks for viaLauncher and that activity is
        // non-null. In every other case the given context is used.
        Context target = launcherIntent != null && launcherIntent.viaLauncher && activity != null ? activity : context;
        AppBridge bridge = ServiceLocator.instance.bridge;
        ResultCallback resultCallback = launcherIntent != null ? launcherIntent.callback : null;
        launchFromData(target, launcherIntent, adOverlayInfoParcel.z, resultCallback, trackingSink, adOverlayInfoParcel.H);
    }

    /**
     * The sequence of token, int 1, empty object header and callback binder must match what the
     * remote reads for transaction 1. Flags 0 make the call synchronous.
     */
    @Override
    public void handle(Object client, Object completion) {
        try {
            BaseClient baseClient = (AppSetClient) client;
            TaskCompletion taskCompletion = (TaskCompletion) completion;
            AppSetService service = (AppSetService) baseClient.getService();
            AppSetIdCallback callback = new AppSetIdCallback(taskCompletion);
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetService");
            int defaultValue = AppSetDefaults.value;
            data.writeInt(1);
            ParcelWriter.finishObjectHeader(data, ParcelWriter.beginObjectHeader(data, 20293));
            data.writeStrongBinder(callback);
            Parcel reply = Parcel.obtain();
            try {
                service.remote.transact(1, data, reply, 0);
                // readException rethrows an exception the remote side wrote into the reply.
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public Object getValue() {
        // Each kind returns one flag value: Boolean for 25, Long for 26, String for 27 and Integer
        // for 28 and the default.
        switch (this.kind) {
            case 25: {
                n1_2 flags = (n1_2) m1_2.f.b.b;
                boolean booleanValue = (Boolean) o1_2.a.get();
                return new Boolean(booleanValue);
            }
            case 26: {
                List services = ServiceRegistry.services;
                c1_2.f.get();
                return (Long) e1_2.a.f(1, 3600000L, "measurement.app_uninstalled_additional_ad_id_cache_time").get();
            }
            case 27: {
                List services = ServiceRegistry.services;
                q1_2 flags = (q1_2) p1_2.f.b.b;
                return (String) r1_2.a.get();
            }
            case 28: {
                List services = ServiceRegistry.services;
                c1_2.f.get();
                // The Long is narrowed by cast, so a value above Integer.MAX_VALUE wraps; 1000L
                // gives 1000.
                return (int) ((Long) e1_2.a.f(69, 1000L, "measurement.upload.max_error_events_per_day").get())
                        .longValue();
            }
            default: {
                List services = ServiceRegistry.services;
                c1_2.f.get();
                return (int) ((Long) e1_2.a.f(74, 10L, "measurement.upload.max_realtime_events_per_day").get())
                        .longValue();
            }
        }
    }

    /**
     * Returns a new list in the same order. A named component is rebuilt with identical fields but
     * a Factory(5, name, original) as its factory, and unnamed components pass through as the same
     * object.
     */
    public List prepareComponents(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        Iterator<Component> it = ((List<Component>) componentRegistrar.getComponents()).iterator();
        while (it.hasNext()) {
            Component next = it.next();
            String str = next.name;
            if (str != null) {
                Factory factory = new Factory(5, str, next);
                int componentType = next.componentType;
                Set registrars = next.registrars;
                Set provides = next.provides;
                Set dependencies = next.dependencies;
                int instantiation = next.instantiation;
                next = new Component(str, provides, dependencies, instantiation, componentType, factory, registrars);
            }
            arrayList.add(next);
        }
        return arrayList;
    }

    /**
     * The remote probe runs only when the local code is 0. Status -1 means local failed, and 1
     * means remote failed. When both are 0 the status is not assigned and keeps its initial value.
     */
    @Override
    public AvailabilityResult checkAvailability(Context context, String str, Probe probe) {
        AvailabilityResult availabilityResult = new AvailabilityResult();
        int localAvailability = probe.localAvailability(context, str);
        availabilityResult.localCode = localAvailability;
        if (localAvailability != 0) {
            availabilityResult.status = -1;
        } else {
            int remoteAvailability = probe.remoteAvailability(context, str, true);
            availabilityResult.remoteCode = remoteAvailability;
            if (remoteAvailability != 0) {
                availabilityResult.status = 1;
            }
        }
        return availabilityResult;
    }

    @Override
    public void logWithLevel(Level level, String str) {
        PrintStream printStream = System.out;
        String valueOf = String.valueOf(level);
        // The 3 extra chars cover "[" and "] ". String.valueOf turns a null message into "null",
        // so Level INFO with "started" prints "[INFO] started".
        StringBuilder sb = new StringBuilder(valueOf.length() + 3 + String.valueOf(str).length());
        sb.append("[");
        sb.append(valueOf);
        sb.append("] ");
        sb.append(str);
        printStream.println(sb.toString());
    }

    @Override
    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * Both arguments are ignored, and the result is always null.
     */
    @Override
    public String getString(String str, String str2) {
        return null;
    }

    @Override
    public void logWithThrowable(Level level, String str, Throwable th) {
        PrintStream printStream = System.out;
        String valueOf = String.valueOf(level);
        StringBuilder sb = new StringBuilder(valueOf.length() + 3 + String.valueOf(str).length());
        sb.append("[");
        sb.append(valueOf);
        sb.append("] ");
        sb.append(str);
        printStream.println(sb.toString());
        // The stack trace goes to the same stream, right after the bracketed line.
        th.printStackTrace(printStream);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the original throwable propagates unchanged.
        // The declared RuntimeException result is never produced; it only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
