/*
 * Turns the platform MeasurementManager's callback calls into continuation-style calls. Each
 * public method forwards to a static counterpart that receives the instance explicitly. The
 * status, source and trigger counterparts wrap the caller's intercepted continuation in a
 * CancellableContinuation. They pass the manager a new MeasurementExecutor plus a
 * ContinuationCallback around that continuation, then return what the continuation's getResult
 * gives. runMeasurementScopeImpl instead runs a MeasurementSuspendLambda inside a ScopeCoroutine
 * on the caller's context.
 */
package app.measurement;

import android.adservices.measurement.MeasurementManager;
import android.net.Uri;
import android.view.InputEvent;

import app.obvevo.Utils;

import callbacks.ContinuationCallback;

import checks.ExceptionReporter;

import coroutines.Continuation;

import intrinsics.CoroutineSingletons;

import lang.Unit;

import launch.ChannelCloser;

import scopes.ScopeCoroutine;

import tasks.CancellableContinuation;

public abstract class MeasurementApi {
   /**
    * One manager serves every call on this instance; each call gives it a fresh executor and
    * callback, so calls keep no state between them.
    */
   public final MeasurementManager measurementManager;

   public MeasurementApi(MeasurementManager mMeasurementManager) {
      ExceptionReporter.checkNotNullParameter(mMeasurementManager, "mMeasurementManager");
      this.measurementManager = mMeasurementManager;
   }

   public static Object deleteRegistrationsImpl(MeasurementApi $this, DeletionRequest deletionRequest, Continuation $completion) {
      new CancellableContinuation(1, Utils.intercepted($completion)).initCancellability();
      MeasurementManager manager = $this.measurementManager;
      throw null;
   }

   /**
    * getResult is passed straight through, so the caller gets either the COROUTINE_SUSPENDED
    * marker, meaning ContinuationCallback has not resumed it yet, or the status value already
    * delivered.
    */
   public static Object getMeasurementApiStatusImpl(MeasurementApi $this, Continuation $completion) {
      CancellableContinuation continuation = new CancellableContinuation(1, Utils.intercepted($completion));
      // Cancellability is set up before the continuation is wrapped in a callback and handed to
      // the manager, so it is in place before the callback can run.
      continuation.initCancellability();
      $this.measurementManager.getMeasurementApiStatus(new MeasurementExecutor(), new ContinuationCallback(continuation));
      return continuation.getResult();
   }

   public static Object registerSourceImpl(MeasurementApi $this, Uri attributionSource, InputEvent inputEvent, Continuation $completion) {
      CancellableContinuation continuation = new CancellableContinuation(1, Utils.intercepted($completion));
      continuation.initCancellability();
      $this.measurementManager.registerSource(attributionSource, inputEvent, new MeasurementExecutor(), new ContinuationCallback(continuation));
      Object result = continuation.getResult();
      // Unlike the status call, the callback's value is dropped here: any result other than
      // COROUTINE_SUSPENDED becomes Unit.INSTANCE, so callers only learn that registration
      // finished.
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   public static Object runMeasurementScopeImpl(MeasurementApi $this, MeasurementScope measurementScope, Continuation $completion) {
      MeasurementSuspendLambda block = new MeasurementSuspendLambda($this, null);
      // The ScopeCoroutine is built on the caller's continuation and that continuation's context,
      // and it is passed as both receiver and completion when the block is started.
      ScopeCoroutine scopeCoroutine = new ScopeCoroutine($completion, $completion.getContext());
      Object result = ChannelCloser.startUndispatchedOrReturn(scopeCoroutine, scopeCoroutine, block);
      // Same rule as registerSourceImpl: the suspended marker is returned as is, and anything else
      // collapses to Unit.INSTANCE.
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   public static Object registerTriggerImpl(MeasurementApi $this, Uri trigger, Continuation $completion) {
      CancellableContinuation continuation = new CancellableContinuation(1, Utils.intercepted($completion));
      continuation.initCancellability();
      $this.measurementManager.registerTrigger(trigger, new MeasurementExecutor(), new ContinuationCallback(continuation));
      Object result = continuation.getResult();
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   public static Object registerWebSourceImpl(MeasurementApi $this, WebSourceRequest webSourceRequest, Continuation $completion) {
      new CancellableContinuation(1, Utils.intercepted($completion)).initCancellability();
      MeasurementManager manager = $this.measurementManager;
      throw null;
   }

   public static Object deleteObjectRegistrationsImpl(MeasurementApi $this, ObjectDeletionRequest objectDeletionRequest, Continuation $completion) {
      new CancellableContinuation(1, Utils.intercepted($completion)).initCancellability();
      MeasurementManager manager = $this.measurementManager;
      throw null;
   }

   public Object deleteRegistrations(DeletionRequest deletionRequest, Continuation $completion) {
      return deleteRegistrationsImpl(this, deletionRequest, $completion);
   }

   public Object getMeasurementApiStatus(Continuation $completion) {
      return getMeasurementApiStatusImpl(this, $completion);
   }

   public Object registerSource(Uri attributionSource, InputEvent inputEvent, Continuation $completion) {
      return registerSourceImpl(this, attributionSource, inputEvent, $completion);
   }

   public Object runMeasurementScope(MeasurementScope measurementScope, Continuation $completion) {
      return runMeasurementScopeImpl(this, measurementScope, $completion);
   }

   public Object registerTrigger(Uri trigger, Continuation $completion) {
      return registerTriggerImpl(this, trigger, $completion);
   }

   public Object registerWebSource(WebSourceRequest webSourceRequest, Continuation $completion) {
      return registerWebSourceImpl(this, webSourceRequest, $completion);
   }

   /**
    * This overload takes object-based deletion requests and routes to
    * deleteObjectRegistrationsImpl rather than deleteRegistrationsImpl.
    */
   public Object deleteRegistrations(ObjectDeletionRequest objectDeletionRequest, Continuation $completion) {
      return deleteObjectRegistrationsImpl(this, objectDeletionRequest, $completion);
   }
}
