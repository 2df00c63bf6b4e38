/*
 * Forwards emoji settings and input filters from a TextView to an internal helper, but only while
 * EmojiState.instance is set. Without an instance, enabling does nothing, the internal flag is
 * stored without calling the helper, and filters come back unchanged.
 */
package unnamed;

import android.text.InputFilter;
import android.widget.TextView;

public final class EmojiTextHelper extends TextViewHelper {
   public final HelperInternal helper;

   public EmojiTextHelper(TextView textView) {
      this.helper = new HelperInternal(textView);
   }

   @Override
   public final void setEnabled(boolean enabled) {
      if (EmojiState.instance != null) {
         this.helper.setEnabled(enabled);
      }
   }

   @Override
   public final void setEnabledInternal(boolean enabled) {
      if (EmojiState.instance == null) {
         // With no emoji instance the flag is written straight to the helper's field instead of
         // going through its method.
         this.helper.enabled = enabled;
      } else {
         this.helper.setEnabledInternal(enabled);
      }
   }

   @Override
   public final InputFilter[] getFilters(InputFilter[] filters) {
      InputFilter[] result;
      if (EmojiState.instance == null) {
         result = filters;
      } else {
         result = this.helper.getFilters(filters);
      }

      return result;
   }
}
