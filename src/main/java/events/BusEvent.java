package events;

/**
 * Posted when the ad settings have changed.
 */
public final class BusEvent {
}
