/*
 * A Gson TypeAdapter that reads JSON numbers as Java int values and writes any Number back as an
 * int.
 */
package unnamed;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;

/**
 * JSON null maps to Java null in both directions. A value that nextInt rejects surfaces as
 * JsonSyntaxException.
 */
public class IntegerTypeAdapter extends TypeAdapter {
   @Override
   public final Object read(JsonReader input) throws IOException {
      // The null token must be consumed with nextNull, or the reader would stay on it for the next
      // read.
      if (input.peek() == JsonToken.NULL) {
         input.nextNull();
         return null;
      }
      else {
         try {
            return input.nextInt();
         }
         catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
         }
      }
   }

   @Override
   public final void write(JsonWriter output, Object value) throws IOException {
      // Any Number is accepted and narrowed by intValue, so 3.9 is written as 3 and a Long outside
      // int range wraps.
      Number number = (Number) value;
      if (number == null) {
         output.nullValue();
         return;
      }
      output.value(number.intValue());
   }
}
