package app.extras;

/**
 * An {@link Extras} implementation that starts with all entries of an initial set of extras.
 */
public final class CopiedExtras extends Extras {
    /**
     * Only the entries present now are copied, and the values are shared with initialExtras, not
     * cloned.
     */
    public CopiedExtras(Extras initialExtras) {
        map.putAll(initialExtras.map);
    }
}
