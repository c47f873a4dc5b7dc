package ads;

import adsdk.ScreenContentCallback;

/**
 * Full-screen content callback that keeps the default behaviour.
 */
public final class AdLoadCallbackStub extends ScreenContentCallback {
}
