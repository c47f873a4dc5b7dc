/*
 * Holds the raw bytes of a hash result, on which HashCode's equality, hash code and hex form all
 * operate.
 */
package hashing;

import java.io.Serializable;

public final class BytesHashCode extends HashCode implements Serializable {
    public final byte[] bytes;

    public BytesHashCode(byte[] bytes) {
        if (bytes != null) {
            this.bytes = bytes;
        } else {
            throw null;
        }
    }
}
