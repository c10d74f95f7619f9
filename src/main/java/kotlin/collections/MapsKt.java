/*
 * Static entry points for map helpers: each method passes its arguments unchanged to a same-named
 * method on MapsKt__MapsJVMKt (capacity) or MapsKt__MapsKt (all the rest) and returns that result,
 * adding no logic.
 */
package kotlin.collections;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

public final class MapsKt extends MapsKt___MapsKt {
   public static int mapCapacity(int size) {
      return MapsKt__MapsJVMKt.mapCapacity(size);
   }

   public static Map emptyMap() {
      return MapsKt__MapsKt.emptyMap();
   }

   public static Map toMap(Iterable $this$toMap) {
      return MapsKt__MapsKt.toMap($this$toMap);
   }

   public static Map toMap(Map $this$toMap) {
      return MapsKt__MapsKt.toMap($this$toMap);
   }

   public static Map toMutableMap(Map $this$toMutableMap) {
      return MapsKt__MapsKt.toMutableMap($this$toMutableMap);
   }

   public static HashMap hashMapOf(Pair... pairs) {
      return MapsKt__MapsKt.hashMapOf(pairs);
   }
}
