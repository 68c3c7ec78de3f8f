package unnamed;

import java.util.Collection;

/**
 * Keeps every value stored under a key.
 */
public interface StateMap<K, V> {

  /**
   * The StateMaps implementation ignores a value equal to one already stored under the key.
   */
  void put(K key, V value);

  /** All values stored under the key; empty when none. */
  Collection<V> get(K key);
}
