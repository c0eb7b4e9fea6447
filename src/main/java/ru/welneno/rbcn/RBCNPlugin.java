/*
 * The plugin's entry class builds every game subsystem on enable, wires its commands and
 * listeners, and drives the subsystems from a set of repeating scheduler tasks. It also keeps
 * per-player data and cooldowns in memory and writes them to YAML files. onEnable runs in a fixed
 * order: config migration and validation, loading state.yml, constructing the subsystems (each
 * receives this plugin), loading their saved parts, then registering handlers. Only after that is
 * ready set, and onDisable checks ready before it saves anything. Player data is loaded lazily by
 * data(), saved every 10 seconds, and dropped once a departed player has been saved; world state
 * is flushed every minute.
 */
package ru.welneno.rbcn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class RBCNPlugin extends JavaPlugin {
    /**
     * Subsystems are public so they can reach each other through the plugin. They are assigned in
     * onEnable and stay null if enable fails before their construction.
     */
    public Items items; public Cultivation cultivation; public Alchemy alchemy;
    public Souls souls; public Flames flames; public Techniques techniques; public Effects effects;
    public HelpMenus help; public AntiCheat antiCheat; public ProfileSidebar sidebar;
    public YamlConfiguration state; public ChatPrivacy chatPrivacy; public CultivationMovement movement;
    /**
     * These catalogues are built when the plugin object is created, before onEnable runs.
     */
    public final List<Rules.Pill> pills = Rules.pills();
    public final List<Rules.Technique> techniqueList = Rules.techniques();
    /**
     * In-memory player cache. data() fills it, and the periodic save task empties entries for
     * players who are offline.
     */
    private final Map<UUID, PlayerData> players = new HashMap<>();
    /**
     * Per player, maps an action id to its expiry time in epoch milliseconds. It is never written
     * to disk, and forget clears it.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    public final Map<UUID, Long> pendingBinds = new ConcurrentHashMap<>();
    public CombatRelog combatRelog;
    private File playerDirectory, stateFile;
    /**
     * Becomes true only after onEnable has completed without an exception.
     */
    private boolean ready;

    @Override public void onEnable() {
        // The whole enable sequence sits in one try, so any failure disables the plugin with ready
        // false, leaving existing save files untouched.
        try {
        Lang.init();
        saveDefaultConfig();
        // Migration runs before validation so that migrated values are checked too.
        migrateBalanceConfig();
        validateConfig();
        playerDirectory = new File(getDataFolder(), "players");
        stateFile = new File(getDataFolder(), "state.yml"); state = new YamlConfiguration();
        // A malformed state.yml throws here and aborts enable, instead of starting with an empty
        // state that a later flush would write over the file.
        if (stateFile.exists()) state.load(stateFile);
        items = new Items(this); cultivation = new Cultivation(this); alchemy = new Alchemy(this);
        // Every subsystem is constructed before alchemy, souls and flames load their saved parts.
        souls = new Souls(this); antiCheat = new AntiCheat(this); flames = new Flames(this); techniques = new Techniques(this); effects = new Effects(this); help = new HelpMenus(this); sidebar = new ProfileSidebar(this); chatPrivacy = new ChatPrivacy(this); movement = new CultivationMovement(this); alchemy.load(); souls.load();
        flames.load(); exportCatalogues(); items.recipes();
        Commands commands = new Commands(this);
        for (String name : List.of("rbcn", "alchemy", "breakthrough", "power", "binds", "flyspeed", "walkspeed", "windmode", "board", "rules", "ignore", "unignore", "msg", "reply")) {
            // A command missing from plugin.yml becomes an exception naming it, which the outer
            // catch turns into a disabled plugin.
            PluginCommand command = Objects.requireNonNull(getCommand(name), "Missing command " + name);
            command.setExecutor(commands); command.setTabCompleter(commands);
        }
        Bukkit.getPluginManager().registerEvents(new Events(this), this);
        Bukkit.getPluginManager().registerEvents(antiCheat, this);
        Bukkit.getPluginManager().registerEvents(chatPrivacy, this);
        Bukkit.getPluginManager().registerEvents(movement, this);
        Bukkit.getPluginManager().registerEvents(new EffectiveHealth(this), this);
        Bukkit.getPluginManager().registerEvents(new InstantNetherPortals(this), this);
        combatRelog = new CombatRelog(this); combatRelog.enable();
        ready = true;
        // Players already online when the plugin enables get their data loaded and their state
        // applied here, since no join event fires for them.
        for (Player player : Bukkit.getOnlinePlayers()) { data(player); items.refreshTechniqueInventory(player); souls.enforce(player); cultivation.apply(player); movement.update(player); }
        // Runs every second; cultivation and movement refresh every 5 runs, soul minutes count every 60 runs.
        new BukkitRunnable() {
            int count;
            @Override public void run() {
                cultivation.tick(); alchemy.tick(); flames.tick();
                // The action bar rounds both values up, so 17.2 of 40.0 shows as 18/40. Dead
                // players and those without a max-health attribute are skipped.
                for (Player player : Bukkit.getOnlinePlayers()) if (player.getAttribute(Attribute.MAX_HEALTH) != null && !player.isDead()) player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText("§c❤ §f" + (int) Math.ceil(EffectiveHealth.logicalCurrent(RBCNPlugin.this, player)) + "§7/§f" + (int) Math.ceil(EffectiveHealth.maximum(RBCNPlugin.this, player)) + " HP"));
                if (++count % 5 == 0) for (Player player : Bukkit.getOnlinePlayers()){cultivation.apply(player);movement.update(player);}
                if (count % 60 == 0) for (Player player : Bukkit.getOnlinePlayers()) {
                    PlayerData data = data(player);
                    // One soul minute per 60 one-second runs, counted only for living, non-spirit
                    // players in survival mode.
                    if (!data.spirit && !data.dead && player.getGameMode() == GameMode.SURVIVAL) data.soulMinutes++;
                    if (data.stars > 1) data.deathAtOne = false;
                }
            }
        }.runTaskTimer(this, 20L, 20L);
        // Every 200 ticks (10 s). Iterates a copy of the keys so the map can change while saving;
        // a player who has left is dropped from memory once saved.
        getServer().getScheduler().runTaskTimer(this, () -> { for (UUID id : new ArrayList<>(players.keySet())) if (save(id) && Bukkit.getPlayer(id) == null) { players.remove(id); Lang.set(id, null); } }, 200L, 200L);
        // Every 1200 ticks (60 s). Failures are caught and logged rather than thrown out of the
        // task.
        getServer().getScheduler().runTaskTimer(this, () -> { try { flushState(); } catch (Exception e) { getLogger().log(Level.SEVERE, "World state save failed", e); } }, 1200L, 1200L);
        // Runs every tick. Movement is updated for all players, but flight speed only for rank 8
        // and above in survival or adventure.
        new BukkitRunnable() { @Override public void run() { for (Player player : Bukkit.getOnlinePlayers()) { movement.update(player); if (player.getGameMode() != GameMode.SURVIVAL && player.getGameMode() != GameMode.ADVENTURE) continue; PlayerData data = data(player); if (data.rank >= 8) cultivation.updateFlightSpeed(player, data); } } }.runTaskTimer(this, 1L, 1L);
        // Periods in ticks: sidebar every 40, alchemy labels every 100, rings every 10, power arcs
        // every 3, rifts every 2.
        new BukkitRunnable() { @Override public void run() { for (Player player : Bukkit.getOnlinePlayers()) sidebar.update(player); } }.runTaskTimer(this, 20L, 40L);
        new BukkitRunnable() { @Override public void run() { alchemy.updateLabels(); } }.runTaskTimer(this, 40L, 100L);
        new BukkitRunnable() { @Override public void run() { effects.rings(); } }.runTaskTimer(this, 10L, 10L);
        new BukkitRunnable() { @Override public void run() { effects.powerArcs(); } }.runTaskTimer(this, 1L, 3L);
        new BukkitRunnable() { @Override public void run() { effects.tickRifts(); } }.runTaskTimer(this, 2L, 2L);
        getLogger().info("RBCN enabled: 12 combat ranks, 300 pill recipes, 1000 techniques, 23 flames. DeepWorld removed by request.");
        } catch (Exception e) { getLogger().log(Level.SEVERE, "Cannot enable RBCN. Existing save files have not been replaced.", e); ready = false; Bukkit.getPluginManager().disablePlugin(this); }
    }
    /**
     * Rewrites old defaults only. target-hours is replaced with 80 when it reads exactly 650,
     * which includes a missing key since 650 is the fallback. permadeath is turned off when it is
     * true or missing.
     */
    private void migrateBalanceConfig() {
        boolean changed = false;
        if (getConfig().getDouble("progression.target-hours", 650.0) == 650.0) { getConfig().set("progression.target-hours", 80.0); changed = true; }
        if (getConfig().getBoolean("souls.permadeath", true)) { getConfig().set("souls.permadeath", false); changed = true; }
        List<String> rules = getConfig().getStringList("server-rules.lines");
        // The rules list is replaced only when it matches the old nine-line default, recognised by
        // two marker phrases in its first and sixth lines, so customised lists are kept. If the
        // bundled config.yml cannot be read or holds no lines, the list is left unchanged.
        if (rules.size() == 9 && rules.get(0).contains("Уважайте игроков") && rules.get(5).contains("обходите наказания")) {
            List<String> replacement = new ArrayList<>();
            try (InputStream input = getResource("config.yml")) { if (input != null) replacement = YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8)).getStringList("server-rules.lines"); } catch (Exception e) { getLogger().warning("Cannot migrate default server rules: " + e.getMessage()); }
            if (!replacement.isEmpty()) { getConfig().set("server-rules.lines", replacement); changed = true; }
        }
        // The config file is written only when a value actually changed.
        if (changed) saveConfig();
    }
    /**
     * A thrown IllegalArgumentException aborts onEnable. The first group must be finite and above
     * zero. The second group accepts the inclusive range 0 to 1, so 0.0 and 1.0 pass and 1.5
     * fails.
     */
    private void validateConfig() {
        for (String path : List.of("progression.target-hours", "progression.xp-per-hour", "breakthrough.time-multiplier", "alchemy.time-multiplier", "flames.absorption-time-multiplier"))
            if (!Double.isFinite(getConfig().getDouble(path)) || getConfig().getDouble(path) <= 0) throw new IllegalArgumentException(path + " must be positive");
        for (String path : List.of("alchemy.explosion-chance", "flames.absorption-damage-chance-per-second", "loot.herb-chance", "loot.technique-chance"))
            if (getConfig().getDouble(path) < 0 || getConfig().getDouble(path) > 1) throw new IllegalArgumentException(path + " must be between 0 and 1");
    }
    @Override public void onDisable() {
        if (!ready) return; // Never overwrite corrupt saves with an empty state.
        // A failed save is logged, so the players below are still restored; ready is cleared so a
        // later call does not save again.
        try { saveAll(); } catch (Exception e) { getLogger().log(Level.SEVERE, "World state save failed", e); } finally { ready = false; }
        // After saving, live changes to online players are undone so that nothing from the plugin
        // stays on them once it stops.
        for (Player player : Bukkit.getOnlinePlayers()) { souls.unlink(player); cultivation.cleanup(player); movement.restore(player); }
        sidebar.close(); alchemy.closeLabels(); flames.close();
    }
    public PlayerData data(Player player) { return data(player.getUniqueId()); }
    /**
     * On first access, loads players/<uuid>.yml. A read failure is rethrown as
     * IllegalStateException, and computeIfAbsent then stores no entry, so the next call tries
     * again. Every call reapplies the player's language and, at rank 11, grants the burning
     * technique and all rank-11 techniques.
     */
    public PlayerData data(UUID id) {
        PlayerData data = players.computeIfAbsent(id, key -> {
            try { return PlayerData.load(key, new File(playerDirectory, key + ".yml")); }
            catch (Exception e) { throw new IllegalStateException("Player save could not be read: " + key, e); }
        });
        Lang.set(id, data.language);
        if (data.rank == 11) { data.burningTechnique = true; for (Rules.Technique technique : techniqueList) if (technique.requiredRank() == 11) data.knownTechniques.add(technique.id()); }
        return data;
    }
    public void save(Player player) { save(player.getUniqueId()); }
    /**
     * Failures are logged and return false, not thrown, so one bad save does not stop the periodic
     * loop. Players not in memory are skipped.
     */
    public boolean save(UUID id) { try { PlayerData data = players.get(id); if (data != null) data.save(playerDirectory); return true; } catch (Exception e) { getLogger().log(Level.SEVERE, "Could not save player " + id, e); return false; } }
    /**
     * Alchemy, souls and flames first write their data into the shared state config; the whole
     * file is then written through PlayerData.atomic. An I/O failure is rethrown unchecked. The
     * method returns early when state was never created.
     */
    public void flushState() { if (state == null) return; alchemy.write(); souls.write(); flames.write(); try { PlayerData.atomic(state, stateFile); } catch (IOException e) { throw new IllegalStateException("Cannot save RBCN world state", e); } }
    /**
     * A player save failure is only logged by save(id), but a world state failure propagates to
     * the caller.
     */
    public void saveAll() { for (UUID id : players.keySet()) save(id); flushState(); }
    /**
     * A player with no recorded entry falls back to expiry 0, so they are never cooling down.
     */
    public boolean coolingDown(Player player, String id) { Map<String, Long> map = cooldowns.get(player.getUniqueId()); return map != null && map.getOrDefault(id, 0L) > System.currentTimeMillis(); }
    /**
     * Checks and sets in one call, and an active cooldown is not extended. For example, at time
     * 1000 a call with 3000 stores 4000; a call at 2500 returns false, and one at 4000 returns
     * true because the expiry must be strictly greater than now.
     */
    public boolean cooldown(Player player, String id, long millis) { if (coolingDown(player, id)) return false; cooldowns.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>()).put(id, System.currentTimeMillis() + millis); return true; }
    public void forget(Player player) { cooldowns.remove(player.getUniqueId()); pendingBinds.remove(player.getUniqueId()); }
    /**
     * Marks custom inventories with a kind and page so that handlers can recognise them. menu()
     * assigns the inventory right after construction, so getInventory returns null before then.
     */
    public static final class Menu implements InventoryHolder {
        public final String kind; public final int page; private Inventory inventory;
        public Menu(String kind, int page) { this.kind = kind; this.page = page; }
        @Override public Inventory getInventory() { return inventory; }
    }
    /**
     * Except for help- menus, every slot gets decorative glass. Its colour index is (row + column
     * / 2) mod 9, so slot 13 (row 1, column 4) gets index 3, light blue. Only menus larger than 27
     * slots get a blue bottom row; in a 54-slot menu that is slots 45 to 53.
     */
    public Inventory menu(Player player, String kind, int page, String titleKey, int size) {
        Menu holder = new Menu(kind, page); holder.inventory = Bukkit.createInventory(holder, size, Lang.text(player, titleKey));
        if (!kind.startsWith("help-")) {
            Material[] palette = {Material.PURPLE_STAINED_GLASS_PANE, Material.MAGENTA_STAINED_GLASS_PANE, Material.PINK_STAINED_GLASS_PANE, Material.LIGHT_BLUE_STAINED_GLASS_PANE, Material.CYAN_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE, Material.YELLOW_STAINED_GLASS_PANE, Material.ORANGE_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE};
            for (int i = 0; i < size; i++) {
                Material material = i >= size - 9 && size > 27 ? Material.BLUE_STAINED_GLASS_PANE : palette[(i / 9 + (i % 9 / 2)) % palette.length];
                ItemStack glass = new ItemStack(material); ItemMeta meta = glass.getItemMeta(); meta.setDisplayName("§8✦ §dRBCN §8✦"); glass.setItemMeta(meta); holder.inventory.setItem(i, glass);
            }
        }
        return holder.inventory;
    }
    public void binds(Player player) {
        Inventory inventory = menu(player, "binds", 0, "RBCN · Книги-бинды", 27);
        // Slots 11 and 15 replace glass in the middle row of the 27-slot menu.
        inventory.setItem(11, items.make(Material.WRITABLE_BOOK, "Создать книгу", "menu", 0, "§7Нажмите и введите команду в чат", "§7Команда выполняется с вашими правами"));
        inventory.setItem(15, items.make(Material.BARRIER, "Отменить ввод", "menu", 0));
        Lang.open(player, inventory);
    }
    /**
     * Trims the input and strips one leading slash before checking for 1 to 240 characters with no
     * control characters, so line breaks are rejected. Spirit or dead players silently get no
     * book.
     */
    public void createBind(Player player, String raw) {
        String command = raw.trim(); if (command.startsWith("/")) command = command.substring(1);
        if (command.isBlank() || command.length() > 240 || command.chars().anyMatch(Character::isISOControl)) { Lang.send(player, "§cКоманда должна содержать 1–240 символов без переносов строк."); return; }
        if (data(player).spirit || data(player).dead) return;
        items.give(player, items.bind(command)); Lang.send(player, "§aКнига-бинд создана.");
    }
    /**
     * Rewrites three reference YAML files on every enable. Each recipe lists herbA twice and herbB
     * once. Pills with id 296 and above need one dragon egg, the rest two of their material.
     * rank-required is requiredRank + 1, so 11 is written as 12. Herb ids run from 1 to 50.
     */
    private void exportCatalogues() throws IOException {
        YamlConfiguration recipes = new YamlConfiguration(), techniquesFile = new YamlConfiguration(), herbsFile = new YamlConfiguration();
        for (Rules.Pill pill : pills) { String p = "recipes." + pill.id() + "."; recipes.set(p + "name", pill.name()); recipes.set(p + "rank", pill.rank()); recipes.set(p + "seconds", pill.seconds()); recipes.set(p + "herbs", List.of(pill.herbA(), pill.herbA(), pill.herbB())); recipes.set(p + "core-rank", pill.core()); recipes.set(p + "material", pill.id() >= 296 ? "DRAGON_EGG" : pill.material()); recipes.set(p + "material-amount", pill.id() >= 296 ? 1 : 2); }
        for (Rules.Technique technique : techniqueList) { String p = "techniques." + technique.id() + "."; techniquesFile.set(p + "name", technique.name()); techniquesFile.set(p + "class", Rules.TECH_TIERS[technique.tier()]); techniquesFile.set(p + "variant", technique.variant()); techniquesFile.set(p + "description", technique.description()); techniquesFile.set(p + "type", Rules.techniqueType(technique.kind())); techniquesFile.set(p + "rank-required", technique.requiredRank() + 1); techniquesFile.set(p + "kind", technique.kind()); techniquesFile.set(p + "power", technique.power()); techniquesFile.set(p + "cooldown-seconds", technique.cooldown()); techniquesFile.set(p + "qi", technique.qi()); techniquesFile.set(p + "poison-type", technique.poisonType()); }
        for (int id = 1; id <= 50; id++) herbsFile.set("herbs." + id, Rules.herbName(id));
        PlayerData.atomic(recipes, new File(getDataFolder(), "catalogue-recipes.yml"));
        PlayerData.atomic(techniquesFile, new File(getDataFolder(), "catalogue-techniques.yml"));
        PlayerData.atomic(herbsFile, new File(getDataFolder(), "catalogue-herbs.yml"));
    }
}
