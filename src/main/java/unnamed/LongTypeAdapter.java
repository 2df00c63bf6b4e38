package unnamed;

import java.io.IOException;

/**
 * JSON null maps to Java null in both directions. A number that nextLong cannot parse is reported
 * as DecodeException.
 */
public class LongTypeAdapter extends ValueAdapter {
   @Override
   public final Object read(JsonInput input) {
      if (input.peek() == InputToken.NULL) {
         input.consumeNull();
         return null;
      }
      else {
         try {
            return input.nextLong();
         }
         catch (NumberFormatException e) {
            throw new DecodeException(e);
         }
      }
   }

   @Override
   public final void write(JsonOutput output, Object value) throws IOException {
      Number number = (Number) value;
      if (number == null) {
         output.writeNull();
         return;
      }
      // Non-integral numbers are truncated by longValue, so 1.9 is written as 1.
      output.writeLong(number.longValue());
   }
}
