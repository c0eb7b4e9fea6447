/*
 * Keeps a per-player ignore list and applies it to public chat, to the plugin's own private
 * messages and replies, and to the namespaced vanilla private-message commands. Each owner's list
 * is loaded from a YAML file on first use and cached; the commands change the cached set and then
 * write it back. Message and reply share a last-correspondent map, so reply only works after a
 * message has passed between the two players while the server runs.
 */
package ru.welneno.rbcn;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/** Персональный список игнорирования, листенер чата и личные сообщения. */
public final class ChatPrivacy implements Listener {
    private final RBCNPlugin plugin;
    private final File folder;
    /**
     * Maps an owner to the UUIDs they ignore; only the ignored(UUID) helper fills it, and both
     * maps are concurrent because the chat listener runs off the main thread.
     */
    private final Map<UUID, Set<UUID>> ignored = new ConcurrentHashMap<>();
    /**
     * Records the last exchange in both directions and is kept only in memory, so it is empty
     * after a restart.
     */
    private final Map<UUID, UUID> lastCorrespondent = new ConcurrentHashMap<>();

    ChatPrivacy(RBCNPlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "ignored");
        folder.mkdirs();
    }

    /**
     * computeIfAbsent loads each owner's file at most once; entries that are not valid UUIDs are
     * skipped silently, and a missing file gives an empty set that the next save creates.
     */
    private Set<UUID> ignored(UUID player) {
        return ignored.computeIfAbsent(player, id -> {
            Set<UUID> result = ConcurrentHashMap.newKeySet();
            File file = new File(folder, id + ".yml");
            if (file.isFile()) {
                for (String text : YamlConfiguration.loadConfiguration(file).getStringList("players")) {
                    try { result.add(UUID.fromString(text)); } catch (IllegalArgumentException ignored) {}
                }
            }
            return result;
        });
    }

    /**
     * Overwrites the owner's whole file with the cached set, sorted for stable output; on an IO
     * failure it only logs, so the change stays in memory until the next successful save.
     */
    private void save(UUID player) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("players", ignored(player).stream().map(UUID::toString).sorted().toList());
        try { yaml.save(new File(folder, player + ".yml")); }
        catch (IOException ex) { plugin.getLogger().warning("Cannot save ignore list for " + player + ": " + ex.getMessage()); }
    }

    public void ignore(Player player, String[] args) {
        if (args.length != 1) {
            Lang.send(player, "§e/ignore <ник|list|clear>");
            return;
        }

        UUID owner = player.getUniqueId();
        Set<UUID> list = ignored(owner);
        // The keywords are checked first, so a player actually named list or clear cannot be
        // ignored through this command.
        if (args[0].equalsIgnoreCase("list")) {
            if (list.isEmpty()) {
                Lang.send(player, "§7Список игнорирования пуст.");
                return;
            }
            Lang.send(player, "§6Игнорируются: " + String.join("§7, §e", list.stream()
                    .map(uuid -> {
                        // A name unknown to the server is shown as the raw UUID instead.
                        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
                        return offline.getName() == null ? uuid.toString() : offline.getName();
                    }).toList()));
        } else if (args[0].equalsIgnoreCase("clear")) {
            list.clear();
            save(owner);
            Lang.send(player, "§aСписок игнорирования очищен.");
        } else {
            // Looks for an exact online name first, then scans known offline profiles
            // case-insensitively, taking the first match.
            OfflinePlayer target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                for (OfflinePlayer offline : Bukkit.getOfflinePlayers())
                    if (offline.getName() != null && offline.getName().equalsIgnoreCase(args[0])) { target = offline; break; }
            }
            if (target == null) {
                Lang.send(player, "§cИгрок не найден в известных серверу профилях.");
            } else if (target.getUniqueId().equals(owner)) {
                Lang.send(player, "§cНельзя игнорировать себя.");
            } else if (!list.add(target.getUniqueId())) {
                Lang.send(player, "§eИгрок " + target.getName() + " уже игнорируется. Для отмены: /unignore " + target.getName());
            } else {
                save(owner);
                Lang.send(player, "§aСообщения игрока " + target.getName() + " скрыты. Вернуть: /unignore " + target.getName());
            }
        }
    }

    public void unignore(Player player, String[] args) {
        if (args.length != 1) {
            Lang.send(player, "§e/unignore <ник>");
            return;
        }
        UUID owner = player.getUniqueId();
        Set<UUID> list = ignored(owner);
        OfflinePlayer target = Bukkit.getPlayerExact(args[0]);
        // Uses the same name lookup as ignore; there is no self check because removing yourself
        // just reports not found in the list.
        if (target == null)
            for (OfflinePlayer offline : Bukkit.getOfflinePlayers())
                if (offline.getName() != null && offline.getName().equalsIgnoreCase(args[0])) { target = offline; break; }
        if (target == null) {
            Lang.send(player, "§cИгрок не найден в известных серверу профилях.");
        } else if (!list.remove(target.getUniqueId())) {
            Lang.send(player, "§eИгрок " + target.getName() + " не находится в списке игнорирования.");
        } else {
            save(owner);
            Lang.send(player, "§aСообщения игрока " + target.getName() + " снова видны.");
        }
    }

    public void message(Player source, String[] args) {
        if (args.length < 2) {
            Lang.send(source, "§e/msg <ник> <сообщение>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            Lang.send(source, "§cИгрок не в сети.");
        } else if (ignored(target.getUniqueId()).contains(source.getUniqueId())) {
            Lang.send(source, "§7Сообщение не доставлено: игрок не принимает ваши сообщения.");
        } else {
            // Everything after the name is joined with single spaces, e.g. Bob hi there gives hi
            // there.
            String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            source.sendMessage(Lang.text(source, "§7[§dЯ → ") + target.getName() + "§7] §f" + text);
            target.sendMessage("§7[§d" + source.getName() + Lang.text(target, " → Я§7] §f") + text);
            // Both directions are stored so either player can answer with reply.
            lastCorrespondent.put(source.getUniqueId(), target.getUniqueId());
            lastCorrespondent.put(target.getUniqueId(), source.getUniqueId());
        }
    }

    public void reply(Player source, String[] args) {
        if (args.length == 0) { Lang.send(source, "§e/r <сообщение>"); return; }
        UUID correspondent = lastCorrespondent.get(source.getUniqueId());
        // getPlayer returns null for an offline correspondent, which is treated the same as having
        // none.
        Player target = correspondent == null ? null : Bukkit.getPlayer(correspondent);
        if (target == null) { Lang.send(source, "§cНет доступного собеседника."); return; }
        // Prepends the stored name, e.g. ok becomes Bob ok, so message repeats the ignore check
        // and refreshes both correspondent entries.
        String[] redirected = new String[args.length + 1];
        redirected[0] = target.getName();
        System.arraycopy(args, 0, redirected, 1, args.length);
        message(source, redirected);
    }

    /** Убирает из получателей обычного чата тех, кто игнорирует отправителя. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void chat(AsyncPlayerChatEvent event) {
        UUID sender = event.getPlayer().getUniqueId();
        // Filters each recipient by its own list; a recipient whose list is not cached yet is read
        // from disk during this call.
        event.getRecipients().removeIf(receiver -> ignored(receiver.getUniqueId()).contains(sender));
    }

    /** Блокирует ванильные алиасы msg/tell/w, если получатель игнорирует отправителя. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void legacyPrivateMessages(PlayerCommandPreprocessEvent event) {
        // A limit of three splits the input into label, target and the rest, e.g. /minecraft:tell
        // Bob hi there; fewer parts means no message text, so the command is left alone.
        String[] args = event.getMessage().split("\\s+", 3);
        if (args.length < 3) return;
        String label = args[0].toLowerCase(Locale.ROOT);
        // Only the namespaced labels are matched, compared in lower case with the root locale.
        if (!Set.of("/minecraft:msg", "/minecraft:tell", "/minecraft:w").contains(label)) return;
        Player target = Bukkit.getPlayerExact(args[1]);
        // An offline or unknown target lets the command pass through unchanged.
        if (target != null && ignored(target.getUniqueId()).contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            Lang.send(event.getPlayer(), "§7Сообщение не доставлено: игрок не принимает ваши сообщения.");
        }
    }
}
