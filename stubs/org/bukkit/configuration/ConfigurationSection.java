// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * This stub declares only part of Bukkit's ConfigurationSection. Methods such as getName, isSet
 * and createSection are absent from this interface.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    List<?> getList(String path);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
