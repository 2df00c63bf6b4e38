/*
 * Wraps a BaseTimeline and marks every period and window it hands out as a placeholder. Each
 * method first lets the wrapped timeline fill the caller's holder, then sets the flag and returns
 * that same holder. The variant field selects a switch branch, and both branches of each method do
 * the same steps.
 */
package unnamed;

public final class FlaggedForwardingTimeline extends TimelineWrapper {
   public final int variant;

   public FlaggedForwardingTimeline(BaseTimeline baseTimeline, int variant) {
      super(baseTimeline);
      this.variant = variant;
   }

   @Override
   public final PeriodHolder getPeriod(int index, PeriodHolder periodHolder, boolean flag) {
      switch (this.variant) {
         case 0:
            // The superclass fills the holder first; setting the flag afterwards keeps that fill
            // from overwriting it.
            super.getPeriod(index, periodHolder, flag);
            periodHolder.placeholder = true;
            return periodHolder;
         default:
            super.getPeriod(index, periodHolder, flag);
            periodHolder.placeholder = true;
            return periodHolder;
      }
   }

   @Override
   public final WindowHolder getWindow(int index, WindowHolder windowHolder, long offset) {
      switch (this.variant) {
         case 0:
            // Same order as getPeriod: fill from the wrapped timeline, then mark the window as a
            // placeholder.
            super.getWindow(index, windowHolder, offset);
            windowHolder.isPlaceholder = true;
            return windowHolder;
         default:
            super.getWindow(index, windowHolder, offset);
            windowHolder.isPlaceholder = true;
            return windowHolder;
      }
   }
}
