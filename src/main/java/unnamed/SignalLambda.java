/*
 * Runs a two-argument suspend block and reports its outcome through a CompletableDeferred rather
 * than through its own result. Another coroutine, such as an AwaitSignalLambda built with the same
 * deferred, can then wait for it. invoke builds a fresh instance that carries the receiver.
 * invokeSuspend either finishes at once or is resumed later with the block's outcome.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableDeferred;

/**
 * Runs block with the receiver it is started with and completes signal with the block's result,
 * or completes it exceptionally with what the block threw. caseIndex is the case number the caller
 * passes; this lambda has one body, so it selects nothing.
 */
public final class SignalLambda extends SuspendLambda implements Function2 {
   private final CompletableDeferred signal;
   private final Function2 block;
   private final int caseIndex;
   /**
    * Set by create from the value the runtime passes in, and handed to the block as its first
    * argument.
    */
   private Object receiver;
   private int label;

   public SignalLambda(CompletableDeferred signal, Function2 block, Continuation completion, int caseIndex) {
      super(2, completion);
      this.signal = signal;
      this.block = block;
      this.caseIndex = caseIndex;
   }

   @Override
   public Continuation create(Continuation completion, Object value) {
      SignalLambda created = new SignalLambda(signal, block, completion, caseIndex);
      created.receiver = value;
      return created;
   }

   @Override
   public Object invoke(Object value, Object completion) {
      return ((SignalLambda) create((Continuation) completion, value)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public Object invokeSuspend(Object result) {
      try {
         if (label == 0) {
            label = 1;
            result = block.invoke(receiver, this);
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
               return result;
            }
         } else {
            // On resume, result is the block's outcome. A failure is rethrown here so the catch
            // below hands it to the signal.
            RuntimeHelpers.throwOnFailure(result);
         }
         signal.complete(result);
      } catch (Throwable e) {
         signal.completeExceptionally(e);
      }
      // Always Unit: the block's value reaches callers only through signal.
      return Unit.INSTANCE;
   }
}
