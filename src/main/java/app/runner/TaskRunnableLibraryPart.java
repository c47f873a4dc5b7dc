// Library members that R8 merged into TaskRunnable (WorkManager, emoji2, Material, AppCompat,
// Crashlytics, ActivityRecreator): reached by nothing in the app, kept out of the build.
package app.runner;

import listeners.ListenerTask;

import model.ParsedAddress;

import dispatch.EventDispatcher;

import typeface.TypefaceFactory;

import work.BaseWorker;
import work.FailureResult;
import work.RetryResult;
import work.WorkLogger;

import workimpl.WorkManagerCore;
import workimpl.WorkRunnable;

import tracing.TraceSections;

import fonts.FontDescriptor;

import components.ConstraintTrackers;
import components.MetadataRepository;
import components.WorkSpecRecord;
import components.WorkSpecStore;

import futures.CancelledState;
import futures.ResultFuture;

import ads.InterstitialRetryLoader;
import ads.MainThreadNotifier;

import adrequest.BuiltRequest;
import adrequest.RequestBuilder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.o_2;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import app.delegate.SessionPool;
import app.proxy.DnsServer;
import app.proxy.HttpServer;
import app.proxy.RelayServer;
import app.proxy.Socks5Server;
import app.obvevo.ObveVoServer;
import app.obvevo.UdpServer;
import app.obvevo.UdpSessionCache;

import appsupport.BaseCompatActivity;
import appsupport.PanelMenuHost;

import autostart.AutoStartScheduler;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.MainApp;
import cn.lanvinia.proxyevery.SettingFragment;
import cn.lanvinia.proxyevery.autowork.APSJobService;
import cn.lanvinia.proxyevery.autowork.APSWorkManger$CheckTaskWorker;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.internal.ads.f3_2;
import com.google.android.gms.internal.ads.hf;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.timepicker.e_2;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;

import constraints.ConstraintsTracker;

import drag.DragHelper;

import emojidata.MetadataReader;

import events.ServerStateEvent;

import executors.TaskExecutor;

import fieldicons.ClearIconDelegate;
import fieldicons.DropdownIconDelegate;

import jobs.ScheduledJob;

import metadata.SessionMetadata;

import posting.PostedAction;

import recreate.ActivityRestarter;
import recreate.RecreationCallbacks;

import relay.socks.RelayUdpServer;
import relay.socks.UdpRelaySession;

import settling.SettlingTracker;

import storage.KeyValueMap;
import storage.MetadataStore;

import text.Strings;

import util.Helpers;

import io.netty.channel.ChannelOutboundInvoker;
import io.netty.util.concurrent.AbstractEventExecutorGroup;

import java.nio.MappedByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one of many small actions, chosen by kind, against target. Each kind casts target to its
 * own type, so a kind paired with the wrong target throws ClassCastException when run. Any kind
 * not listed falls to default, which treats target as an Activity.
 */
public final class TaskRunnableLibraryPart {
    public final int kind;
    public final Object target;

    /**
     * Fetches the emoji font, builds a MetadataRepository from the mapped font file, and reports
     * the result to y while holding lock u. a() is called on both the success path and the failure
     * path.
     */
    private final void loadEmojiMetadata() {
        o_2 emojiCompatConfig = (o_2) target;
        final FontDescriptor result;
        // Checked before any fetching, so no font work starts once y is null.
        synchronized (emojiCompatConfig.u) {
            if (emojiCompatConfig.y == null) {
                // No callback left, so skip loading
                return;
            }
        }
        try {
            // Call the fonts API to get fonts needed by Emojis
            result = emojiCompatConfig.c();
            int resultCode = result.resultCode;
            if (resultCode == 2) {
                synchronized (emojiCompatConfig.u) {
                    // font not available yet; no retry is scheduled
                }
            }
            // Any non-zero code, including 2, is thrown here and reaches the failure path below.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. ("
                        + resultCode + ")");
            }
            // Build the typeface and map the font file to read the emoji metadata.
            MappedByteBuffer buffer;
            MetadataRepository loaded = null;
            try {
                TraceSections.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                Typeface typeface = TypefaceFactory.impl.createFromFontInfo(emojiCompatConfig.b, new FontDescriptor[] { result }, 0);
                buffer = RelayUdpServer.mapFile(emojiCompatConfig.b, result.uri);
                // Both the typeface and the mapped buffer are required. If either is null, the
                // load fails.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                // Trace sections nest: the inner section is ended in its own finally before the
                // outer one ends.
                try {
                    TraceSections.beginSection("EmojiCompat.MetadataRepo.create");
                    loaded = new MetadataRepository(typeface, MetadataReader.read(buffer));
                } finally {
                    TraceSections.endSection();
                }
            } finally {
                TraceSections.endSection();
            }

            // y is checked again under the lock because it can become null while the font loads.
            synchronized (emojiCompatConfig.u) {
                if(emojiCompatConfig.y!=null){
                    emojiCompatConfig.y.onLoaded(loaded);
                }
            }
            emojiCompatConfig.a();

        } catch (Throwable throwable) {
            synchronized (emojiCompatConfig.u) {
                if(emojiCompatConfig.y!=null){
                    emojiCompatConfig.y.onFailed(throwable);
                }
            }
            emojiCompatConfig.a();
        }

    }

    /**
     * Clears t, then takes the key map from f only when f is marked. The write happens outside the
     * monitor.
     */
    private final void flushPendingData() {
        Object obj = target;
        f3_2 f3 = (f3_2) obj;
        ((AtomicReference) f3.t).set(null);
        Map map = null;
        synchronized (f3) {
            // The mark is tested and cleared inside one monitor, so a given marked state is taken
            // by at most one run. The reference itself is kept.
            if (((AtomicMarkableReference) f3.f).isMarked()) {
                map = ((KeyValueMap) ((AtomicMarkableReference) f3.f).getReference()).getKeys();
                AtomicMarkableReference<KeyValueMap> atomicMarkableReference = (AtomicMarkableReference) f3.f;
                atomicMarkableReference.set(atomicMarkableReference.getReference(), false);
            }
        }
        // Nothing is written when the mark was not set.
        if (map != null) {
            SessionMetadata metadata = (SessionMetadata) f3.u;
            ((MetadataStore) metadata.store).writeKeyData((String) metadata.sessionId, map, f3.b);
        }
    }

    public final void run() {
        switch (kind) {
            case 0: {
                final ConstraintTrackingWorker worker = (ConstraintTrackingWorker) target;
                // Nothing to do once the future has been cancelled.
                if (worker.y.value instanceof CancelledState) {
                    return;
                }
                // Load Worker
                final String workerClassName = worker.getInputData().b("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME");
                final WorkLogger logger = WorkLogger.get();
                // A missing or empty class name is a permanent failure, not a retry.
                if (workerClassName == null || workerClassName.length() == 0) {
                    logger.error(ConstraintTrackingTags.tag, "No worker to delegate to.");
                    final ResultFuture future = worker.y;
                    future.set(new FailureResult());
                    return;
                }
                worker.z = worker.getWorkerFactory().a(worker.getApplicationContext(), workerClassName, worker.v);
                if (worker.z == null) {
                    logger.debug(ConstraintTrackingTags.tag, "No worker to delegate to.");
                    final ResultFuture future2 = worker.y;
                    future2.set(new FailureResult());
                    return;
                }
                final WorkManagerCore instance = WorkManagerCore.getInstance(worker.getApplicationContext());
                final WorkSpecStore workSpecDao = instance.database.workSpecDao();
                final String id = worker.getId().toString();
                final WorkSpecRecord workSpec = workSpecDao.getWorkSpec(id);
                // The work spec can be gone from the database by now; that also fails without
                // retry.
                if (workSpec == null) {
                    final ResultFuture future3 = worker.y;
                    future3.set(new FailureResult());
                    return;
                }
                final ConstraintTrackers trackers = instance.trackers;
                final ConstraintsTracker workConstraintsTracker = new ConstraintsTracker(trackers, worker);
                workConstraintsTracker.replace(Helpers.listOf(workSpec));
                final String id2 = worker.getId().toString();
                // Unmet constraints give RetryResult so the work is run again later instead of
                // failing.
                if (!workConstraintsTracker.areAllConstraintsMet(id2)) {
                    logger.debug(ConstraintTrackingTags.tag, "Constraints not met for delegate " + workerClassName + ". Requesting retry.");
                    final ResultFuture future4 = worker.y;
                    future4.set(new RetryResult());
                    return;
                }
                logger.debug(ConstraintTrackingTags.tag, "Constraints met for delegate " + workerClassName);
                try {
                    final BaseWorker delegate = worker.z;
                    final ListenableFuture startWork = delegate.startWork();
                    // The delegate's outcome is handled by ListenerTask kind 6 on the background
                    // executor, not here.
                    startWork.addListener(new ListenerTask(6, worker, startWork), worker.getBackgroundExecutor());
                }
                catch (Throwable throwable) {
                    final String tag = ConstraintTrackingTags.tag;
                    final String message = Strings.concat("Delegated worker ", workerClassName, " threw exception in startWork.");
                    // Log level 3 is android.util.Log.DEBUG, so the stack trace is logged only at
                    // debug or finer.
                    if (logger.loggingLevel <= 3) {
                        Log.d(tag, message, throwable);
                    }
                    // When x is set under lock w, the throw becomes a retry; otherwise it is a
                    // failure.
                    synchronized (worker.w) {
                        if (worker.x) {
                            logger.debug(tag, "Constraints were unmet, Retrying.");
                            final ResultFuture future5 = worker.y;
                            future5.set(new RetryResult());
                        }
                        else {
                            final ResultFuture future6 = worker.y;
                            future6.set(new FailureResult());
                        }
                    }
                    return;
                }
                return;
            }
            case 7: {
                SettlingTracker tracker = (SettlingTracker) target;
                // Cleared first so settleToState can post this runnable again while the drag
                // helper keeps settling.
                tracker.settlingPosted = false;
                final SideSheetBehavior sideSheetBehavior = (SideSheetBehavior)tracker.owner;
                final DragHelper viewDragHelper = sideSheetBehavior.i;
                if (viewDragHelper != null && viewDragHelper.continueSettling()) {
                    tracker.settleToState(tracker.targetState);
                }
                else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.s(tracker.targetState);
                }
                return;
            }
            case 8: {
                ((ClearIconDelegate)target).animateIcon(true);
                return;
            }
            case 9: {
                final DropdownIconDelegate delegate = (DropdownIconDelegate)target;
                final boolean popupShowing = delegate.autoCompleteView.isPopupShowing();
                // popupShowing is updated after the callback, so during the callback it still
                // holds the previous state.
                delegate.onPopupStateChanged(popupShowing);
                delegate.popupShowing = popupShowing;
                return;
            }
            case 10: {
                ((BaseCompatActivity)target).invalidateOptionsMenu();
                return;
            }
            case 11: {
                PanelMenuHost.invalidatePanelMenu(((PanelMenuHost)target));
                return;
            }
            case 12: {
                loadEmojiMetadata();
                return;

            }
            case 17: {
                ((e_2) target).g();
                return;
            }
            case 18: {
                ((Toolbar) target).o();
                return;
            }
            case 19: {

                flushPendingData();

                return;
            }
            case 20: {
                ScheduledJob job = (ScheduledJob)target;
                // Does no work itself; it hands WorkRunnable kind 17 for the job to the job's
                // executor.
                WorkRunnable runnable = new WorkRunnable(17, job);
                ((TaskExecutor) job.executor).execute(runnable);
                return;
            }
            default: {

                Activity activity = (Activity) target;

                if (activity.isFinishing()) {
                    return;
                }
                // From API 28 on, recreate() is used directly.
                if (Build.VERSION.SDK_INT >= 28) {
                    activity.recreate();
                    return;
                }
                int sdkInt = Build.VERSION.SDK_INT;
                // Before API 28, relaunch through the activity thread when the reflective hooks are present;
                // every failure falls back to a plain recreate().
                relaunch:
                if ((!(sdkInt == 26 || sdkInt == 27) || ActivityRestarter.relaunchMethod != null)
                        && (ActivityRestarter.stopMethodTwoParams != null
                            || ActivityRestarter.stopMethodThreeParams != null)) {
                    Object activityThread;
                    Object token;
                    Application application;
                    RecreationCallbacks callbacks;
                    try {
                        // Reflective reads. A null thread or token, or any throw, skips to the
                        // plain recreate() below.
                        activityThread = ActivityRestarter.mainThreadField.get(activity);
                        if (activityThread == null) {
                            break relaunch;
                        }

                        token = ActivityRestarter.tokenField.get(activity);
                        if (token == null) {
                            break relaunch;
                        }

                        application = activity.getApplication();

                        callbacks = new RecreationCallbacks(activity);

                        // Callbacks are registered before anything is posted, so they are in place
                        // for the relaunch.
                        application.registerActivityLifecycleCallbacks(callbacks);
                    } catch (Throwable unused) {
                        break relaunch;
                    }
                    Handler activityThreadHandler = ActivityRestarter.mainHandler;
                    try {
                        // Posted to the main thread handler, so it runs after this call returns,
                        // not inline.
                        activityThreadHandler.post(
                                new PostedAction(
                                20,
                                callbacks,
                                activityThread));

                        // Only API 26 and 27 relaunch through the reflective method; lower levels
                        // call recreate() inside the same hook window.
                        boolean needsNewIntent = sdkInt == 26 || sdkInt == 27;
                        try {
                            if (needsNewIntent) {
                                ActivityRestarter.relaunchMethod.invoke(token, activityThread, null, null, 0,
                                        Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                            } else {
                                activity.recreate();
                            }


                        } finally {
                            // Posted in finally, so it is queued whether the relaunch returns or
                            // throws.
                            activityThreadHandler.post(new PostedAction(21, application, callbacks));
                        }

                        return;
                    } catch (Throwable th) {
                        // fall back to a plain recreate below
                    }
                }
                // Reached when the hooks are unusable, a reflective read fails, or the relaunch
                // throws.
                activity.recreate();
                return;
            }
        }
    }
}
