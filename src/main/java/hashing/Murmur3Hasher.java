/*
 * Streams bytes into a Murmur3 x64 128-bit state. putBytes stages input in a 23-byte little-endian
 * buffer, and once a whole 16-byte block is available, processBlock mixes its two longs into h1
 * and h2 and adds 16 to length. drain flips the buffer, consumes each full block and compacts the
 * leftover to the front, so a partial block waits for the next putBytes. Bytes short of a full
 * block stay in buffer.
 */
package hashing;

import config.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Murmur3Hasher {
    public final Object buffer;
    public int bufferSize;
    public long h1;
    public long h2;
    public int length;
    public int blockSize;

    /**
     * The same buffer and block size as the seeded constructor; h1 and h2 both start at the current
     * time in milliseconds.
     */
    public Murmur3Hasher() {
        buffer = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
        this.bufferSize = 16;
        this.blockSize = 16;
        this.length = 0;
        Settings.INSTANCE.clock.getClass();
        long currentTimeMillis = System.currentTimeMillis();
        this.h2 = currentTimeMillis;
        this.h1 = currentTimeMillis;
    }

    public void drain() {
        ByteBuffer byteBuffer = (ByteBuffer) this.buffer;
        byteBuffer.flip();
        // For example, with 20 bytes buffered one block of 16 is mixed and 4 bytes remain after
        // compact.
        while (byteBuffer.remaining() >= this.blockSize) {
            processBlock(byteBuffer);
        }
        byteBuffer.compact();
    }

    // Murmur3 x64 128-bit block mix of two little-endian longs
    public void processBlock(ByteBuffer byteBuffer) {
        long k1 = byteBuffer.getLong();
        long k2 = byteBuffer.getLong();
        long previousH1 = this.h1;
        long rotateLeft = Long.rotateLeft((Long.rotateLeft(k1 * -8663945395140668459L, 31) * 5545529020109919103L) ^ previousH1, 27);
        long previousH2 = this.h2;
        this.h1 = ((rotateLeft + previousH2) * 5) + 1390208809;
        this.h2 = ((Long.rotateLeft((Long.rotateLeft(k2 * 5545529020109919103L, 33) * -8663945395140668459L) ^ previousH2, 31) + this.h1) * 5) + 944331445;
        // length counts only bytes consumed as full blocks, not those still waiting in the buffer.
        this.length += 16;
    }

    public Murmur3Hasher putBytes(byte[] bytes) {
        ByteBuffer wrapped = ByteBuffer.wrap(bytes, 0, bytes.length);
        ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
        ByteBuffer input = wrapped.order(byteOrder);
        // Input that fits is appended; once fewer than 8 bytes of space remain, meaning at least
        // 16 are buffered in the 23-byte buffer, the full block is drained.
        if (input.remaining() <= ((ByteBuffer) this.buffer).remaining()) {
            ((ByteBuffer) this.buffer).put(input);
            if (((ByteBuffer) this.buffer).remaining() < 8) {
                drain();
            }
        } else {
            // fill the pending buffer first, then hash whole blocks straight from the input
            for (int position = this.bufferSize - ((ByteBuffer) this.buffer).position(); position > 0; position--) {
                ((ByteBuffer) this.buffer).put(input.get());
            }
            // For example, with 5 bytes buffered and 40 incoming, 11 bytes complete the block and
            // drain hashes it, one more block of 16 is mixed straight from input, and the last 13
            // bytes go into the buffer.
            drain();
            while (input.remaining() >= this.blockSize) {
                processBlock(input);
            }
            ((ByteBuffer) this.buffer).put(input);
        }
        return this;
    }

    public Murmur3Hasher(int seed) {
        // one 16-byte block plus room for a partial long
        buffer = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
        this.bufferSize = 16;
        this.blockSize = 16;
        // Both halves start at the seed, sign-extended from int to long.
        this.h2 = this.h1 = seed;
        this.length = 0;
    }
}
