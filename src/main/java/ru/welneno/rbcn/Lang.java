package ru.welneno.rbcn;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Per-player interface language. The plugin's texts are written in Russian; for players who chose
 * another language every known Russian phrase in a message is replaced by its translation from
 * /lang/&lt;language&gt;.txt, so messages built from fixed phrases and numbers translate as well.
 * Phrases that are not listed stay Russian.
 */
public final class Lang {
    private Lang() {}

    /** The default language: texts are shown as written. */
    private static final String RUSSIAN = "rus";
    private static final Set<String> LANGUAGES = Set.of("eng", RUSSIAN, "chinese");

    /** Chosen languages by player; the chat listener may read it off the main thread. */
    private static final Map<UUID, String> CHOICES = new ConcurrentHashMap<>();

    /** Translations by language, replaced as a whole by {@link #init()}. Russian has none. */
    private static volatile Map<String, Translation> translations = Map.of();

    /**
     * One language's phrase table and the pattern that finds its phrases. The pattern tries the
     * longest phrases first, and a phrase only matches where no Cyrillic letter touches it on
     * either side, so "ранг" does not hit inside "ранга" while a colour code such as "§b" right
     * before a phrase does not block it.
     */
    private record Translation(Map<String, String> phrases, Pattern pattern) {
        static Translation of(Map<String, String> phrases) {
            String alternation = phrases.keySet().stream()
                    .sorted(Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder()))
                    .map(Pattern::quote)
                    .collect(Collectors.joining("|"));
            return new Translation(Map.copyOf(phrases),
                    Pattern.compile("(?<!\\p{IsCyrillic})(?:" + alternation + ")(?!\\p{IsCyrillic})"));
        }

        String apply(String text) {
            if (text == null || text.isEmpty()) return text;
            return pattern.matcher(text).replaceAll(match -> Matcher.quoteReplacement(phrases.get(match.group())));
        }
    }

    /**
     * Loads the translation resources and forgets all earlier per-player choices. A missing or
     * unreadable resource throws, which keeps the plugin from enabling.
     */
    public static void init() {
        Map<String, Translation> loaded = new HashMap<>();
        loaded.put("eng", load("/lang/eng.txt"));
        loaded.put("chinese", load("/lang/chinese.txt"));
        translations = Map.copyOf(loaded);
        CHOICES.clear();
    }

    /**
     * Reads one resource: UTF-8, one "Russian phrase&lt;TAB&gt;translation" per line; blank lines and
     * lines starting with # are skipped. The translation is taken verbatim, spaces included.
     */
    private static Translation load(String path) {
        Map<String, String> phrases = new HashMap<>();
        try (InputStream in = Lang.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing translation resource " + path);
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                int tab = line.indexOf('\t');
                if (!line.isBlank() && !line.startsWith("#") && tab > 0) phrases.put(line.substring(0, tab), line.substring(tab + 1));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read translation resource " + path, ex);
        }
        return Translation.of(phrases);
    }

    /**
     * Records a player's language. A null or unknown value removes the choice, which means
     * Russian.
     */
    public static void set(UUID id, String language) {
        if (id == null) return;
        if (valid(language)) CHOICES.put(id, normalize(language));
        else CHOICES.remove(id);
    }

    /** True for eng, rus and chinese in any case. */
    public static boolean valid(String value) {
        return value != null && LANGUAGES.contains(normalize(value));
    }

    /** The canonical lower-case form of a language name. */
    public static String normalize(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    /** The translation for a player's language, or null when texts stay as written. */
    private static Translation translation(UUID id) {
        String language = CHOICES.get(id);
        return language == null || language.equals(RUSSIAN) ? null : translations.get(language);
    }

    /**
     * The text in the sender's language. The console and other non-player senders, players
     * without a recorded choice and players who chose Russian get it unchanged.
     */
    public static String text(CommandSender sender, String text) {
        if (!(sender instanceof Player player)) return text;
        Translation translation = translation(player.getUniqueId());
        return translation == null ? text : translation.apply(text);
    }

    public static void send(CommandSender sender, String message) {
        sender.sendMessage(text(sender, message));
    }

    /** Sends the message to every online player in that player's language. */
    public static void broadcast(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) send(player, message);
    }

    /**
     * Translates the display names and lore of every item in the inventory, then opens it. The
     * items are only rewritten when the player's language is not Russian.
     */
    public static void open(Player player, Inventory inventory) {
        Translation translation = translation(player.getUniqueId());
        if (translation != null) {
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack item = inventory.getItem(i);
                if (item == null || !item.hasItemMeta()) continue;
                ItemMeta meta = item.getItemMeta();
                if (meta.hasDisplayName()) meta.setDisplayName(translation.apply(meta.getDisplayName()));
                List<String> lore = meta.getLore();
                if (lore != null) {
                    List<String> translated = new ArrayList<>(lore.size());
                    for (String line : lore) translated.add(translation.apply(line));
                    meta.setLore(translated);
                }
                item.setItemMeta(meta);
                inventory.setItem(i, item);
            }
        }
        player.openInventory(inventory);
    }
}
