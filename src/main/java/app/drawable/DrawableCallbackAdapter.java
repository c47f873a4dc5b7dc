/*
 * Implements Drawable.Callback by routing a child drawable's invalidate and schedule requests
 * according to a mode fixed at construction. The no-argument constructor selects mode 0, which
 * forwards scheduling to a wrapped callback and drops invalidations. The VectorAnimatedDrawable
 * constructor selects mode 1, which turns every request into the owner's own invalidateSelf,
 * scheduleSelf or unscheduleSelf.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import app.vector.VectorAnimatedDrawable;

public final class DrawableCallbackAdapter implements Drawable.Callback {
   // 0 forwards scheduling to a wrapped callback and ignores invalidation, 1 forwards to a VectorAnimatedDrawable
   public final int mode;
   /**
    * In mode 0 this must hold a Drawable.Callback or null; in mode 1 it must hold a
    * VectorAnimatedDrawable.
    */
   public Object target;

   /**
    * Leaves target null, so scheduling requests are silently dropped until a callback is assigned.
    */
   public DrawableCallbackAdapter() {
      this.mode = 0;
   }

   private void ignoreDrawable(Drawable who) {
   }

   @Override
   public final void invalidateDrawable(Drawable who) {
      switch (this.mode) {
         case 0:
            break;
         default:
            ((VectorAnimatedDrawable)this.target).invalidateSelf();
            break;
      }

   }

   @Override
   public final void scheduleDrawable(Drawable who, Runnable what, long when) {
      switch (this.mode) {
         case 0: {
            Drawable.Callback callback = (Drawable.Callback)this.target;
            if (callback != null) {
               callback.scheduleDrawable(who, what, when);
            }
            return;
         }
         default:
            ((VectorAnimatedDrawable)this.target).scheduleSelf(what, when);
            return;
      }

   }

   @Override
   public final void unscheduleDrawable(Drawable who, Runnable what) {
      switch (this.mode) {
         case 0: {
            Drawable.Callback callback = (Drawable.Callback)this.target;
            if (callback != null) {
               callback.unscheduleDrawable(who, what);
            }
            return;
         }
         default:
            ((VectorAnimatedDrawable)this.target).unscheduleSelf(what);
            return;
      }

   }

   public DrawableCallbackAdapter(VectorAnimatedDrawable target) {
      this.mode = 1;
      this.target = target;
   }
}
