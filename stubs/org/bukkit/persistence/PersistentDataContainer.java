// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Keyed values; a value stored under another type reads as absent. */
public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) { Object value = values.get(key); return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null; }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
    public void remove(NamespacedKey key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    public PersistentDataContainer copy() { PersistentDataContainer copy = new PersistentDataContainer(); copy.values.putAll(values); return copy; }
    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
