package crypto.digest;

import crypto.Digest;

import util.Copyable;

/**
 * Gathers input into 4-byte words for the subclass. byteCount counts every byte passed in, padding
 * included.
 */
public abstract class BlockDigest
    implements Digest, Copyable
{
    public final byte[] buffer = new byte[4];
    public       int    bufferOffset = 0;

    /**
     * Number of bytes processed so far.
     */
    public long byteCount;


    /**
     * Compresses the collected block.
     */
    public abstract void compress();


    /**
     * Stores the message length in bits into the final block.
     */
    public abstract void processLength(long off);


    /**
     * Processes one 4-byte word of the input at the given offset.
     */
    public abstract void processBlockAt(int inputOffset, byte[] in);


    public final void finish() {
        // Taken before padding, because updateByte also counts the pad bytes. Example: 3 input
        // bytes give 24.
        long bitsCount = this.byteCount << 3;

        // add the pad bytes.
        byte b = -128;
        // Always adds the 0x80 byte, then zeros until the word is full. From an empty buffer that
        // is 0x80 plus three zeros.
        do {
            updateByte(b);
            b = 0;
        }
        while (this.bufferOffset != 0);

        processLength(bitsCount);

        compress();
    }


    public final void updateByte(byte in) {
        buffer[bufferOffset++] = in;
        if (bufferOffset == buffer.length) {
            processBlockAt(0, buffer);
            bufferOffset = 0;
        }
        byteCount++;
    }

    // fill a partially filled buffer first, then take whole words straight from the input.
    @Override
    public final void update(byte[] in, int inOff, int len) {
        // A negative length is treated as zero.
        len = Math.max(0, len);
        int i = 0;
        if (bufferOffset != 0) {
            for (; i < len; i++) {
                buffer[bufferOffset++] = in[i + inOff];
                if (bufferOffset == 4) {
                    processBlockAt(0, buffer);
                    bufferOffset = 0;
                    // The break skips the loop's own increment, so the consumed byte is counted
                    // here.
                    i++;
                    break;
                }
            }
        }
        // process whole 4-byte words directly.
        int limit = i + ((len - i) & ~3);

        // Example: bufferOffset 3 and len 10 use one byte to finish the word. Then limit = 1 + (9
        // & ~3) = 9, giving two whole words, with one byte left buffered.
        for (; i < limit; i += 4) {
            processBlockAt(i + inOff, in);
        }

        // handle remaining bytes.
        for (; i < len; i++) {
            buffer[bufferOffset++] = in[i + inOff];
        }
        byteCount += len;
    }


    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }


    public BlockDigest() {

    }


    public BlockDigest(BlockDigest t) {
        copyIn(t);
    }


    /**
     * Copies only the buffer and the counters; subclasses copy their own state separately.
     */
    public final void copyIn(BlockDigest t) {
        System.arraycopy(t.buffer, 0, this.buffer, 0, t.buffer.length);
        this.bufferOffset  = t.bufferOffset;
        this.byteCount     = t.byteCount;
    }
}
