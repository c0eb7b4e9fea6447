// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String getNamespace, String getKey) {
    public NamespacedKey {
        if (!getKey.matches("[a-z0-9._/-]+")) throw new IllegalArgumentException("Invalid key: " + getKey);
    }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(java.util.Locale.ROOT), key); }
    @Override public String toString() { return getNamespace + ":" + getKey; }
}
