package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory of {@link StateMap}s.
 */
public final class StateMaps {

  private StateMaps() {}

  /** A new empty map that keeps each distinct value once per key. */
  public static <K, V> StateMap<K, V> create() {
    return new StateMap<K, V>() {
      private final Map<K, List<V>> values = new HashMap<>();

      @Override
      public void put(K key, V value) {
        List<V> list = values.computeIfAbsent(key, k -> new ArrayList<>());
        // A linear equals check keeps each value once and preserves insertion order.
        if (!list.contains(value)) {
          list.add(value);
        }
      }

      @Override
      public Collection<V> get(K key) {
        // A read-only view that reflects later puts under an existing key. A missing key gives an
        // empty list and adds no entry.
        return Collections.unmodifiableList(values.getOrDefault(key, Collections.emptyList()));
      }
    };
  }
}
