package app.event;

/**
 * Posted when a full-screen ad slot's load ends: loaded, or failed after the retries.
 */
public final class RewardAdLoadedEvent {
    public final boolean loaded;

    public RewardAdLoadedEvent(boolean loaded) {
        this.loaded = loaded;
    }
}
