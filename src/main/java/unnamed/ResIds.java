/*
 * Looks up a raw resource id by field name on the app's generated R.raw class through reflection,
 * and reports any failure as an IOException that names the resource.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Field;

public final class ResIds {
   public static int getRawId(String name) throws IOException {
      try {
         Field f = com.ea.product.tyol240.R.raw.class.getField(name);
         return f.getInt((Object)null);
      } catch (Exception e) {
         throw new IOException("Fail to get raw id:" + name);
      }
   }
}
