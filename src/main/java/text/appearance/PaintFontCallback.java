/*
 * Wraps the caller's callback in applyFontAsync. When the async font arrives, it is applied to the
 * paint and then passed on. Failures are only forwarded, so the paint keeps the fallback typeface
 * that applyFontAsync applied first.
 */
package text.appearance;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import app.obvevo.ObveVoServer;

public final class PaintFontCallback extends ObveVoServer {
	public final Context context;
	public final TextPaint paint;
	public final ObveVoServer callback;
	public final TextAppearance appearance;

	public PaintFontCallback(TextAppearance appearance, Context context, TextPaint textPaint, ObveVoServer obveVoServer) {
		this.appearance = appearance;
		this.context = context;
		paint = textPaint;
		callback = obveVoServer;
	}

	@Override
	public final void onRetrievalFailed(int i) {
		callback.onRetrievalFailed(i);
	}

	@Override
	public final void onRetrieved(Typeface typeface, boolean immediate) {
		// The paint is updated before the callback runs, so the callback already sees the new font
		// on it.
		appearance.applyTypeface(context, paint, typeface);
		callback.onRetrieved(typeface, immediate);
	}
}
