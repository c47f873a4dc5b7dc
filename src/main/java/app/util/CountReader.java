/*
 * Singleton that returns PlatformValues.count() on each read call.
 */
package app.util;

import app.platform.PlatformValues;

public final class CountReader {
   public static final CountReader INSTANCE = new CountReader();

   public final int read() {
      return PlatformValues.count();
   }
}
