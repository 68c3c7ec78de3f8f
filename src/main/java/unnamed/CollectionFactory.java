package unnamed;

import java.util.Set;

/**
 * Copies the sets that enter or leave a {@link CopyOnWriteKeySetMap}.
 */
@FunctionalInterface
public interface CollectionFactory {
  <T> Set<T> copy(Set<T> source);
}
