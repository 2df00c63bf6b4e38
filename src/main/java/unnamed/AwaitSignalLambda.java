/*
 * Lets one coroutine wait for a value that another coroutine publishes through a
 * CompletableDeferred, such as one a SignalLambda completes. invoke builds a fresh instance
 * through create and runs invokeSuspend once. When await suspends, that same instance is resumed
 * later with the outcome.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableDeferred;

/**
 * Awaits signal and returns its value, or throws what it failed with. caseIndex is the case number
 * the caller passes; this lambda has one body, so it selects nothing.
 */
public final class AwaitSignalLambda extends SuspendLambda implements Function2 {
   private final CompletableDeferred signal;
   private final int caseIndex;
   /**
    * 0 before the first run and 1 once await has been called, so a resume takes the second branch
    * instead of awaiting again.
    */
   private int label;

   public AwaitSignalLambda(CompletableDeferred signal, Continuation completion, int caseIndex) {
      super(2, completion);
      this.signal = signal;
      this.caseIndex = caseIndex;
   }

   @Override
   public Continuation create(Continuation completion, Object value) {
      return new AwaitSignalLambda(signal, completion, caseIndex);
   }

   @Override
   public Object invoke(Object value, Object completion) {
      return ((AwaitSignalLambda) create((Continuation) completion, value)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public Object invokeSuspend(Object result) {
      if (label == 0) {
         label = 1;
         result = signal.await(this);
         if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
         }
      } else {
         // On resume, result holds the await outcome: a failure is rethrown here, and a value
         // falls through and is returned.
         RuntimeHelpers.throwOnFailure(result);
      }
      return result;
   }
}
