/*
 * Orders Checkpoint records for sorting; because of the casts, both arguments must be Checkpoint
 * instances.
 */
package se.branefen.gpsorientering;

import java.util.Comparator;

import app.mapimport.Checkpoint;

// Excluded and completed entries sort last, then higher priority first, then earlier timestamp first.
final class RecordOrderComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      Checkpoint left = (Checkpoint) first;
      Checkpoint right = (Checkpoint) second;
      if (left.aborted && !right.aborted) {
         return 1;
      }
      if (!left.aborted && right.aborted) {
         return -1;
      }
      // When both have the same aborted flag, entries with forcedPunch set go after those without
      // it.
      if (left.forcedPunch && !right.forcedPunch) {
         return 1;
      }
      if (!left.forcedPunch && right.forcedPunch) {
         return -1;
      }
      // Worked case: scores 10 and 7 with equal flags return -1, so the 10 comes first.
      if (left.score < right.score) {
         return 1;
      }
      if (left.score > right.score) {
         return -1;
      }
      if (left.time > right.time) {
         return 1;
      }
      if (left.time < right.time) {
         return -1;
      }
      // Reached only when aborted, forcedPunch, score and time all match.
      return 0;
   }
}
