/*
 * Tests the plugin's lifecycle against the files it writes. Enabling writes the config and
 * catalogue files and migrates old default values. Stop and autosave write the player and state
 * saves. An invalid config or unparseable state keeps the plugin disabled without touching the
 * saves, and an unparseable player save is never overwritten. Each test builds a Harness over a
 * temporary folder, often after writing YAML under plugins/RBCN. A second Harness over the same
 * folder acts as a restart. refused requires both a disabled plugin and a SEVERE enable failure
 * among the startup lines.
 */
package ru.welneno.rbcn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir Path folder;

    /**
     * A nine-line server-rules list in the shape of old defaults. On enable the full list is
     * replaced by the current four-line rules. A copy missing its last line is kept as it is.
     */
    private static final String OLD_RULES = "server-rules:\n  lines:\n    - '&a1. Уважайте игроков'\n    - '2'\n    - '3'\n    - '4'\n    - '5'\n    - '&a6. Не обходите наказания'\n    - '7'\n    - '8'\n    - '9'\n";

    /**
     * Requires both conditions, so a plugin that is disabled for some other reason, or that logs
     * the message yet stays enabled, does not count as refused.
     */
    private static boolean refused(Harness server) {
        return !server.plugin.isEnabled() && server.started.stream().anyMatch(line -> line.startsWith("[SEVERE] Cannot enable RBCN"));
    }

    @Test void enablesWritesCataloguesAndSavesOnStop() throws Exception {
        Path data = folder.resolve("plugins/RBCN");
        Files.createDirectories(data);
        // Writes an old target-hours value and the old rules before the first enable, so the test
        // can check the migration.
        Files.writeString(data.resolve("config.yml"), "progression:\n  target-hours: 650\n" + OLD_RULES);
        Harness server = new Harness(folder);
        assertTrue(server.started.stream().anyMatch(line -> line.startsWith("[INFO] RBCN enabled")), server.started.toString());
        // Enabling creates every one of these files, even though only config.yml existed
        // beforehand.
        for (String file : new String[]{"config.yml", "combat-relog.yml", "catalogue-recipes.yml", "catalogue-techniques.yml", "catalogue-herbs.yml"}) assertTrue(Files.exists(data.resolve(file)), file);
        // Old defaults were migrated and saved.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
        // 650 becomes 80, while configValidationAndMigration shows that 100 survives; only the old
        // default value is rewritten.
        assertEquals(80.0, config.getDouble("progression.target-hours"));
        assertEquals("&a1. &fPvP, рейды и разрушение построек разрешены.", config.getStringList("server-rules.lines").getFirst());
        assertEquals(4, config.getStringList("server-rules.lines").size());
        YamlConfiguration recipes = YamlConfiguration.loadConfiguration(data.resolve("catalogue-recipes.yml").toFile());
        assertEquals(300, recipes.getConfigurationSection("recipes").getKeys(false).size());
        // Checks both ends of the catalogue: entry 296 needs one dragon egg and entry 1 needs two
        // sugar.
        assertEquals(List.of("DRAGON_EGG", 1, "SUGAR", 2), List.of(recipes.getString("recipes.296.material"), recipes.getInt("recipes.296.material-amount"), recipes.getString("recipes.1.material"), recipes.getInt("recipes.1.material-amount")));
        assertEquals(1000, YamlConfiguration.loadConfiguration(data.resolve("catalogue-techniques.yml").toFile()).getConfigurationSection("techniques").getKeys(false).size());
        assertEquals(50, YamlConfiguration.loadConfiguration(data.resolve("catalogue-herbs.yml").toFile()).getConfigurationSection("herbs").getKeys(false).size());
        // Cauldron recipes, commands, listeners (join shows the sidebar) and the 1-second timer.
        assertEquals(6, server.run("recipes").stream().filter(line -> line.startsWith("rbcn:cauldron_")).count());
        server.run("join Steve");
        assertEquals("[Steve] Доу Жи Ли · 1★ (1/12)", server.run("Steve /rbcn rank").getFirst());
        assertTrue(server.text("status Steve").contains("sidebar: RBCN | Доу Жи Ли"));
        // After 20 ticks the one-second timer has run and put health into the action bar.
        assertTrue(server.text("tick 20", "status Steve").contains("actionbar: ❤ 20/40 HP"));
        // The field changes only in memory, so only the save at stop can put 9 into the file.
        server.data("Steve").soulMinutes = 9;
        server.stop();
        assertTrue(Files.exists(data.resolve("state.yml")));
        Path save = data.resolve("players/" + server.player("Steve").getUniqueId() + ".yml");
        assertEquals(9, YamlConfiguration.loadConfiguration(save.toFile()).getInt("soul-minutes"));
        // A bad config is refused: the plugin stays disabled and the saves are left as they were.
        Files.writeString(data.resolve("config.yml"), "alchemy:\n  explosion-chance: 2\n");
        // The save is read before the restart so its bytes can be compared after the disabled run.
        String saved = Files.readString(save);
        server = new Harness(folder);
        assertTrue(refused(server), server.started.toString());
        assertTrue(server.started.contains("[SEVERE] Cannot enable RBCN. Existing save files have not been replaced.: java.lang.IllegalArgumentException: alchemy.explosion-chance must be between 0 and 1"), server.started.toString());
        // Joins and ticks against the disabled plugin must not write anything either.
        server.run("join Steve", "tick 40");
        server.stop();
        assertEquals(saved, Files.readString(save));
    }

    @Test void playerSavesBrewsCauldronsAndFlamesSurviveARestart() throws Exception {
        Harness server = new Harness(folder);
        Rules.Pill pill = server.plugin.pills.getFirst();
        // Steve gets rank 3 with 4 stars and a level-3 cauldron placed at 0 64 2, looks at its
        // centre, and receives every ingredient of the first pill.
        server.run("join Steve op", "/rbcn setrank Steve 3 4", "/rbcn give Steve cauldron 3", "place Steve 0 64 2", "look Steve 0.5 64.5 2.5",
            "/rbcn give Steve herb " + pill.herbA() + " 2", "/rbcn give Steve herb " + pill.herbB(), "/rbcn give Steve core " + pill.core(), "/give Steve " + pill.material() + " 2");
        assertEquals(List.of("[Steve] Варка началась: 0ч 1м 0с."), server.run("Steve /alchemy brew 1"));
        assertTrue(server.text("Steve /rbcn spawnflame 5").contains("[Steve] Босс создан."));
        // Autosave writes changes not saved by any command within 200 ticks.
        server.data("Steve").soulMinutes = 42;
        Path save = folder.resolve("plugins/RBCN/players/" + Player.offlineId("Steve") + ".yml");
        server.run("tick 199");
        // getInt gives 0 both for a missing key and for the value saved at join, so 42 cannot be
        // there yet.
        assertEquals(0, YamlConfiguration.loadConfiguration(save.toFile()).getInt("soul-minutes"));
        // The 200th tick after the change triggers the autosave.
        server.run("tick");
        assertEquals(42, YamlConfiguration.loadConfiguration(save.toFile()).getInt("soul-minutes"));
        // /rbcn save writes the brew's progress: ten seconds of work.
        assertEquals(List.of("[Steve] Данные сохранены."), server.run("Steve /rbcn save"));
        YamlConfiguration state = YamlConfiguration.loadConfiguration(folder.resolve("plugins/RBCN/state.yml").toFile());
        String cauldron = server.server.getWorld("world").getUID() + "/0/64/2";
        // A brew is keyed by the world UUID and block coordinates joined by slashes. The 200 ticks
        // since the brew began are its ten seconds of work.
        assertEquals(10.0, state.getDouble("brews." + cauldron + ".work"));
        server.stop();
        server = new Harness(folder);
        server.run("join Steve");
        assertEquals(List.of("[Steve] Доу Ши · 4★ (3/12)", "[Steve] Опыт: 0/772", "[Steve] Прорыв: не выполняется"), server.run("Steve /rbcn rank"));
        assertEquals(42, server.data("Steve").soulMinutes);
        // The cauldron's level 3 is reloaded from state.yml under the same key.
        assertEquals(3, server.plugin.alchemy.cauldrons.get(cauldron));
        // 50 seconds of base time remain: the one-minute brew minus the ten saved seconds.
        assertEquals(List.of("[Steve] Алхимия: 1/9 · опыт 0/100", "[Steve] Доу Ци 1 ранга · 1: 0ч 0м 50с базового времени."), server.run("Steve /alchemy status"));
        // The flame state starts with boss: while its boss exists.
        assertTrue(server.plugin.flames.state(5).startsWith("boss:"));
        assertTrue(server.text("Steve /rbcn flames").contains("[Steve] 5. Пламя Духа Жизни — босс существует"));
        // Once saved, a player who has left is dropped from memory, so an edit of the offline save stands.
        server.run("quit Steve", "tick 200");
        // The file is edited while Steve is offline.
        Files.writeString(save, Files.readString(save).replace("stars: 4", "stars: 7"));
        // Another 200 ticks pass without overwriting the edit, and the next join reads 7 stars
        // from disk.
        assertEquals("[Steve] Доу Ши · 7★ (3/12)", server.run("tick 200", "join Steve", "Steve /rbcn rank").getFirst());
    }

    // Each kind of invalid value refuses to enable; permadeath is migrated off while other values are kept.
    @Test void configValidationAndMigration() throws Exception {
        // Each entry pairs a config text with the end of its expected error. YAML's .nan is not a
        // number, so it fails the positivity check just as 0 does.
        String[][] bad = {{"breakthrough:\n  time-multiplier: 0\n", "breakthrough.time-multiplier must be positive"},
            {"flames:\n  absorption-time-multiplier: .nan\n", "flames.absorption-time-multiplier must be positive"},
            {"loot:\n  herb-chance: -0.1\n", "loot.herb-chance must be between 0 and 1"}};
        for (String[] entry : bad) {
            // The first twelve characters of each message differ, so each case gets its own empty
            // server folder.
            Path server = folder.resolve(entry[1].substring(0, 12));
            Files.createDirectories(server.resolve("plugins/RBCN"));
            Files.writeString(server.resolve("plugins/RBCN/config.yml"), entry[0]);
            Harness harness = new Harness(server);
            assertTrue(refused(harness), entry[1]);
            assertTrue(harness.started.stream().anyMatch(line -> line.endsWith(entry[1])), harness.started.toString());
        }
        Path data = folder.resolve("ok/plugins/RBCN");
        Files.createDirectories(data);
        // Permadeath is on and target-hours is a non-default 100. The rules are OLD_RULES without
        // the ninth line.
        Files.writeString(data.resolve("config.yml"), "souls:\n  permadeath: true\nprogression:\n  target-hours: 100\n" + OLD_RULES.replace("    - '9'\n", ""));
        Harness server = new Harness(folder.resolve("ok"));
        assertTrue(server.plugin.isEnabled());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
        // The default of true passed here means a missing key would fail; only an explicit false
        // passes.
        assertFalse(config.getBoolean("souls.permadeath", true));
        assertEquals(100.0, config.getDouble("progression.target-hours"));
        // The eight-line rules differ from the old default, so they are kept.
        assertEquals(8, config.getStringList("server-rules.lines").size());
    }

    /**
     * Reflection gives each public instance field a distinct value by type, then the data is
     * saved, reloaded and compared field by field. A field of an unhandled type fails the test, so
     * every new field must round-trip.
     */
    @Test void playerDataRoundTripKeepsEveryField() throws Exception {
        UUID id = UUID.randomUUID();
        // Loading from a file that does not exist yields default data to fill in.
        PlayerData data = PlayerData.load(id, folder.resolve("missing.yml").toFile());
        int n = 2;
        for (Field field : PlayerData.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            // n grows with each field, so no two fields of one type share a value.
            n++;
            Class<?> type = field.getType();
            if (type == int.class) field.setInt(data, n);
            else if (type == double.class) field.setDouble(data, n + 0.5);
            else if (type == long.class) field.setLong(data, 1_000_000_000_000L + n);
            else if (type == boolean.class) field.setBoolean(data, !field.getBoolean(data));
            else if (type == String.class) field.set(data, "value" + n);
            else if (Collection.class.isAssignableFrom(type)) { @SuppressWarnings("unchecked") Collection<Integer> set = (Collection<Integer>) field.get(data); set.addAll(List.of(n, 1000 + n)); }
            else throw new AssertionError("unhandled field " + field);
        }
        // The loop set language to an arbitrary "value" string, which Lang does not accept, so a
        // valid code replaces it before saving.
        data.language = "eng";
        data.save(folder.toFile());
        // save writes the file named after the id into the folder it is given.
        PlayerData loaded = PlayerData.load(id, folder.resolve(id + ".yml").toFile());
        for (Field field : PlayerData.class.getFields()) if (!Modifier.isStatic(field.getModifiers())) assertEquals(field.get(data), field.get(loaded), field.getName());
    }

    // A save that cannot be parsed is never replaced: not by commands, autosave, /rbcn save or stop.
    @Test void brokenPlayerSaveIsKept() throws Exception {
        Path save = folder.resolve("plugins/RBCN/players/" + Player.offlineId("Alex") + ".yml");
        Files.createDirectories(save.getParent());
        // YAML that cannot be parsed.
        String broken = "rank: [1, 2\n  bad: : :\n";
        Files.writeString(save, broken);
        Harness server = new Harness(folder);
        server.run("join Alex", "join Steve");
        for (String command : new String[]{"Alex /rbcn rank", "Alex /board off", "Alex /rbcn language eng"})
            assertEquals(List.of("[Alex] RBCN: действие не выполнено. Подробности в консоли сервера."), server.run(command).stream().filter(line -> line.startsWith("[Alex]")).toList(), command);
        // Neither autosave nor the save command rewrites the broken file.
        server.run("tick 200", "/rbcn save");
        assertEquals(broken, Files.readString(save));
        // Steve's data works normally beside Alex's broken save.
        assertEquals("[Steve] Доу Жи Ли · 1★ (1/12)", server.run("Steve /rbcn rank").getFirst());
        server.run("quit Alex");
        server.stop();
        assertEquals(broken, Files.readString(save));
        // Steve's save is written at stop while Alex's is left alone.
        assertTrue(Files.exists(save.resolveSibling(Player.offlineId("Steve") + ".yml")));
    }

    @Test void unparseableStateStopsEnablingAndIsKept() throws Exception {
        Path data = folder.resolve("plugins/RBCN");
        Files.createDirectories(data.resolve("players"));
        // The state is unparseable while the player save is valid, which shows that a bad
        // state.yml alone stops enabling.
        String state = "cauldrons: {oops\n", player = "rank: 5\nstars: 3\n";
        Path save = data.resolve("players/" + Player.offlineId("Steve") + ".yml");
        Files.writeString(data.resolve("state.yml"), state);
        Files.writeString(save, player);
        Harness server = new Harness(folder);
        assertTrue(refused(server), server.started.toString());
        // Commands and a minute of ticks against the refused plugin leave both files byte for byte
        // unchanged.
        server.run("join Steve", "Steve /rbcn rank", "tick 1200");
        server.stop();
        assertEquals(state, Files.readString(data.resolve("state.yml")));
        assertEquals(player, Files.readString(save));
    }
}
