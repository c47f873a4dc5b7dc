/*
 * Converts an int to four bytes, high byte first, by shifting and truncating each byte.
 */
package core;

public final class AppHelper {
    /**
     * Big-endian, e.g. 0x7f000001 gives 127, 0, 0, 1.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
