/*
 * Suspend block started by MeasurementApi.runMeasurementScopeImpl; it keeps the owning
 * MeasurementApi in outer and receives its coroutine scope through result.
 */
package app.measurement;

import coroutines.Continuation;

import functions.Function2;

import lambdas.SuspendLambda;

import lang.Unit;

import relay.socks.ResultUtils;

import tasks.CoroutineScope;

public final class MeasurementSuspendLambda extends SuspendLambda implements Function2 {
   public Object result;
   public final MeasurementApi outer;

   public MeasurementSuspendLambda(MeasurementApi outer, Continuation completion) {
      // The 2 matches the two arguments, scope and continuation, that invoke accepts.
      super(2, completion);
      this.outer = outer;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      CoroutineScope coroutineScope = (CoroutineScope) scope;
      ((MeasurementSuspendLambda) create((Continuation) completion, coroutineScope)).invokeSuspend(Unit.INSTANCE);
      throw null;
   }

   @Override
   public final Continuation create(Continuation completion, Object value) {
      // Builds a new instance for the given completion and stores value, the scope, in result, so
      // each start works on its own copy and not on this one.
      MeasurementSuspendLambda lambda = new MeasurementSuspendLambda(this.outer, completion);
      lambda.result = value;
      return lambda;
   }

   @Override
   public final Object invokeSuspend(Object outcome) {
      ResultUtils.throwOnFailure(outcome);
      CoroutineScope scope = (CoroutineScope) this.result;
      throw null;
   }
}
