/*
 * Font callback that gives a typeface to the TextLayoutHelper in holder.value and refreshes it
 * only when updateTypeface returns true. Once cancelled is true, both results are ignored.
 */
package text.appearance;

import android.graphics.Typeface;

import app.obvevo.ObveVoServer;

import holders.Holder;

import textlayout.TextLayoutHelper;

public final class TypefaceCallback extends ObveVoServer {
	public final Holder holder;
	public final Typeface typeface;
	public boolean cancelled;

	public TypefaceCallback(Holder holder, Typeface typeface) {
		this.typeface = typeface;
		this.holder = holder;
	}

	@Override
	public final void onRetrievalFailed(int reason) {
		if (this.cancelled) {
			return;
		}
		TextLayoutHelper holderB = (TextLayoutHelper) holder.value;
		// On failure it uses the typeface given to the constructor in place of the missing font.
		if (holderB.updateTypeface(typeface)) {
			holderB.refresh(false);
		}
	}

	@Override
	public final void onRetrieved(Typeface loadedTypeface, boolean immediate) {
		if (!this.cancelled) {
			TextLayoutHelper holderB = (TextLayoutHelper) holder.value;
			if (holderB.updateTypeface(loadedTypeface)) {
				holderB.refresh(false);
			}
		}
	}
}
