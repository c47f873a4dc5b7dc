/*
 * Receives the result of the async font load that TextAppearance.fetchFontAsync starts, stores it
 * in the appearance and forwards it to the caller's callback.
 */
package text.appearance;

import android.graphics.Typeface;

import app.obvevo.ObveVoServer;

import compat.FontLoadCallback;

public final class AppearanceCallback extends FontLoadCallback {

	public final TextAppearance appearance;
	public final ObveVoServer callback;

	public AppearanceCallback(TextAppearance appearance, ObveVoServer callback) {
		this.appearance = appearance;
		this.callback = callback;
	}

	@Override
	public final void onFontLoadFailed(int reason) {
		// Set even on failure, so getFont and fetchFontAsync then return the stored typeface
		// instead of loading again.
		appearance.fontLoaded = true;
		callback.onRetrievalFailed(reason);
	}

	@Override
	public final void onFontLoaded(Typeface loadedTypeface) {
		// Applies the appearance's text style to the loaded font.
		appearance.typeface = Typeface.create(loadedTypeface, appearance.textStyle);
		appearance.fontLoaded = true;
		callback.onRetrieved(appearance.typeface, false);
	}
}
