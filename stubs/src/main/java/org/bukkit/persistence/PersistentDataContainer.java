/* Stand-in for Bukkit's PersistentDataContainer (not the real API): values by key, kept by the server across quit and join. */
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, value);
    }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return values.containsKey(key);
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }
}
