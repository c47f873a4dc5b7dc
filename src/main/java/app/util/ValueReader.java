/*
 * Singleton that returns PlatformValues.value() on each read call.
 */
package app.util;

import app.platform.PlatformValues;

public final class ValueReader {
   public static final ValueReader INSTANCE = new ValueReader();

   public final int read() {
      return PlatformValues.value();
   }
}
