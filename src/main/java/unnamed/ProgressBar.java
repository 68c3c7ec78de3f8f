/*
 * Prints a one-line text progress display made of a spinner frame, a bar padded to 33 columns, the
 * current step percentage and a total percentage equal to step times the thresholds count. advance
 * moves to the next step, then prints the total line followed by a reset line with the bar
 * blanked. update redraws the current step, and reset sets the step back to 1 but leaves the
 * spinner as it is. When isFirstProgressBarRush is true each line ends with a newline; otherwise
 * it ends with a carriage return, so the next line overwrites it.
 */
package unnamed;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

public final class ProgressBar implements ProgressReporter {

  private final String fillChar = "#";
  private final List<String> spinnerFrames = Arrays.asList("|", "/", "-", "\\");
  private final int frameCount = spinnerFrames.size();
  private int step = 1;
  private int spinnerIndex = 0;

  @Override
  public final void reset() {

    this.step = 1;
  }

  @Override
  public final void advance(final boolean isFirstProgressBarRush, int totalNumberOfMainThresholds) {
    this.step += 1;

    render(this.step * totalNumberOfMainThresholds, true, isFirstProgressBarRush, totalNumberOfMainThresholds);
  }

  private void renderLine(final boolean isFirstProgressBarRush,
          final int progress, final StringBuilder line, final boolean isResetLine, int totalNumberOfMainThresholds) {
    line.append("] Current Step: {0}%  (Total Progress: {1}%)    ");
    if (isResetLine) {
      // Replacing every fill mark with a space blanks the bar but keeps its width.
      ProgressBar.printLine(MessageFormat.format(line.toString()
              .replaceAll(fillChar, " "), ProgressBar.formatPercent(progress),
              ProgressBar.formatPercent(step * totalNumberOfMainThresholds), 100), isFirstProgressBarRush);
    } else {
      ProgressBar.printLine(MessageFormat.format(line.toString(),
              ProgressBar.formatPercent(progress),
              ProgressBar.formatPercent(step * totalNumberOfMainThresholds), 100), isFirstProgressBarRush);
    }
  }

  /**
   * The ends are clamped, so 0 shows as 01 and 100 as 99. Other values are zero-padded to two
   * digits, so 7 gives 07, and values above 100 print in full.
   */
  private static String formatPercent(int decimal) {
    if (decimal == 0) {
      decimal = 1;
    } else if (decimal == 100) {
      decimal = 99;
    }
    return String.format("%02d", decimal);
  }

  private static void printLine(final String line, final boolean isFirstProgressBarRush) {
    if (isFirstProgressBarRush) {
      System.out.println(line);
    } else {
      System.out.print(line);
      System.out.print("\r");
    }
  }

  private void render(double p, final boolean toggleOn, final boolean isFirstProgressBarRush, int totalNumberOfMainThresholds) {
    // Only the whole part of p is kept. bars is a third of it, so 100 fills all 33 columns and 50
    // gives 16.
    p = ((int) p / 100D) * 100;
    final int bars = (int) (p / 3);
    final StringBuilder line = new StringBuilder("[INFO] ");
    appendSpinner(line);
    ProgressBar.appendBar(bars, line);

    if (toggleOn) {
      line.append("]                    (Total Progress: {0}%)     ");
      ProgressBar.printLine(MessageFormat.format(
          line.toString(),
          ProgressBar.formatPercent((int) p),
          ProgressBar.formatPercent(step * totalNumberOfMainThresholds), 100), isFirstProgressBarRush);
      final StringBuilder resetLine = new StringBuilder("[INFO] ");
      appendSpinner(resetLine);
      ProgressBar.appendBar(bars, resetLine);
      renderLine(isFirstProgressBarRush, 0, resetLine, true, totalNumberOfMainThresholds);
    } else {
      renderLine(isFirstProgressBarRush, (int) p, line, false, totalNumberOfMainThresholds);
    }
  }

  private void appendSpinner(final StringBuilder line) {
    // Each frame stays for four calls. With 16 slots, index 5 gives slot 5, and 5/4 is 1, so the
    // second frame is shown.
    final int frame = spinnerIndex % (frameCount << 2);
    line.append(spinnerFrames.get((frame / 4) % frameCount));
    this.spinnerIndex += 1;
  }

  @Override
  public final void update(final boolean isFirstProgressBarRush, final double progress, final int totalNumberOfMainThresholds) {
    render(progress, false, isFirstProgressBarRush, totalNumberOfMainThresholds);
  }

  private static void appendBar(final int bars, final StringBuilder line) {
    line.append(" [");
    for (int i = 0; i < bars; i += 1) {
      line.append("#");
    }
    for (int i = bars; i < 100 / 3; i += 1) {
      line.append(" ");
    }
  }
}
