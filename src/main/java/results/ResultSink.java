package results;

/**
 * Takes the value an ad slot hands on when its load fails for good.
 */
public interface ResultSink {
    void accept(Object value);
}
