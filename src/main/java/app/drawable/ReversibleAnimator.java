/*
 * Drives an AnimationDrawable's frames with an ObjectAnimator on its "currentIndex" property. A
 * FrameDurationInterpolator receives each frame's duration in playback order, so time maps to
 * frames by their real lengths. The total duration of all frames becomes the animator's duration.
 * start, stop and reverse delegate to that animator, and isReversible reports the flag passed in.
 */
package app.drawable;

import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;

import app.animator.AnimatorCompat;
import app.transition.DrawableTransition;

public final class ReversibleAnimator extends DrawableTransition {
   public final ObjectAnimator animator;
   public final boolean reversible;

   public ReversibleAnimator(AnimationDrawable d, boolean isReversed, boolean reversible) {
      this.reversible = reversible;
      int frames = d.getNumberOfFrames();
      int invertedIndex;
      // Playing forward goes from frame 0 to the last frame, and playing in reverse goes from the
      // last frame to 0.
      if (isReversed) {
         invertedIndex = frames - 1;
      } else {
         invertedIndex = 0;
      }

      int end;
      if (isReversed) {
         end = 0;
      } else {
         end = frames - 1;
      }

      FrameDurationInterpolator dr = new FrameDurationInterpolator();
      int frameCount = d.getNumberOfFrames();
      dr.frameCount = frameCount;
      int[] durations = dr.frameTimes;
      // A new array is allocated only when none exists or the existing one is too short for all
      // frames.
      if (durations == null || durations.length < frameCount) {
         dr.frameTimes = new int[frameCount];
      }

      durations = dr.frameTimes;
      int totalDuration = 0;

      // Frame durations are collected in playback order, reversed when running backwards
      for(int index = 0; index < frameCount; ++index) {
         // In reverse, playback slot 0 takes the last frame's duration. For example, frames of
         // 100, 200 and 300 ms are stored as 300, 200, 100, with a total of 600 ms.
         int duration = d.getDuration(isReversed ? frameCount - index - 1 : index);
         durations[index] = duration;
         totalDuration += duration;
      }

      dr.totalDuration = totalDuration;
      ObjectAnimator objectAnimator = ObjectAnimator.ofInt(d, "currentIndex", new int[]{invertedIndex, end});
      // Auto-cancel makes starting another animator on the same target and property cancel this
      // one.
      AnimatorCompat.setAutoCancel(objectAnimator, true);
      objectAnimator.setDuration((long)dr.totalDuration);
      objectAnimator.setInterpolator(dr);
      this.animator = objectAnimator;
   }

   @Override
   public boolean isReversible() {
      return this.reversible;
   }

   @Override
   public void reverse() {
      this.animator.reverse();
   }

   @Override
   public void start() {
      this.animator.start();
   }

   @Override
   public void stop() {
      // cancel stops the animator at its current frame rather than jumping to the end value.
      this.animator.cancel();
   }
}
