/*
 * A BoundedCache whose constructor passes maxSize and kind through unchanged.
 */
package app.delegate;

public final class SessionLimiter extends BoundedCache {
    public SessionLimiter(int maxSize, int kind) {
        super(maxSize, kind);
    }
}
