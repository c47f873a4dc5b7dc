/*
 * Adapts an Animatable to the DrawableTransition start/stop contract. The mode chosen at
 * construction decides whether calls go through the plain Animatable interface or through
 * VectorAnimatedDrawable.
 */
package app.drawable;

import android.graphics.drawable.Animatable;

import app.transition.DrawableTransition;
import app.vector.VectorAnimatedDrawable;

public final class AnimatableController extends DrawableTransition {
   // 0 drives the Animatable directly, any other value drives it as a VectorAnimatedDrawable
   public final int mode;
   public final Animatable animatable;

   public AnimatableController(Animatable animatable, int mode) {
      this.mode = mode;
      this.animatable = animatable;
   }

   @Override
   public void start() {
      switch (this.mode) {
         case 0:
            this.animatable.start();
            return;
         default:
            ((VectorAnimatedDrawable) this.animatable).start();
            return;
      }
   }

   @Override
   public void stop() {
      switch (this.mode) {
         case 0:
            this.animatable.stop();
            return;
         default:
            ((VectorAnimatedDrawable) this.animatable).stop();
            return;
      }
   }
}
