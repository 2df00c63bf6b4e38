package unnamed;

import java.io.IOException;

/**
 * JSON null maps to Java null in both directions. A value that nextInt rejects surfaces as
 * DecodeException.
 */
public class IntegerTypeAdapter extends ValueAdapter {
   @Override
   public final Object read(JsonInput input) {
      if (input.peek() == InputToken.NULL) {
         input.consumeNull();
         return null;
      }
      else {
         try {
            return input.nextInt();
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
      // Narrowing happens before writing, so 4294967297L is written as 1 and 2.7 as 2.
      output.writeLong(number.intValue());
   }
}
