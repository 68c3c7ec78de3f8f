package unnamed;

import java.util.Collection;
import java.util.LinkedList;

/**
 * List copies.
 */
public final class FileListUtil {

  private FileListUtil() {
  }

  /** A new mutable copy in iteration order. */
  public static <T> LinkedList<T> toLinkedList(Collection<? extends T> items) {
    // Later changes to the copy never reach the given collection.
    return new LinkedList<>(items);
  }
}
