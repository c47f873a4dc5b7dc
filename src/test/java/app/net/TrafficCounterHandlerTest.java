/*
 * Checks that the traffic handler counts inbound bytes as upload and outbound bytes as download on
 * an embedded channel. It must also pass the inbound buffer on with reference count 1, so the
 * reader owns its single release.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

import stats.ByteCounter;

public class TrafficCounterHandlerTest {
    @Test
    public void countsBothWaysAndKeepsNoBuffer() {
        ByteCounter counter = new ByteCounter(null);
        EmbeddedChannel channel = new EmbeddedChannel(new TrafficCounterHandler(counter));
        channel.writeInbound(Unpooled.copiedBuffer("abc".getBytes()));
        ByteBuf read = channel.readInbound();
        assertEquals(1, read.refCnt());
        read.release();
        channel.writeOutbound(Unpooled.copiedBuffer("de".getBytes()));
        assertEquals(3, counter.counter.uploadTotal);
        assertEquals(2, counter.counter.downloadTotal);
    }
}
