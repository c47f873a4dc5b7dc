package events;

/**
 * Posted when a native ad has come in.
 */
public final class ServerStateChangedEvent {
}
