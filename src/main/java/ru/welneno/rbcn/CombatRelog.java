/*
 * Tracks player-versus-player combat and enforces it. Any hit where a player, directly or through
 * a projectile they shot, damages another player stamps both with an expiry time in combatUntil. A
 * once-per-second task drops expired entries and tells the player. While an entry is unexpired,
 * commands outside an allow-list are cancelled, and quitting kills the player, marking the UUID in
 * quitDeaths so the following death drops inventory and levels with no message. enable must run
 * first to prepare the config, load settings, register the listener and command and start the
 * timer; /antirelog reload re-reads the file later.
 */
package ru.welneno.rbcn;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Player-vs-player combat timer: tags fighting players, blocks most commands
 * during combat and kills players who quit while tagged.
 */
public final class CombatRelog implements Listener, CommandExecutor {
    private final RBCNPlugin plugin;
    private final File configFile;
    private FileConfiguration config;
    private Logger getLogger() {
        return plugin.getLogger();
    }

    private void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    private FileConfiguration getConfig() {
        return config;
    }

    /**
     * Maps player UUID to the epoch millisecond when their tag ends; being a ConcurrentHashMap,
     * tick can remove entries while iterating without a ConcurrentModificationException.
     */
    private final Map<UUID, Long> combatUntil = new ConcurrentHashMap<>();
    /**
     * Filled only by onQuit and drained only by onDeath, linking a forced kill to the death event
     * it causes.
     */
    private final Set<UUID> quitDeaths = ConcurrentHashMap.newKeySet();

    /**
     * Lowercase command roots with no leading slash, compared against the namespace-free root in
     * onCommand; rebuilt on every loadSettings call.
     */
    private Set<String> allowedCommands;
    private int combatSeconds;
    private String bypassPermission;

    public CombatRelog(RBCNPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "combat-relog.yml");
    }

    /**
     * An existing combat-relog.yml is kept; otherwise it is copied from the sibling
     * AntiRelog/config.yml if present, else from the bundled resource, and any failure becomes an
     * IllegalStateException that aborts enabling.
     */
    public void enable() {
        if (!configFile.exists()) {
            try {
                File legacy = new File(plugin.getDataFolder().getParentFile(), "AntiRelog/config.yml");
                if (legacy.isFile()) {
                    Files.copy(legacy.toPath(), configFile.toPath());
                } else {
                    try (InputStream in = plugin.getResource("combat-relog.yml")) {
                        if (in == null) throw new IllegalStateException("Missing combat-relog.yml");
                        Files.copy(in, configFile.toPath());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot prepare combat config", e);
            }
        }
        // Settings load before listener registration, so handlers never see a null
        // allowedCommands.
        reloadConfig();
        loadSettings();

        Bukkit.getPluginManager().registerEvents(this, plugin);
        // getCommand is called twice and the executor is set only when the command exists.
        if (plugin.getCommand("antirelog") != null) {
            plugin.getCommand("antirelog").setExecutor(this);
        }

        // Expires combat timers once per second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        getLogger().info("AntiRelog enabled. Combat duration: " + combatSeconds + "s");
    }

    private void loadSettings() {
        FileConfiguration cfg = getConfig();
        // Missing key gives 30, and values below 1 are raised to 1, so 0 or -5 both become a
        // 1-second tag.
        combatSeconds = Math.max(1, cfg.getInt("combat-duration-seconds", 30));
        bypassPermission = cfg.getString("bypass-permission", "antirelog.bypass");

        allowedCommands = new HashSet<>();
        for (String raw : cfg.getStringList("allowed-command-roots")) {
            // Null or blank entries are skipped instead of adding an empty root.
            if (raw == null || raw.isBlank()) continue;
            // Lowercases and strips one leading slash, so "/Spawn" is stored as "spawn".
            allowedCommands.add(raw.toLowerCase(Locale.ROOT).replaceFirst("^/", ""));
        }

        // Critical RBCN utilities must stay available even in PvP.
        allowedCommands.add("rbcn");
        allowedCommands.add("alchemy");
        // Ensure RBCN-specific and common chat/service commands keep working
        allowedCommands.addAll(List.of(
                "breakthrough", "power", "walkspeed", "flyspeed", "binds", "board", "rules",
                // Chat / whisper commands
                "ignore", "unignore",
                "msg", "tell", "w", "whisper",
                "reply", "r",
                "m", "pm", "dm", "message",
                "t", "mail",
                "socialspy"
        ));
        // Kept allowed so the reload and status check still work while tagged.
        allowedCommands.add("antirelog");
    }

    // ------------------------------------------------------------------
    // Combat tagging
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        // Hits whose final damage is zero or less start no combat.
        if (event.getFinalDamage() <= 0.0D) return;

        Player attacker = resolvePlayer(event.getDamager());
        // Non-player damagers and self-inflicted hits, such as a player's own arrow, are ignored.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) return;

        // Both sides get a fresh full-length timer on every qualifying hit.
        tag(attacker);
        tag(victim);
    }

    /**
     * Returns the player for direct hits, the shooting player for projectiles, and null for
     * anything else.
     */
    private Player resolvePlayer(Entity entity) {
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    private void tag(Player player) {
        // Multiplying by 1000L keeps the sum in long arithmetic; with 30 seconds at time T the tag
        // ends at T + 30000.
        long until = System.currentTimeMillis() + combatSeconds * 1000L;
        // Checked before the put, so the first hit sends the start message and later hits within
        // the tag send the refresh message.
        boolean wasOutsideCombat = !isInCombat(player.getUniqueId());
        combatUntil.put(player.getUniqueId(), until);
        if (wasOutsideCombat) {
            Lang.send(player, color(getConfig().getString("messages.combat-start", "&cВы вступили в бой! Выход запрещён на &e{seconds}&c сек."))
                    .replace("{seconds}", String.valueOf(combatSeconds)));
        } else {
            Lang.send(player, color(getConfig().getString("messages.combat-refresh", "&cТаймер боя обновлён: &e{seconds}&c сек."))
                    .replace("{seconds}", String.valueOf(combatSeconds)));
        }
    }

    private boolean isInCombat(UUID uuid) {
        Long until = combatUntil.get(uuid);
        return until != null && until > System.currentTimeMillis();
    }

    private void tick() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> it = combatUntil.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            if (entry.getValue() > now) continue;

            UUID uuid = entry.getKey();
            // The two-argument remove succeeds only if the stored value is unchanged, so a player
            // re-tagged after the read keeps the newer timer and gets no end message.
            if (!combatUntil.remove(uuid, entry.getValue())) continue;

            // Offline players' expired entries are removed silently.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getUniqueId().equals(uuid)) {
                    Lang.send(player, color(getConfig().getString("messages.combat-end", "&aВы вышли из режима боя.")));
                    break;
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Quit punishment
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // An expired leftover entry is cleared for players leaving outside combat.
        if (!isInCombat(uuid)) {
            combatUntil.remove(uuid);
            return;
        }

        // Marked before the kill so onDeath can recognise the death this kill causes.
        quitDeaths.add(uuid);
        Lang.send(player, color(getConfig().getString("messages.quit-death", "&cВы вышли во время боя и были убиты!")));

        // Throwable is caught so a failed kill only logs a warning and the tag is still cleared.
        try {
            player.setHealth(0.0D);
        } catch (Throwable t) {
            getLogger().log(Level.WARNING, "Could not kill combat-logging player " + player.getName(), t);
        }

        combatUntil.remove(uuid);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        UUID uuid = event.getEntity().getUniqueId();
        // remove both tests and consumes the mark, so ordinary deaths keep their normal drops and
        // message.
        if (quitDeaths.remove(uuid)) {
            // Players killed for quitting in combat drop inventory and levels, with no death message.
            event.setKeepInventory(false);
            event.setKeepLevel(false);
            event.setDeathMessage(null);
        }
        // Any death ends the player's combat tag.
        combatUntil.remove(uuid);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!isInCombat(player.getUniqueId())) return;
        // The bypass applies only when a non-blank permission is configured and the player has it.
        if (bypassPermission != null && !bypassPermission.isBlank() && player.hasPermission(bypassPermission)) return;

        String message = event.getMessage();
        // Messages shorter than two characters, such as a bare "/", pass through.
        if (message == null || message.length() < 2) return;

        // Takes the first word after the slash, lowercased; "/Essentials:TPA bob" gives
        // "essentials:tpa", and the part after the first colon, "tpa", is what is checked.
        String root = message.substring(1).trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        int colon = root.indexOf(':');
        String plain = colon >= 0 ? root.substring(colon + 1) : root;
        if (allowedCommands.contains(plain)) return;

        event.setCancelled(true);
        Lang.send(player, color(getConfig().getString("messages.command-blocked", "&cНельзя использовать эту команду во время боя! Осталось &e{seconds}&c сек."))
                .replace("{seconds}", String.valueOf(remaining(player.getUniqueId()))));
    }

    /**
     * Rounds up to whole seconds, so 1200 ms left reports 2; no entry or an expired one reports 0.
     */
    private int remaining(UUID uuid) {
        Long until = combatUntil.get(uuid);
        if (until == null) return 0;
        return (int) Math.max(0L, Math.ceil((until - System.currentTimeMillis()) / 1000.0D));
    }

    private String color(String text) {
        // Every ampersand becomes the section sign, including literal ones, and null becomes an
        // empty string.
        return text == null ? "" : text.replace('&', '§');
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only an exact single "reload" argument reloads, and only with antirelog.admin; anything
        // else shows help.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("antirelog.admin")) {
                Lang.send(sender, color("&cНедостаточно прав."));
                return true;
            }
            reloadConfig();
            loadSettings();
            Lang.send(sender, color("&aКонфигурация боевого режима RBCN перезагружена."));
            return true;
        }

        Lang.send(sender, color("&eRBCN &7— боевой режим и защита от выхода из PvP"));
        Lang.send(sender, color("&7/antirelog reload &f— перезагрузить конфигурацию"));
        // Only players get the status line, computed from the same remaining-seconds rounding.
        if (sender instanceof Player player) {
            int remaining = remaining(player.getUniqueId());
            Lang.send(sender, color(remaining > 0 ? "&cВы в бою. Осталось: &e" + remaining + " сек." : "&aВы не в бою."));
        }
        return true;
    }

}
