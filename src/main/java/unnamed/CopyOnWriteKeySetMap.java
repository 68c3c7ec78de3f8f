package unnamed;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A {@link KeySetMap} that shares no set with its callers: every set entering or leaving it is
 * copied through the factory.
 */
public class CopyOnWriteKeySetMap<K, V> implements KeySetMap<K, V> {
  private final Map<K, Set<V>> map;
  private final CollectionFactory factory;

  public CopyOnWriteKeySetMap(Map<K, Set<V>> backingMap, CollectionFactory factory) {
    this.map = backingMap;
    this.factory = factory;
  }

  @Override
  public Set<V> get(K key) {
    Set<V> values = map.get(key);
    return values == null ? new HashSet<>() : factory.copy(values);
  }

  @Override
  public void put(K key, Set<V> values) {
    if (values == null || values.isEmpty()) {
      return;
    }
    Set<V> current = map.get(key);
    if (current == null) {
      map.put(key, factory.copy(values));
    } else {
      current.addAll(values);
    }
  }

  @Override
  public void remove(K key, V value) {
    Set<V> current = map.get(key);
    if (current != null && current.remove(value) && current.isEmpty()) {
      map.remove(key);
    }
  }

  @Override
  public void putAll(KeySetMap<K, V> other) {
    other.asMap().forEach(this::put);
  }

  @Override
  public Map<K, Set<V>> asMap() {
    Map<K, Set<V>> copy = new LinkedHashMap<>();
    map.forEach((k, v) -> copy.put(k, factory.copy(v)));
    return copy;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof CopyOnWriteKeySetMap && map.equals(((CopyOnWriteKeySetMap<?, ?>) o).map);
  }

  @Override
  public int hashCode() {
    return map.hashCode();
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
