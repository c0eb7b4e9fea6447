// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    /**
     * Defaults are only read by the getters through fallback. This stub has no copyDefaults option
     * like the one Bukkit's configuration options offer, so defaults never become values of their
     * own.
     */
    private ConfigurationSection defaults;

    @Override public ConfigurationSection getDefaults() { return defaults; }
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
    public void load(File file) throws IOException, InvalidConfigurationException { loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder(); char[] buffer = new char[4096];
        for (int read; (read = reader.read(buffer)) > 0; ) text.append(buffer, 0, read);
        loadFromString(text.toString());
    }
}
