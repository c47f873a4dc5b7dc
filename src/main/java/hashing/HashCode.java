/*
 * Gives hash results value semantics by reading the bytes of the BytesHashCode subclass, so every
 * HashCode passed in must be one. Equality compares the bytes one by one, hashCode packs up to the
 * first four of them little-endian into an int, and toString prints two lowercase hex digits per
 * byte.
 */
package hashing;

import util.ThemeUtils;

public abstract class HashCode {
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof HashCode)) {
            return false;
        }
        HashCode other = (HashCode) obj;
        byte[] bytes = ((BytesHashCode) this).bytes;
        boolean equal = false;
        if (bytes.length * 8 == ((BytesHashCode) other).bytes.length * 8) {
            boolean same = bytes.length == ((BytesHashCode) other).bytes.length;
            if (same) {
                // compare every byte without an early exit
                for (int i = 0; i < bytes.length; i++) {
                    same &= bytes[i] == ((BytesHashCode) other).bytes[i];
                }
            }
            if (same) {
                equal = true;
            }
            return equal;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        byte[] bytes = ((BytesHashCode) this).bytes;
        // Fewer than four bytes are packed whole, with bytes[0] lowest; for example, {0x01, 0x02}
        // gives 0x0201 = 513.
        if (bytes.length * 8 < 32) {
            int value = bytes[0] & 255;
            for (int i = 1; i < bytes.length; i++) {
                value |= (bytes[i] & 255) << (i * 8);
            }
            return value;
        } else if (bytes.length >= 4) {
            // With four or more bytes only the first four count, so {1, 0, 0, 0, 9} gives 1.
            return (bytes[1] & 255) << 8 | (bytes[0] & 255) | ((bytes[2] & 255) << 16) | ((bytes[3] & 255) << 24);
        } else {
            throw new IllegalStateException(ThemeUtils.format("HashCode#asInt() requires >= 4 bytes (it only has %s bytes).", bytes.length));
        }
    }

    @Override
    public final String toString() {
        byte[] bytes = ((BytesHashCode) this).bytes;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            char[] digits = HEX_DIGITS;
            // High nibble first, and masked so that a negative byte such as -1 (0xff) yields "ff".
            sb.append(digits[(b >> 4) & 15]);
            sb.append(digits[b & 15]);
        }
        return sb.toString();
    }
}
