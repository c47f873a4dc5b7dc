/*
 * Parses the destination address from the front of the first inbound message on a connection and
 * stores it on the channel, then passes that message and every later one downstream. decode parses
 * only while headerDone is false, and the parsed host and port go under ChannelAttrs.REMOTE_DES
 * for later handlers to read. Outbound messages pass through encode unchanged.
 */
package app.shadowsocks;

import address.ParsedAddress;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;
import netutil.ChannelCloser;

import java.net.IDN;
import java.net.InetSocketAddress;
import java.util.List;

final public class AddressDecoder extends MessageToMessageCodec {

    /**
     * Set to true once, after the first successful parse. From then on every message passes
     * straight through, whatever its size.
     */
    public boolean headerDone = false;

    @Override
    public void decode(
            final ChannelHandlerContext ctx,
            final Object msg,
            final List out) {

        final ByteBuf buf = (ByteBuf) msg;
        boolean readComplete = false;

        // Before the header, messages under 4 readable bytes produce no output and are dropped here.
        if (this.headerDone || buf.readableBytes() >= 4) {
            readComplete = true;
            // the destination address is read only from the first packet
            if (!this.headerDone) {
                final ParsedAddress parseResult = ParsedAddress.parse(buf);

                // A null result means the header could not be parsed, so the channel is closed and
                // nothing is forwarded.
                if (parseResult == null) {
                    ChannelCloser.close(ctx.channel());
                    return;
                }
                // The host is cast to String and converted from its ASCII-compatible (Punycode)
                // form with IDN.toUnicode before the address is built.
                final InetSocketAddress des
                        = new InetSocketAddress
                        (IDN.toUnicode((String) parseResult.host), parseResult.port);

                ctx.channel().attr(ChannelAttrs.REMOTE_DES).set(des);

                this.headerDone = true;
            }
        }
        if (readComplete) {
            // MessageToMessageCodec releases the incoming message after decode returns. The extra
            // retain keeps the forwarded buffer alive for the next handler.
            buf.retain();
            out.add(msg);
        }
    }

    @Override
    public void encode
            (final ChannelHandlerContext ctx,
             final Object msg,
             final List out) {
        ((ByteBuf) msg).retain();
        // This is the same retain-then-forward step as in decode, and it balances the release the
        // codec performs after encode.
        out.add(msg);
    }
}
