package unnamed;

import java.util.Map;
import java.util.Set;

/**
 * A set-valued map whose values only grow through put; keys never hold empty sets.
 */
public interface KeySetMap<K, V> {

  /** A fresh mutable copy of the key's values, empty when none. */
  Set<V> get(K key);

  /** Adds the values to the key's set. */
  void put(K key, Set<V> values);

  /** Removes one value; the key goes once its set is empty. */
  void remove(K key, V value);

  void putAll(KeySetMap<K, V> other);

  /** A copy of the contents. */
  Map<K, Set<V>> asMap();
}
