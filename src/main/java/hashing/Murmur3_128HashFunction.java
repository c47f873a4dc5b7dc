/*
 * Identifies a Murmur3 128-bit hash function by its int seed: two instances are equal exactly when
 * their seeds match, and hashCode mixes the seed with the class's own hash.
 */
package hashing;

import java.io.Serializable;

public final class Murmur3_128HashFunction extends HashFunction implements Serializable {
    /**
     * Shared instance with seed 0.
     */
    public static final Murmur3_128HashFunction DEFAULT = new Murmur3_128HashFunction(0);
    public final int seed;

    static {
        new Murmur3_128HashFunction(TimeSeed.SEED);
    }

    public Murmur3_128HashFunction(int seed) {
        this.seed = seed;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof Murmur3_128HashFunction) && this.seed == ((Murmur3_128HashFunction) obj).seed;
    }

    @Override
    public final int hashCode() {
        return this.seed ^ Murmur3_128HashFunction.class.hashCode();
    }

    @Override
    public final String toString() {
        // For example, seed 0 prints Hashing.murmur3_128(0).
        int value = this.seed;
        StringBuilder sb = new StringBuilder(32);
        sb.append("Hashing.murmur3_128(");
        sb.append(value);
        sb.append(")");
        return sb.toString();
    }
}
