/*
 * Resets the path with scale×radius, 180 and 90, then draws a line to (scale×radius, 0), since sin
 * 90° is 1 and sin 0° is 0.
 */
package app.ui;

import shape.Transform;

public final class ArcTransform extends Transform {
    @Override
    public final void applyArc(ShapePath shapePath, float radius, float scale) {
        shapePath.reset(scale * radius, 180.0f, 90.0f);
        double sin = Math.sin(Math.toRadians(90.0f));
        double d = scale;
        shapePath.lineTo((float) (sin * d * radius), (float) (Math.sin(Math.toRadians(0.0f)) * d * radius));
    }
}
