/*
 * Holds the drawing settings that TintedDrawable instances share: colour lists, tint mode, shape,
 * effect, stroke and alpha values and optional padding. newDrawable wraps this state in a new
 * TintedDrawable and sets its initIfNeeded flag. The copy constructor carries every field over, so
 * a copied state draws the same way as its source.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import effects.Effect;

public class TintedDrawableState extends Drawable.ConstantState {

    public ColorStateList lineColor = null;
    public ColorStateList strokeColor = null;
    public ColorStateList tintList = null;
    public float maxCornerWidth;
    public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    public Rect padding = null;
    public float width;
    public Shape shape;
    public float strokeWidth;
    public int alpha;
    public float displacement;
    public float scale;
    public int elevOffset;
    public int baseAlpha;
    public Paint.Style drawStyle;
    public Effect effect;

    /**
     * Starts with full alpha (255), a scale and stroke width of 1, fill-and-stroke style and no
     * effect. Colours, tint list and padding stay null, and displacement stays at 0.
     */
    public TintedDrawableState(Shape shape) {
        this.strokeWidth = 1.0f;
        this.scale = 1.0f;
        this.alpha = 255;
        this.width = 0.0f;
        this.maxCornerWidth = 0.0f;
        this.baseAlpha = 0;
        this.elevOffset = 0;
        this.drawStyle = Paint.Style.FILL_AND_STROKE;
        this.shape = shape;
        this.effect = null;
    }

    @Override
    public Drawable newDrawable() {
        TintedDrawable drawable = new TintedDrawable(this);
        drawable.initIfNeeded = true;
        return drawable;
    }

    /**
     * Reports no configuration changes, so the state is not marked as changing when the device
     * configuration changes.
     */
    @Override
    public final int getChangingConfigurations() {
        return 0;
    }

    /**
     * Colour lists, tint mode, shape and effect are copied as references and so are shared with
     * the source. Padding gets its own Rect, so editing one state's padding leaves the other's
     * unchanged, and a null padding stays null.
     */
    public TintedDrawableState(TintedDrawableState tintedDrawableState) {
        this.strokeWidth = 1.0f;
        this.scale = 1.0f;
        this.alpha = 255;
        this.width = 0.0f;
        this.maxCornerWidth = 0.0f;
        this.baseAlpha = 0;
        this.elevOffset = 0;
        this.drawStyle = Paint.Style.FILL_AND_STROKE;
        this.shape = tintedDrawableState.shape;
        this.effect = tintedDrawableState.effect;
        this.displacement = tintedDrawableState.displacement;
        this.lineColor = tintedDrawableState.lineColor;
        this.strokeColor = tintedDrawableState.strokeColor;
        this.tintMode = tintedDrawableState.tintMode;
        this.tintList = tintedDrawableState.tintList;
        this.alpha = tintedDrawableState.alpha;
        this.strokeWidth = tintedDrawableState.strokeWidth;
        this.elevOffset = tintedDrawableState.elevOffset;
        this.scale = tintedDrawableState.scale;
        this.width = tintedDrawableState.width;
        this.maxCornerWidth = tintedDrawableState.maxCornerWidth;
        this.baseAlpha = tintedDrawableState.baseAlpha;
        this.drawStyle = tintedDrawableState.drawStyle;
        if (tintedDrawableState.padding != null) {
            this.padding = new Rect(tintedDrawableState.padding);
        }
    }
}
