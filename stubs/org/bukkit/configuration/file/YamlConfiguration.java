// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through SnakeYAML: nested maps become sections, keys become strings. */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        options.setWidth(4096);
        // Comments in the YAML are dropped on load and never written on save, while Bukkit's
        // YamlConfiguration keeps them by default. The default LoaderOptions also keep SnakeYAML's
        // limits on aliases and input size, which Bukkit raises.
        return new Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override public String saveToString() { return map.isEmpty() ? "" : yaml().dump(toMap()); }
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try { loaded = yaml().load(contents); } catch (YAMLException e) { throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e); }
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> values)) throw new InvalidConfigurationException("Top level is not a map", null);
        values.forEach((key, value) -> set(String.valueOf(key), value));
    }

    /** Like Bukkit's: a file that cannot be read or parsed is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try { if (file.exists()) config.load(file); } catch (Exception e) { Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e); }
        return config;
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.load(reader); } catch (Exception e) { Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e); }
        return config;
    }
}
