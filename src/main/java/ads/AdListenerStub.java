package ads;

/**
 * Banner listener that ignores the event.
 */
public final class AdListenerStub extends adsdk.BannerListener {

	/**
	 * Banner events are ignored; used where a listener is required.
	 */
	@Override
	public final void onAdEvent() {
		// NOP
	}
}
