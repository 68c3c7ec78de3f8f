package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Runs one external command in a working directory, logs its output and waits for it; on Windows
 * through {@code cmd /c}, so that {@code &&} chains work. A step that fails is logged, not thrown; a
 * step that does not end within the time limit is killed.
 */
public class ProcessRunner {

  private static final long TIMEOUT_MINUTES = 30;

  private final String workingDirectory;
  private final List<String> command = new ArrayList<>();

  /**
   * @param workingDirectory the directory the command runs in
   * @param command the program and its arguments
   */
  public ProcessRunner(final String workingDirectory, final String... command) {
    this.workingDirectory = workingDirectory;
    // The prefix goes before the caller's arguments, so they follow cmd /c.
    if (System.getProperty("os.name").toLowerCase().contains("win")) {
      this.command.add("cmd");
      this.command.add("/c");
    }
    this.command.addAll(Arrays.asList(command));
  }

  /**
   * Runs the command to its end (or the time limit) and logs its output and exit code.
   *
   * @throws IOException when the command cannot be started
   * @throws InterruptedException when interrupted while waiting
   */
  public void execute() throws IOException, InterruptedException {
    final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    logger.safeLogInfo("running " + command + " in " + workingDirectory, ProcessRunner.class);
    final Process process = new ProcessBuilder(command).directory(new File(workingDirectory))
        .redirectErrorStream(true).start();
    // Closing stdin gives the command end-of-input at once, so it never waits for input.
    process.getOutputStream().close();
    final Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(
          new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
        String line;
        while ((line = in.readLine()) != null) {
          logger.safeLogInfo(line, ProcessRunner.class);
        }
      } catch (IOException e) {
        logger.safeLogInfo("output of " + command + " lost: " + e.getMessage(), ProcessRunner.class);
      }
    });
    // A daemon, so a reader still blocked on the pipe never keeps the JVM alive.
    reader.setDaemon(true);
    reader.start();
    if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
      // After 30 minutes the process is killed instead of being waited for any longer.
      process.destroyForcibly();
      logger.error(command + " did not end within " + TIMEOUT_MINUTES + " minutes and was stopped");
    } else if (process.exitValue() != 0) {
      logger.error(command + " ended with exit code " + process.exitValue());
    }
    // Waits at most 5 seconds for the remaining output to be logged. It returns even if the reader
    // is still running.
    reader.join(TimeUnit.SECONDS.toMillis(5));
  }
}
