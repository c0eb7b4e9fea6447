// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values by dotted path. A getter with an explicit default returns that default when the path is
 * not set here; without one, the root's defaults are asked, then the type's zero value.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;

    protected MemorySection() { root = this; path = ""; }
    private MemorySection(MemorySection root, String path) { this.root = root; this.path = path; }

    /** The defaults of the root, or null. */
    public ConfigurationSection getDefaults() { return root == this ? null : root.getDefaults(); }
    private Object fallback(String relative) { ConfigurationSection defaults = root.getDefaults(); return defaults == null ? null : defaults.get(path.isEmpty() ? relative : path + "." + relative); }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> { keys.add(key); if (deep && value instanceof MemorySection s) s.getKeys(true).forEach(k -> keys.add(key + "." + k)); });
        return keys;
    }
    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public Object get(String path) { return get(path, fallback(path)); }
    @Override public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) { Object value = map.get(path); return value == null ? def : value; }
        return map.get(path.substring(0, dot)) instanceof MemorySection section ? section.get(path.substring(dot + 1), def) : def;
    }
    @Override public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection section = map.get(head) instanceof MemorySection existing ? existing : null;
            if (section == null) { if (value == null) return; section = createSection(head); }
            section.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> values) { MemorySection section = createSection(path); values.forEach((k, v) -> section.set(String.valueOf(k), v)); }
        else map.put(path, value);
    }
    /**
     * The key is stored as one segment even if it contains dots. Bukkit's createSection follows
     * dots and creates nested sections, but get here would never find a key like "a.b".
     */
    public MemorySection createSection(String key) {
        MemorySection section = new MemorySection(root, path.isEmpty() ? key : path + "." + key);
        map.put(key, section);
        return section;
    }
    @Override public String getString(String path) { Object value = get(path); return value == null ? null : value.toString(); }
    @Override public String getString(String path, String def) { Object value = get(path, def); return value == null ? def : value.toString(); }
    @Override public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0; }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    @Override public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    @Override public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }
    @Override public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object value : list) if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) result.add(value.toString());
        return result;
    }
    /**
     * This method reads only values set here. Bukkit's version falls back to the defaults, and
     * creates a section when the default at that path is one.
     */
    @Override public ConfigurationSection getConfigurationSection(String path) { return get(path, null) instanceof ConfigurationSection section ? section : null; }

    /** Plain nested maps and values, as YAML writes them. */
    protected Map<String, Object> toMap() {
        Map<String, Object> plain = new LinkedHashMap<>();
        map.forEach((key, value) -> plain.put(key, value instanceof MemorySection s ? s.toMap() : value));
        return plain;
    }
}
