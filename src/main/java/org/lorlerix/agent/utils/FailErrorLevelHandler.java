package org.lorlerix.agent.utils;

import org.slf4j.Logger;
import org.lorlerix.config.FSAConfiguration;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.SystemExit;
import org.lorlerix.utils.files.TempFolders;

/**
 * Exits the process only when failErrorLevel is "ALL"; any other setting makes
 * handlefailErrorLevel a no-op and the caller keeps running.
 */
public class FailErrorLevelHandler {
    /**
     * Read once, when the handler is constructed, so a later change to
     * FSAConfiguration.failErrorLevel is not seen by an existing instance.
     */
    private String failErrorLevel = FSAConfiguration.failErrorLevel;

    /**
     * Handle failErrorLevel param to control PRE_STEP or ERROR exit code
     *
     * @param message    the warn message to print out
     * @param logger     the logger that is responsible for the message
     * @param statusCode the status code of error
     */
    public void handlefailErrorLevel(String message, Logger logger, String statusCode) {
        // Stays SUCCESS when statusCode is neither "preStep" nor "error", so the process then
        // exits with the success code.
        StatusCode processExitCode = StatusCode.SUCCESS;
        if ("ALL".equals(failErrorLevel)) {
            // A null statusCode makes this switch throw NullPointerException before anything is
            // logged or exited.
            switch (statusCode) {
                case ("preStep"):
                    processExitCode = StatusCode.PRE_STEP_FAILURE;
                    break;
                case ("error"):
                    processExitCode = StatusCode.ERROR;
                    break;
            }
            //stopping the process
            logger.warn(message);
            logger.info("Process finished with exit code {} ({})", processExitCode.name(), processExitCode.getValue());
            // Temp folders are deleted before exiting because nothing after SystemExit.exit runs
            // in this process.
            TempFolders tempFolders = new TempFolders();
            tempFolders.deleteTempFolders();
            SystemExit.exit(processExitCode);
        }
    }
}
