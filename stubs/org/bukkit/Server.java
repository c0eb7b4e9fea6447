// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The stand-in Minecraft server: a server folder, three plain worlds, players, one plugin loaded
 * from the plugin.yml on the classpath with its commands and permission defaults, a tick-driven
 * scheduler and the registered recipes. Everything it reports goes to one print stream, a line each.
 */
public final class Server {
    private final File folder;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Recipe> recipes = new ArrayList<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Logger logger = createLogger();
    private final List<ItemStack> drops = new ArrayList<>();
    private int exp;

    public Server(File folder, PrintStream out) {
        this.folder = folder; this.out = out;
        for (World world : List.of(new World("world", World.Environment.NORMAL), new World("world_nether", World.Environment.NETHER), new World("world_the_end", World.Environment.THE_END)))
            worlds.put(world.getName(), world);
        Bukkit.setServer(this);
    }

    // Output
    public synchronized void print(String line) { out.println(line); out.flush(); }
    /** The text without colour codes. */
    public static String plain(String text) { return text == null ? "" : text.replaceAll("§.", ""); }
    /** A logger that prints "[LEVEL] message", with the first line of a thrown exception after a colon. */
    public Logger createLogger() {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { print("[" + record.getLevel().getName() + "] " + record.getMessage() + (record.getThrown() == null ? "" : ": " + record.getThrown())); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }
    public Logger getLogger() { return logger; }

    // The plugin
    /** Loads the plugin named by plugin.yml on the classpath: its commands, permission defaults and main class. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        // Read as plain YAML, as a server reads plugin.yml: permission names contain dots.
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the classpath");
            description = new org.yaml.snakeyaml.Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, values) ->
            commands.put(command, new PluginCommand(command, String.valueOf(values.getOrDefault("usage", "/" + command)), (List<String>) values.getOrDefault("aliases", List.of()), plugin)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, values) -> permissionDefaults.put(permission, String.valueOf(values.getOrDefault("default", "op"))));
        plugin.getLogger().info("Loading " + name + " v" + description.get("version"));
        plugin.onLoad();
        return plugin;
    }
    public void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName());
        try { plugin.setEnabled(true); } catch (Throwable e) { plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e); pluginManager.disablePlugin(plugin); }
    }
    /** A declared permission's default ("true", "false", "op", "not op"); an undeclared one is granted to operators only. */
    public boolean permissionDefault(String permission, boolean op) {
        // Only these four spellings are recognised, and any other value, such as "notop" or "!op",
        // falls to the default and acts as "op"; Bukkit also accepts those other spellings.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) { case "true" -> true; case "false" -> false; case "not op" -> !op; default -> op; };
    }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    /** The command under that label: its name, an alias, or "namespace:name". */
    public PluginCommand findCommand(String label) {
        String plain = label.toLowerCase(Locale.ROOT);
        int colon = plain.indexOf(':');
        if (colon >= 0) {
            PluginCommand command = findCommand(plain.substring(colon + 1));
            return command != null && command.getPlugin().getName().equalsIgnoreCase(plain.substring(0, colon)) ? command : null;
        }
        if (commands.containsKey(plain)) return commands.get(plain);
        return commands.values().stream().filter(c -> c.getAliases().contains(plain)).findFirst().orElse(null);
    }
    /**
     * Runs a command line (without its slash): the plugin's command, else the vanilla whisper
     * (minecraft:msg, tell or w) or give, else "Unknown command". An executor returning false sends the
     * usage; an exception is logged and reported to the sender.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0];
        String[] args = line.trim().contains(" ") ? Arrays.copyOfRange(words, 1, words.length) : new String[0];
        PluginCommand command = findCommand(label);
        // A command whose plugin is disabled is treated here as unknown and can fall through to
        // the vanilla commands; Bukkit instead refuses it with a CommandException saying the
        // plugin is disabled.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            if (List.of("minecraft:msg", "minecraft:tell", "minecraft:w", "msg", "tell", "w").contains(label.toLowerCase(Locale.ROOT)) && args.length >= 2) return whisper(sender, args);
            if (List.of("minecraft:give", "give").contains(label.toLowerCase(Locale.ROOT)) && args.length >= 2 && sender.isOp()) return give(sender, args);
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // The executor runs without any test of the command's permission; Bukkit tests that
            // permission first and sends the permission message instead of running it.
            if (!command.getExecutor().onCommand(sender, command, label, args)) sender.sendMessage(command.getUsage().replace("<command>", label));
            return true;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + command.getPlugin().getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }
    private boolean whisper(CommandSender sender, String[] args) {
        Player target = getPlayerExact(args[0]);
        if (target == null) { sender.sendMessage("No player was found"); return false; }
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        sender.sendMessage("You whisper to " + target.getName() + ": " + text);
        target.sendMessage(sender.getName() + " whispers to you: " + text);
        return true;
    }
    /** The vanilla /give PLAYER MATERIAL [AMOUNT]. */
    private boolean give(CommandSender sender, String[] args) {
        Player target = getPlayerExact(args[0]);
        if (target == null) { sender.sendMessage("No player was found"); return false; }
        ItemStack stack = new ItemStack(Material.valueOf(args[1].toUpperCase(Locale.ROOT)), args.length > 2 ? Integer.parseInt(args[2]) : 1);
        target.getInventory().addItem(stack).values().forEach(rest -> target.getWorld().dropItemNaturally(target.getLocation(), rest));
        sender.sendMessage("Gave " + stack.getAmount() + " [" + stack.getType() + "] to " + target.getName());
        return true;
    }
    /** Completions for the last argument: the command's tab completer, else online player names, filtered by prefix. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        // Only the plugin's command names are offered for the first word; Bukkit also offers
        // aliases, the "plugin:command" labels and the server's own commands.
        if (words.length == 1) return commands.keySet().stream().filter(c -> c.startsWith(words[0].toLowerCase(Locale.ROOT))).toList();
        PluginCommand command = findCommand(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // A completer that returns null gives no completions here; Bukkit falls back to the online
        // player names in that case. A command executor that is also a TabCompleter is not
        // consulted here, while Bukkit uses it when no completer is set.
        if (command != null && command.getTabCompleter() != null) { List<String> values = command.getTabCompleter().onTabComplete(sender, command, words[0], args); return values == null ? List.of() : values; }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return online.values().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
    public ConsoleCommandSender getConsoleSender() { return console; }

    // Players
    /** A player joins at the overworld's 0.5 64 0.5 facing +Z the first time, where they left afterwards. */
    public Player join(String name, boolean op) {
        Player player = known.get(Player.offlineId(name));
        if (player == null) {
            player = new Player(this, name, new Location(worlds.get("world"), 0.5, 64, 0.5));
            known.put(player.getUniqueId(), player);
        }
        player.setOp(op);
        player.setOnline(true);
        online.put(name.toLowerCase(Locale.ROOT), player);
        player.getWorld().addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        player.setOnline(false);
        player.getWorld().removeEntity(player);
        bossBars.forEach(bar -> bar.removePlayer(player));
    }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public Player getPlayer(UUID id) { return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    public Player getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }
    /** Every player who joined since the folder was made; their names are kept in usercache.txt. */
    public OfflinePlayer getOfflinePlayer(UUID id) { return offline(id, knownNames().get(id)); }
    public OfflinePlayer[] getOfflinePlayers() { return knownNames().entrySet().stream().map(e -> offline(e.getKey(), e.getValue())).toArray(OfflinePlayer[]::new); }
    private static OfflinePlayer offline(UUID id, String name) { return new OfflinePlayer() { public String getName() { return name; } public UUID getUniqueId() { return id; } }; }
    /** The names in usercache.txt, with those of the players seen since the start. */
    private Map<UUID, String> knownNames() {
        Map<UUID, String> names = cachedNames();
        known.values().forEach(p -> names.put(p.getUniqueId(), p.getName()));
        return names;
    }
    private File userCache() { return new File(folder, "usercache.txt"); }
    private Map<UUID, String> cachedNames() {
        Map<UUID, String> names = new LinkedHashMap<>();
        try { if (userCache().isFile()) for (String line : Files.readAllLines(userCache().toPath())) { String[] parts = line.split(" ", 2); if (parts.length == 2) names.put(UUID.fromString(parts[0]), parts[1]); } }
        catch (IOException | IllegalArgumentException e) { logger.warning("Cannot read " + userCache() + ": " + e.getMessage()); }
        return names;
    }
    /** Writes the names of every known player to usercache.txt. */
    public void saveUserCache() {
        List<String> lines = knownNames().entrySet().stream().map(e -> e.getKey() + " " + e.getValue()).toList();
        try { folder.mkdirs(); Files.write(userCache().toPath(), lines); } catch (IOException e) { logger.warning("Cannot write " + userCache() + ": " + e.getMessage()); }
    }

    // Worlds and entities
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    public World getWorld(UUID id) { return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null); }
    public Entity getEntity(UUID id) { for (World world : worlds.values()) for (Entity entity : world.getEntities()) if (entity.getUniqueId().equals(id)) return entity; return null; }
    public Entity getEntity(int id) { for (World world : worlds.values()) for (Entity entity : world.getEntities()) if (entity.getEntityId() == id) return entity; return null; }

    // Services
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }
    public BossBar createBossBar(String title, BarColor color, BarStyle style) { BossBar bar = new BossBar(title, color, style); bossBars.add(bar); return bar; }
    public List<BossBar> getBossBars() { return new ArrayList<>(bossBars); }
    public boolean addRecipe(Recipe recipe) { recipes.add(recipe); return true; }
    public List<Recipe> getRecipes() { return new ArrayList<>(recipes); }

    /** One tick: the scheduler's due tasks, every entity's timers, then players pick up the items within a block of them. */
    public void tick() {
        scheduler.tick();
        for (World world : worlds.values()) for (Entity entity : world.getEntities()) entity.tick();
        for (Player player : getOnlinePlayers()) {
            if (player.isDead() || player.getGameMode() == GameMode.SPECTATOR) continue;
            for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), 1.3, 1, 1.3)) {
                if (!(entity instanceof Item item) || item.isDead()) continue;
                Map<Integer, ItemStack> left = player.getInventory().addItem(item.getItemStack());
                if (left.isEmpty()) item.remove(); else item.setItemStack(left.get(0));
            }
        }
    }

    // What a console line caused: items dropped into the world and experience dropped.
    public void recordDrop(ItemStack stack) { drops.add(stack.clone()); }
    public void recordExp(int amount) { exp += amount; }
    public List<ItemStack> takeDrops() { List<ItemStack> copy = new ArrayList<>(drops); drops.clear(); return copy; }
    public int takeExp() { int value = exp; exp = 0; return value; }
}
