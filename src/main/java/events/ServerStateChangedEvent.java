package events;

/**
 * Posted when a native ad load has ended.
 */
public final class ServerStateChangedEvent {
}
