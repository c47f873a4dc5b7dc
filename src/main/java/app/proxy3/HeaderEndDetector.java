/*
 * Netty ByteProcessor that copies each scanned byte into lineBuffer as a char and stops the scan
 * once the buffer ends with CR LF CR LF, the blank line that ends an HTTP header. bytesRead counts
 * every byte seen, including the terminator.
 */
package app.proxy3;

import io.netty.util.ByteProcessor;

public final class HeaderEndDetector implements ByteProcessor {
   /**
    * Must be assigned before the first process call; it accumulates everything scanned so far.
    */
   public StringBuilder lineBuffer;
   public int bytesRead = 0;
   public final int mode;

   public HeaderEndDetector(int mode) {
      this.mode = mode;
   }

   // Keeps scanning until the buffer ends with the "\r\n\r\n" header terminator
   @Override
   public boolean process(byte value) {
      this.bytesRead += 1;
      StringBuilder target = this.lineBuffer;
      // Masking with 255 maps bytes 0x80–0xFF to chars 128–255 instead of negative values.
      int charValue = value & 255;
      char ch = (char)charValue;
      target.append(ch);
      int length = target.length();
      boolean more;
      int index;
      if (length >= 4) {
         index = target.length() - 4;
         if (target.charAt(index) == '\r') {
            index = target.length() - 3;
            if (target.charAt(index) == '\n') {
               index = target.length() - 2;
               if (target.charAt(index) == '\r') {
                  index = target.length() - 1;
                  if (target.charAt(index) == '\n') {
                     // Returning false makes ByteBuf.forEachByte stop and report this byte's
                     // index.
                     more = false;
                     return more;
                  }
               }
            }
         }
      }

      more = true;
      return more;
   }
}
