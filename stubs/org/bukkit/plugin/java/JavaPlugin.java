// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** The plugin's base class: data folder plugins/<name>/, config.yml with the jar's config.yml as defaults, resources from the classpath. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server when it loads the plugin. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server; this.name = name; this.dataFolder = dataFolder; this.logger = server.createLogger();
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    @Override public String getName() { return name; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public Server getServer() { return server; }
    @Override public boolean isEnabled() { return enabled; }
    /** Switches the plugin on or off, calling onEnable or onDisable. */
    public final void setEnabled(boolean value) {
        // This setter is public here, where Bukkit's is protected.
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }
    /**
     * Bukkit lower-cases the name and returns only a command owned by this plugin; this stub
     * passes the name straight to the server.
     */
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }
    public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) { logger.log(Level.SEVERE, "Cannot read the default config.yml", e); }
    }
    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); } catch (IOException e) { logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), e); }
    }
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) { logger.log(Level.SEVERE, "Could not save config.yml", e); }
    }
}
