package org.lorlerix.config;

/**
 * Process-wide agent settings.
 */
public class FSAConfiguration {

    /** "ALL" makes every reported error end the process; any other value lets the run go on. */
    public static String failErrorLevel = "NONE";
}
