/*
 * Event types whose a returns a fixed integer code: 0 for unknown, 1 for session start.
 */
package app.sessions;

public enum EventType implements J3.f_2 {
    EVENT_TYPE_UNKNOWN(0),
    SESSION_START(1);

    public final int value;

    EventType(int value) {
        this.value = value;
    }

    @Override
    public final int a() {
        return this.value;
    }
}
