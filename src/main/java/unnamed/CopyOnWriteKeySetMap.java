package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A {@link KeySetMap} that shares no set with its callers: every set entering or leaving it is
 * copied through the factory. Inside, sets are never changed once stored, and a map filled from
 * another one by {@link #putAll} into an empty map shares that map's contents until either writes,
 * so the many copies of analysis states cost little.
 */
public class CopyOnWriteKeySetMap<K, V> implements KeySetMap<K, V> {
  private Map<K, Set<V>> map;
  private final CollectionFactory factory;
  /** The map may also be held by another instance: copy it before writing. */
  private boolean shared;
  private int hash;

  public CopyOnWriteKeySetMap(Map<K, Set<V>> backingMap, CollectionFactory factory) {
    this.map = backingMap;
    this.factory = factory;
  }

  @Override
  public Set<V> get(K key) {
    Set<V> values = map.get(key);
    // A missing key gives a new empty set, never null; a present key gives a copy the caller may
    // change.
    return values == null ? new HashSet<>() : factory.copy(values);
  }

  @Override
  public void put(K key, Set<V> values) {
    // Empty sets are never stored, so every stored key has values.
    if (values == null || values.isEmpty()) {
      return;
    }
    Set<V> current = map.get(key);
    // Nothing new means no write, so a shared map stays shared and the cached hash stays valid.
    if (current != null && current.containsAll(values)) {
      return;
    }
    // A fresh set is stored, never the caller's or the old one, since the old one may be held by
    // other instances.
    Set<V> updated = factory.copy(values);
    if (current != null) {
      updated.addAll(current);
    }
    writable().put(key, updated);
  }

  @Override
  public void remove(K key, V value) {
    Set<V> current = map.get(key);
    if (current == null || !current.contains(value)) {
      return;
    }
    // Copies instead of removing in place, because the current set may be shared.
    Set<V> updated = factory.copy(current);
    updated.remove(value);
    // Removing the last value drops the key, which keeps the no-empty-set rule.
    if (updated.isEmpty()) {
      writable().remove(key);
    } else {
      writable().put(key, updated);
    }
  }

  @Override
  public void putAll(KeySetMap<K, V> other) {
    if (!(other instanceof CopyOnWriteKeySetMap)) {
      // Other implementations are merged through put, one key at a time.
      other.asMap().forEach(this::put);
      return;
    }
    CopyOnWriteKeySetMap<K, V> source = (CopyOnWriteKeySetMap<K, V>) other;
    // Already backed by the same map, so there is nothing to merge.
    if (source.map == map) {
      return;
    }
    // An empty target takes over the source's map instead of copying it. Both are marked shared,
    // so whichever writes first copies the map.
    if (map.isEmpty()) {
      map = source.map;
      shared = true;
      source.shared = true;
      hash = source.hash;
      return;
    }
    source.map.forEach((key, values) -> {
      Set<V> current = map.get(key);
      if (current == null) {
        // The source's set is stored without a copy; stored sets are never changed.
        writable().put(key, values);
      } else if (!current.containsAll(values)) {
        put(key, values);
      }
    });
  }

  @Override
  public Map<K, Set<V>> asMap() {
    Map<K, Set<V>> copy = new LinkedHashMap<>();
    map.forEach((k, v) -> copy.put(k, factory.copy(v)));
    return copy;
  }

  private Map<K, Set<V>> writable() {
    if (shared) {
      // Shallow copy: the sets stay shared, since sets are replaced and never changed.
      map = new HashMap<>(map);
      shared = false;
    }
    // Any write drops the cached hash.
    hash = 0;
    return map;
  }

  @Override
  public boolean equals(Object o) {
    // Compares the backing maps only, so another KeySetMap type is never equal.
    return this == o || o instanceof CopyOnWriteKeySetMap && map.equals(((CopyOnWriteKeySetMap<?, ?>) o).map);
  }

  /** Cached until the next write; the stored sets never change. */
  @Override
  public int hashCode() {
    // A map whose real hash is 0 is recomputed on every call.
    if (hash == 0) {
      hash = map.hashCode();
    }
    return hash;
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
