/*
 * Immutable holder for a parsed request waiting to be sent to its target: destination host and
 * port, method, URI, body buffer and the raw header text.
 */
package app.proxy3;

import io.netty.buffer.ByteBuf;

public final class PendingRequest {
   public final String host;
   public final int port;
   public final String method;
   public final String uri;
   public final ByteBuf body;
   public final StringBuilder headerBuffer;

   public PendingRequest(String host, int port, String method, String uri, ByteBuf body, StringBuilder headerBuffer) {
      this.host = host;
      this.port = port;
      this.method = method;
      this.uri = uri;
      this.body = body;
      this.headerBuffer = headerBuffer;
   }
}
