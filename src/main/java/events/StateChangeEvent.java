package events;

/**
 * A ServerStateEvent of the core process, posted again in the main process by APSContentProvider
 * ("state_change"); the same two values.
 */
public final class StateChangeEvent {
    public final int newState;
    public final int oldState;

    public StateChangeEvent(int newState, int oldState) {
        this.newState = newState;
        this.oldState = oldState;
    }
}
