package unnamed;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-thread facts about the last call-graph build: whether it failed or missed targets, and the
 * nodes whose call sites could not be resolved. Keys are thread names.
 */
public final class CallGraphState {

  /**
   * Static maps shared by all threads, and nothing here removes entries. A reused thread name sees
   * the last value until that value is set again.
   */
  public static final Map<String, Boolean> threadFailures = new ConcurrentHashMap<>();
  public static final Map<String, Set<CgNode>> unresolvedNodes = new ConcurrentHashMap<>();

  private CallGraphState() {
  }

  public static void setFailed(String thread, boolean failed) {
    threadFailures.put(thread, failed);
  }

  public static boolean isFailed(String thread) {
    // An unknown thread counts as not failed.
    return threadFailures.getOrDefault(thread, false);
  }

  /** Java side: a call site of the application has a target missing from the analysis scope. */
  public static void setFlag(String thread, boolean flagged) {
    // Flag and failure share one entry, so a flag reads as failed and each setter overwrites the
    // other.
    setFailed(thread, flagged);
  }

  public static boolean isFlagged(String thread) {
    return isFailed(thread);
  }

  /** Records a node with a call site that could not be resolved. */
  public static void addUnresolved(String key, CgNode node) {
    // The set per key is concurrent, so threads may add under one key; a node is kept once.
    unresolvedNodes.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(node);
  }
}
