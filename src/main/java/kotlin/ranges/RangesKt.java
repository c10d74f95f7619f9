/*
 * Static entry points for range and clamping helpers: each method passes its arguments unchanged
 * to the same-named method on its superclass RangesKt___RangesKt and returns the result, with no
 * checks or logic of its own.
 */
package kotlin.ranges;

/**
 * These statics hide the superclass methods of the same signature, so each body must name
 * RangesKt___RangesKt explicitly; an unqualified call would resolve to the method itself and
 * recurse until the stack overflows.
 */
public final class RangesKt extends RangesKt___RangesKt {
   public static IntProgression downTo(int $this$downTo, int to) {
      return RangesKt___RangesKt.downTo($this$downTo, to);
   }

   public static IntProgression step(IntProgression $this$step, int step) {
      return RangesKt___RangesKt.step($this$step, step);
   }

   public static IntRange until(int $this$until, int to) {
      return RangesKt___RangesKt.until($this$until, to);
   }

   public static int coerceAtLeast(int $this$coerceAtLeast, int minimumValue) {
      return RangesKt___RangesKt.coerceAtLeast($this$coerceAtLeast, minimumValue);
   }

   public static long coerceAtLeast(long $this$coerceAtLeast, long minimumValue) {
      return RangesKt___RangesKt.coerceAtLeast($this$coerceAtLeast, minimumValue);
   }

   public static int coerceAtMost(int $this$coerceAtMost, int maximumValue) {
      return RangesKt___RangesKt.coerceAtMost($this$coerceAtMost, maximumValue);
   }

   public static long coerceAtMost(long $this$coerceAtMost, long maximumValue) {
      return RangesKt___RangesKt.coerceAtMost($this$coerceAtMost, maximumValue);
   }

   /**
    * Java picks among the int, float and double overloads at compile time from the argument types,
    * so mixed int and float arguments widen to the float version.
    */
   public static int coerceIn(int $this$coerceIn, int minimumValue, int maximumValue) {
      return RangesKt___RangesKt.coerceIn($this$coerceIn, minimumValue, maximumValue);
   }

   public static float coerceIn(float $this$coerceIn, float minimumValue, float maximumValue) {
      return RangesKt___RangesKt.coerceIn($this$coerceIn, minimumValue, maximumValue);
   }

   public static double coerceIn(double $this$coerceIn, double minimumValue, double maximumValue) {
      return RangesKt___RangesKt.coerceIn($this$coerceIn, minimumValue, maximumValue);
   }
}
