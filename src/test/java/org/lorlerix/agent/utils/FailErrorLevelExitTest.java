/*
 * Tests that FailErrorLevelHandler ends the process through SystemExit only under the level ALL,
 * with a code that depends on the failed step's status, and that temp folders are removed on that
 * path. A recording exit handler collects the codes instead of ending the JVM. The static handler
 * and failErrorLevel are reset after each test, so later tests see the defaults.
 */
package org.lorlerix.agent.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lorlerix.config.FSAConfiguration;
import org.lorlerix.utils.SystemExit;
import org.lorlerix.utils.files.TempFolders;
import org.slf4j.LoggerFactory;

/** Which failures end the process, and with which code. */
class FailErrorLevelExitTest {

  /**
   * Codes handed to the exit handler, in call order; JUnit makes a fresh test instance per test,
   * so each test starts with an empty list.
   */
  private final List<Integer> exits = new ArrayList<>();

  @AfterEach
  void restore() {
    SystemExit.setExitHandler(null);
    FSAConfiguration.failErrorLevel = null;
  }

  private List<Integer> exitsFor(String level, String... statusCodes) {
    SystemExit.setExitHandler(exits::add);
    FSAConfiguration.failErrorLevel = level;
    for (String statusCode : statusCodes) {
      new FailErrorLevelHandler().handlefailErrorLevel("step failed", LoggerFactory.getLogger(getClass()), statusCode);
    }
    return exits;
  }

  @Test
  void levelAllEndsWithTheStepsCodeAndDeletesTempFolders() throws Exception {
    Path temp = TempFolders.create("exit-test");
    Files.writeString(temp.resolve("f.txt"), "x");
    // Under ALL, preStep maps to 2, error to 1 and warning to 0; the recording handler returns
    // normally, so all three calls run and each leaves its code.
    assertEquals(List.of(2, 1, 0), exitsFor("ALL", "preStep", "error", "warning"));
    // The folder made before the exit is gone afterwards, so the exit path deletes the folders
    // TempFolders created.
    assertFalse(Files.exists(temp));
  }

  @Test
  void otherLevelsLetTheRunGoOn() {
    // Under NONE neither status reaches the exit handler.
    assertEquals(List.of(), exitsFor("NONE", "preStep", "error"));
  }
}
