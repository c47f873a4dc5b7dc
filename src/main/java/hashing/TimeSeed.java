/*
 * Fixes one int seed per class load, the low 32 bits of the millisecond clock.
 */
package hashing;

public abstract class TimeSeed {
    public static final int SEED = ((int) System.currentTimeMillis());
}
