/*
 * Holds the shared constant state of a ContainerDrawable: its child drawables, per-child state
 * sets, and cached size, padding and tint data. Callers add children through addChild, which sets
 * each child's callback to the owner and clears every cached measurement. Copying a state turns
 * each child that has a constant state into a pending entry. getChild inflates one pending entry
 * on demand, while createPendingChildren and computeConstantSize inflate all of them. newDrawable
 * builds new ContainerDrawable instances that share this state.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.StateSet;

import app.collection.CacheArray;
import app.collection.CacheMap;
import app.compat.DrawableLayoutCompat;
import app.compat.DrawableThemeCompat;

public final class DrawableState extends Drawable.ConstantState {
   public int changingConfigurations;
   public int childChangingConfigurations;
   /**
    * Slots 0..childCount-1 hold children; a slot stays null while its child is still pending in
    * pendingStates.
    */
   public Drawable[] drawables;
   public int[][] stateSets;
   public int childCount;
   public Resources resources;
   public int targetDensity;
   public boolean canConstantState;
   public boolean checkedConstantState;
   public boolean mutated = false;
   public boolean constantSizeComputed = false;
   public boolean autoMirrored = true;
   public int tintColor;
   public int tintProgress = 0;
   public int trimmableLevel = 0;
   public boolean hasAlpha;
   public ColorFilter colorFilter;
   public boolean hasColorFilter;
   public ColorStateList tintList;
   public PorterDuff.Mode tintMode;
   public boolean tintVariant;
   public boolean tintIntroduced;
   public Rect padding;
   public boolean hasPadding;
   public int intrinsicWidth;
   public int intrinsicHeight;
   public int minimumWidth;
   public int minimumHeight;
   public boolean hasConstantSize;
   public int constantWidthStable;
   public boolean hasConstantWidth;
   public boolean hasConstantHeight;
   // Constant states of children that have not been inflated yet, keyed by child index
   public SparseArray pendingStates;
   public CacheArray tintCache;
   public CacheMap themeCache;
   /**
    * Container that every added or inflated child uses as its Drawable.Callback.
    */
   public final ContainerDrawable owner;

   /**
    * Creates an empty state when that is null; otherwise copies that's settings and queues its
    * children for lazy re-creation.
    */
   public DrawableState(DrawableState that, ContainerDrawable owner, Resources res) {
      this.owner = owner;
      Resources tmp;
      // An explicit res wins; otherwise the source's resources are reused, and a fresh state with
      // no res has none.
      if (res != null) {
         tmp = res;
      } else if (that != null) {
         tmp = that.resources;
      } else {
         tmp = null;
      }

      this.resources = tmp;
      int densityValue;
      if (that != null) {
         densityValue = that.targetDensity;
      } else {
         densityValue = 0;
      }

      int density = ContainerDrawable.DEFAULT_DENSITY;
      // The density of an explicit res overrides the copied density, so a copy made for another
      // screen is measured at the new density.
      if (res != null) {
         densityValue = res.getDisplayMetrics().densityDpi;
      }

      // A density of 0 means no source and no res supplied any density, so it falls back to 160
      // dpi.
      if (densityValue == 0) {
         densityValue = 160;
      }

      this.targetDensity = densityValue;
      if (that != null) {
         this.changingConfigurations = that.changingConfigurations;
         this.childChangingConfigurations = that.childChangingConfigurations;
         // A copy is marked as already checked and able to produce a constant state, since it was
         // built from one.
         this.canConstantState = true;
         this.checkedConstantState = true;
         this.mutated = that.mutated;
         this.constantSizeComputed = that.constantSizeComputed;
         this.autoMirrored = that.autoMirrored;
         this.tintColor = that.tintColor;
         this.tintProgress = that.tintProgress;
         this.trimmableLevel = that.trimmableLevel;
         this.hasAlpha = that.hasAlpha;
         this.colorFilter = that.colorFilter;
         this.hasColorFilter = that.hasColorFilter;
         this.tintList = that.tintList;
         this.tintMode = that.tintMode;
         this.tintVariant = that.tintVariant;
         this.tintIntroduced = that.tintIntroduced;
         // Density-dependent values are only reused when the density is unchanged
         if (that.targetDensity == this.targetDensity) {
            if (that.hasPadding) {
               Rect paddingCopy;
               if (that.padding != null) {
                  paddingCopy = new Rect(that.padding);
               } else {
                  paddingCopy = null;
               }

               this.padding = paddingCopy;
               this.hasPadding = true;
            }

            if (that.hasConstantSize) {
               this.intrinsicWidth = that.intrinsicWidth;
               this.intrinsicHeight = that.intrinsicHeight;
               this.minimumWidth = that.minimumWidth;
               this.minimumHeight = that.minimumHeight;
               this.hasConstantSize = true;
            }
         }

         // The constant-width flag and its value are copied regardless of whether the density
         // changed.
         if (that.hasConstantWidth) {
            this.constantWidthStable = that.constantWidthStable;
            this.hasConstantWidth = true;
         }

         if (that.hasConstantHeight) {
            this.hasConstantHeight = true;
         }

         // The child array matches the source's length, but only the first childCount slots are
         // examined below.
         Drawable[] thatDrawables = that.drawables;
         this.drawables = new Drawable[thatDrawables.length];
         this.childCount = that.childCount;
         SparseArray thatPending = that.pendingStates;
         if (thatPending != null) {
            this.pendingStates = thatPending.clone();
         } else {
            // With no pending map to clone, a new map sized for childCount is created to receive
            // the loop's entries.
            this.pendingStates = new SparseArray(this.childCount);
         }

         int N = this.childCount;

         for(int i = 0; i < N; ++i) {
            Drawable child = thatDrawables[i];
            if (child != null) {
               Drawable.ConstantState cs = child.getConstantState();
               // A child with a constant state is re-created lazily from it for this copy; a child
               // without one is shared as the same Drawable object.
               if (cs != null) {
                  this.pendingStates.put(i, cs);
               } else {
                  this.drawables[i] = thatDrawables[i];
               }
            }
         }
      } else {
         this.drawables = new Drawable[10];
         this.childCount = 0;
      }

      if (that != null) {
         // The source's stateSets array object is shared rather than copied.
         this.stateSets = that.stateSets;
      } else {
         this.stateSets = new int[this.drawables.length][];
      }

      if (that != null) {
         // Theme and tint caches are shared between a state and its copies.
         this.themeCache = that.themeCache;
         this.tintCache = that.tintCache;
      } else {
         this.themeCache = new CacheMap();
         this.tintCache = new CacheArray();
      }
   }

   /**
    * Appends a child and returns its index. Both arrays grow by 10 when full; for example, with 10
    * slots and childCount 10, pos 10 triggers a resize to 20.
    */
   public final int addChild(Drawable dr) {
      int pos = this.childCount;
      if (pos >= this.drawables.length) {
         int N = pos + 10;
         Drawable[] nd = new Drawable[N];
         int[][] nsets = new int[N][];
         Drawable[] old = this.drawables;
         if (old != null) {
            System.arraycopy(old, 0, nd, 0, pos);
         }

         System.arraycopy(this.stateSets, 0, nsets, 0, pos);
         this.drawables = nd;
         this.stateSets = nsets;
      }

      // The child is mutated so that changes made through this container do not leak into other
      // users of the same drawable, and it starts hidden.
      dr.mutate();
      dr.setVisible(false, true);
      dr.setCallback(this.owner);
      this.drawables[pos] = dr;
      ++this.childCount;
      int previousConfigurations = this.childChangingConfigurations;
      int childConfigurations = dr.getChangingConfigurations();
      // The child's configuration mask is merged in, so getChangingConfigurations reports the
      // union over all children.
      this.childChangingConfigurations = previousConfigurations | childConfigurations;
      // Adding a child invalidates every cached size and padding value and the ability to create a
      // constant state; they must be recomputed.
      this.hasConstantWidth = false;
      this.hasConstantHeight = false;
      this.padding = null;
      this.hasPadding = false;
      this.hasConstantSize = false;
      this.canConstantState = false;
      return pos;
   }

   /**
    * Sets each size to the largest value over all children. Pending children are inflated first so
    * no slot is null. Intrinsic sizes start at -1, so with no children they stay -1; minimums
    * start at 0. For example, children 24 and 48 wide give an intrinsicWidth of 48.
    */
   public final void computeConstantSize() {
      this.hasConstantSize = true;
      this.createPendingChildren();
      int N = this.childCount;
      Drawable[] drawables = this.drawables;
      this.intrinsicHeight = -1;
      this.intrinsicWidth = -1;
      this.minimumHeight = 0;
      this.minimumWidth = 0;

      for(int i = 0; i < N; ++i) {
         Drawable dr = drawables[i];
         int s = dr.getIntrinsicWidth();
         if (s > this.intrinsicWidth) {
            this.intrinsicWidth = s;
         }

         s = dr.getIntrinsicHeight();
         if (s > this.intrinsicHeight) {
            this.intrinsicHeight = s;
         }

         s = dr.getMinimumWidth();
         if (s > this.minimumWidth) {
            this.minimumWidth = s;
         }

         s = dr.getMinimumHeight();
         if (s > this.minimumHeight) {
            this.minimumHeight = s;
         }
      }
   }

   /**
    * Inflates every pending child at once: each one is created with this state's resources,
    * mutated and attached to the owner. The map is then dropped so later lookups treat all slots
    * as filled.
    */
   public final void createPendingChildren() {
      SparseArray pendingStates = this.pendingStates;
      if (pendingStates != null) {
         int N = pendingStates.size();

         for(int i = 0; i < N; ++i) {
            int pos = this.pendingStates.keyAt(i);
            Drawable.ConstantState cs = (Drawable.ConstantState)this.pendingStates.valueAt(i);
            Drawable[] drawables = this.drawables;
            Drawable dr = cs.newDrawable(this.resources);
            DrawableLayoutCompat.setLayoutDirection(dr, this.tintColor);
            dr = dr.mutate();
            dr.setCallback(this.owner);
            drawables[pos] = dr;
         }

         this.pendingStates = null;
      }

   }

   /**
    * Reports true as soon as any child, whether live or still pending as a constant state, can
    * apply a theme.
    */
   @Override
   public final boolean canApplyTheme() {
      int N = this.childCount;
      Drawable[] drawables = this.drawables;

      for(int i = 0; i < N; ++i) {
         Drawable d = drawables[i];
         if (d != null) {
            if (DrawableThemeCompat.canApplyTheme(d)) {
               return true;
            }
         } else {
            Drawable.ConstantState cs = (Drawable.ConstantState)this.pendingStates.get(i);
            if (cs != null && cs.canApplyTheme()) {
               return true;
            }
         }
      }

      return false;
   }

   @Override
   public final int getChangingConfigurations() {
      return this.changingConfigurations | this.childChangingConfigurations;
   }

   /**
    * Returns the live child at index, or inflates just that pending child and removes it from the
    * map. The map becomes null once empty, so other null checks skip it. Returns null if the slot
    * has neither a child nor a pending state.
    */
   public final Drawable getChild(int index) {
      Drawable[] drawables = this.drawables;
      Drawable child = drawables[index];
      if (child != null) {
         return child;
      } else {
         SparseArray pending = this.pendingStates;
         if (pending != null) {
            int keyIndex = pending.indexOfKey(index);
            if (keyIndex >= 0) {
               Drawable.ConstantState cs = (Drawable.ConstantState)this.pendingStates.valueAt(keyIndex);
               child = cs.newDrawable(this.resources);
               DrawableLayoutCompat.setLayoutDirection(child, this.tintColor);
               child = child.mutate();
               child.setCallback(this.owner);
               this.drawables[index] = child;
               this.pendingStates.removeAt(keyIndex);
               if (this.pendingStates.size() == 0) {
                  this.pendingStates = null;
               }

               return child;
            }
         }

         return null;
      }
   }

   /**
    * Returns the index of the first child whose state set matches stateSet, so earlier children
    * win ties; returns -1 if none match.
    */
   public final int indexOfStateSet(int[] stateSet) {
      int[][] stateSets = this.stateSets;
      int count = this.childCount;

      for(int i = 0; i < count; ++i) {
         if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Each call returns a new ContainerDrawable built on this same state object.
    */
   @Override
   public final Drawable newDrawable() {
      return new ContainerDrawable(this, null);
   }

   @Override
   public final Drawable newDrawable(Resources res) {
      return new ContainerDrawable(this, res);
   }
}
