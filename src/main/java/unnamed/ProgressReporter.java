/*
 * Receives step advances, per-step percentage updates and step resets for a progress display.
 */
package unnamed;

public interface ProgressReporter {
   void advance(boolean isFirstProgressBarRush, int totalNumberOfMainThresholds);

   void update(boolean isFirstProgressBarRush, double progress, int totalNumberOfMainThresholds);

   void reset();
}
