package text.appearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import app.obvevo.FontWeights;
import app.obvevo.ObveVoServer;

import compat.FontLoadCallback;
import compat.FontResources;

import relay.socks.ResourceReader;

import styleable.Styleables;

/**
 * Class that holds information about the appearance of text.
 */
public final class TextAppearance {

	public final int textStyle;
	public final ColorStateList textColor;
	public final int typefaceIndex;
	public final float shadowDx;
	public final float shadowDy;
	public final float shadowRadius;
	public final String fontFamilyName;
	public final int fontResId;
	public float textSize;
	public final float letterSpacing;
	public final boolean hasLetterSpacing;
	public final ColorStateList shadowColor;

	public Typeface typeface;
	public boolean fontLoaded = false;

	/**
	 * Constructs a new {@link TextAppearance}.
	 *
	 * @param context Context to create this object with.
	 * @param attrsResId The resource id of the attributes resource.
	 */
	public TextAppearance(Context context, int attrsResId) {
		TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrsResId, Styleables.TEXT_APPEARANCE);
		// Attribute indices are positions in Styleables.TEXT_APPEARANCE; reordering that array
		// changes every read below.
		textSize = obtainStyledAttributes.getDimension(0, 0.0f);
		textColor = ResourceReader.getColorStateList(context, obtainStyledAttributes, 3);
		ResourceReader.getColorStateList(context, obtainStyledAttributes, 4);
		ResourceReader.getColorStateList(context, obtainStyledAttributes, 5);
		textStyle = obtainStyledAttributes.getInt(2, 0);
		typefaceIndex = obtainStyledAttributes.getInt(1, 1);
		// Index 12 takes precedence over 10. The same index supplies both the font resource id and
		// the family name.
		int styleIndex = obtainStyledAttributes.hasValue(12) ? 12 : 10;
		fontResId = obtainStyledAttributes.getResourceId(styleIndex, 0);
		fontFamilyName = obtainStyledAttributes.getString(styleIndex);
		obtainStyledAttributes.getBoolean(14, false);
		shadowColor = ResourceReader.getColorStateList(context, obtainStyledAttributes, 6);
		shadowDx = obtainStyledAttributes.getFloat(7, 0.0f);
		shadowDy = obtainStyledAttributes.getFloat(8, 0.0f);
		shadowRadius = obtainStyledAttributes.getFloat(9, 0.0f);
		obtainStyledAttributes.recycle();
		// Letter spacing comes from a separate attribute set. hasLetterSpacing keeps an unset
		// value from overwriting the paint's spacing in applyTypeface.
		obtainStyledAttributes = context.obtainStyledAttributes(attrsResId, Styleables.TEXT_APPEARANCE_SPACING);
		hasLetterSpacing = obtainStyledAttributes.hasValue(0);
		letterSpacing = obtainStyledAttributes.getFloat(0, 0.0f);
		obtainStyledAttributes.recycle();
	}

	/**
	 * Sets typeface only when it is still null. It tries fontFamilyName first, then typefaceIndex
	 * (1 sans-serif, 2 serif, 3 monospace, anything else default). The result is always combined
	 * with textStyle.
	 */
	public final void ensureTypeface() {
		if (typeface == null) {
			if (fontFamilyName != null) {
				typeface = Typeface.create(fontFamilyName, textStyle);
			}
		}
		if (typeface == null) {
			int typefaceIndex = this.typefaceIndex;
			if (typefaceIndex != 1) {
				if (typefaceIndex != 2) {
					if (typefaceIndex != 3) {
						typeface = Typeface.DEFAULT;
					} else {
						typeface = Typeface.MONOSPACE;
					}
				} else {
					typeface = Typeface.SERIF;
				}
			} else {
				typeface = Typeface.SANS_SERIF;
			}
			typeface = Typeface.create(typeface, textStyle);
		}
	}

	/**
	 * Returns the {@link Typeface} from the font resource if present and fetchable, or the default
	 * appearance of it unless already retrieved by a previous call to fetchFontAsync.
	 */
	public final Typeface getFont(Context context) {
		// Once fontLoaded is set, the cached typeface is returned without touching resources, even
		// when it is only the fallback.
		if (fontLoaded) {
			return this.typeface;
		}
		// Lookup errors never escape. A missing resource or unsupported operation is silent, other
		// exceptions are logged, and ensureTypeface supplies the fallback either way.
		try {
			if (!context.isRestricted()) {
				Typeface load = FontResources.getFont(context, fontResId);
				// typeface is overwritten even with null, so ensureTypeface below picks the
				// fallback.
				typeface = load;
				if (load != null) {
					typeface = Typeface.create(typeface, textStyle);
				}
			}
		} catch (Resources.NotFoundException | UnsupportedOperationException ignored) {
		} catch (Exception e) {
			Log.d("TextAppearance", "Error loading font " + fontFamilyName, e);
		}
		ensureTypeface();
		fontLoaded = true;
		return typeface;
	}

	/**
	 * Fetches the {@link Typeface} asynchronously and calls the given callback. Returns through the
	 * callback a reference to either the fallback font or the result or any error.
	 */
	public final void fetchFontAsync(Context context, ObveVoServer obveVoServer) {
		// When the font resolves synchronously, getFont sets fontLoaded and the callback fires
		// immediately below. Otherwise the fallback is prepared before the asynchronous load.
		if (hasFontResource(context)) {
			getFont(context);
		} else {
			ensureTypeface();
		}
		int i = this.fontResId;
		// With no font resource there is nothing to load, so the fallback is reported as final.
		if (i == 0) {
			fontLoaded = true;
		}
		if (fontLoaded) {
			obveVoServer.onRetrieved(typeface, true);
			return;
		}
		try {
			FontLoadCallback loadCallback = new AppearanceCallback(this, obveVoServer);
			// A restricted context fails the load asynchronously with reason -4 instead of
			// loading.
			if (context.isRestricted()) {
				loadCallback.failAsync(-4);
			} else {
				FontResources.loadFont(context, i, new TypedValue(), 0, loadCallback, false, false);
			}
		} catch (Resources.NotFoundException e) {
			fontLoaded = true;
			obveVoServer.onRetrievalFailed(1);
		} catch (Exception e) {
			Log.d("TextAppearance", "Error loading font " + fontFamilyName, e);
			fontLoaded = true;
			obveVoServer.onRetrievalFailed(-3);
		}
	}

	/**
	 * Returns whether the font resource yields a typeface right away.
	 */
	public final boolean hasFontResource(Context context) {
		// This is a fetch-only load with no callback. The result is false for fontResId 0 or a
		// restricted context.
		Typeface typeface = null;
		int i = this.fontResId;
		if (i != 0) {
			if (!context.isRestricted()) {
				typeface = FontResources.loadFont(context, i, new TypedValue(), 0, null, false, true);
			}
		}
		return typeface != null;
	}

	/**
	 * Apply these styles to the provided TextPaint, calling back when the typeface is ready to
	 * load.
	 *
	 * @param context Context necessary to retrieve the typeface asynchronously.
	 * @param textPaint Paint to apply the styles to.
	 */
	public final void updateDrawState(Context context, TextPaint textPaint, ObveVoServer obveVoServer) {
		applyFontAsync(context, textPaint, obveVoServer);
		ColorStateList colorStateList = this.textColor;
		// -16777216 is 0xFF000000, opaque black, used when no text color is set.
		int i = -16777216;
		if (colorStateList != null) {
			i = colorStateList.getColorForState(textPaint.drawableState, colorStateList.getDefaultColor());
		}
		textPaint.setColor(i);
		colorStateList = this.shadowColor;
		// The shadow color defaults to 0, fully transparent, and the shadow layer is always set.
		i = 0;
		if (colorStateList != null) {
			i = colorStateList.getColorForState(textPaint.drawableState, colorStateList.getDefaultColor());
		}
		textPaint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, i);
	}

	/**
	 * Apply the provided styles and font to the TextPaint, calling back when the typeface is ready
	 * to load.
	 *
	 * @param context Context necessary to retrieve the typeface asynchronously.
	 * @param textPaint Paint to apply the styles to.
	 */
	public final void applyFontAsync(Context context, TextPaint textPaint, ObveVoServer obveVoServer) {
		// A synchronously available font is applied directly. Otherwise the fallback is applied
		// now, and PaintFontCallback replaces it when the fetch completes.
		if (hasFontResource(context)) {
			applyTypeface(context, textPaint, getFont(context));
		} else {
			ensureTypeface();
			applyTypeface(context, textPaint, typeface);
			fetchFontAsync(context, new PaintFontCallback(this, context, textPaint, obveVoServer));
		}
	}

	public final void applyTypeface(Context context, TextPaint textPaint, Typeface typeface) {
		{
			Typeface typeface2;
			// The configuration-adjusted typeface from FontWeights takes precedence; the given
			// typeface is used when it returns null.
			Typeface create = FontWeights.adjustForConfiguration(context.getResources().getConfiguration(), typeface);
			if (create != null) {
				typeface2 = create;
			} else {
				typeface2 = typeface;
			}
			// Only style bits the typeface lacks are synthesised. Example: textStyle 3 (bold
			// italic) on a bold typeface (style 1) leaves 2, so the paint gets a -0.25 skew but no
			// fake bold.
			int style = this.textStyle & (~typeface2.getStyle());
			textPaint.setFakeBoldText((style & 1) != 0);
			textPaint.setTextSkewX((style & 2) != 0 ? -0.25f : 0.0f);
			textPaint.setTextSize(this.textSize);
			textPaint.setTypeface(typeface2);
			if (this.hasLetterSpacing) {
				textPaint.setLetterSpacing(this.letterSpacing);
			}
		}
	}
}
