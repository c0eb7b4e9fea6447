/*
 * Tests the fire bosses called flames: they spawn, fight and drop loot, their essence is absorbed,
 * and their states persist. It also tests ordinary mob and plant loot. Each test drives a Harness
 * with console lines and compares the lines printed. start sets config values and then has the op
 * player Steve join. The helpers find entity ids in the printed entity list. defeat chains
 * teleport, boss spawn, kill and pickup so that the essence ends up held. Chances of 0 or 1 make
 * random drops predictable. A tiny absorption-time multiplier lets absorption finish within a
 * 20-tick batch.
 */
package ru.welneno.rbcn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlameTest {
    @TempDir Path folder;

    /**
     * Takes alternating key and value pairs. An odd count throws ArrayIndexOutOfBoundsException on
     * the last key, and a non-String key throws ClassCastException. The Harness constructor has
     * already enabled the plugin, so these values only matter where the plugin reads config when
     * it uses it. Steve joins with op so that admin commands such as spawnflame are allowed.
     */
    private Harness start(Object... config) throws Exception {
        Harness s = new Harness(folder);
        for (int i = 0; i < config.length; i += 2) s.plugin.getConfig().set((String) config[i], config[i + 1]);
        s.run("join Steve op");
        return s;
    }

    /**
     * The first printed line carries an eight-character prefix before the new entity's id, and
     * substring(8) strips it. If spawn prints nothing, getFirst throws NoSuchElementException.
     */
    private static String spawn(Harness s, String what) { return s.run("spawn " + what).getFirst().substring(8); }

    /**
     * Returns the first space-separated token of the first entities line that contains the text;
     * that token is the id that kill takes. orElseThrow fails the test when no entity matches.
     */
    private static String entity(Harness s, String text) {
        return s.run("entities").stream().filter(line -> line.contains(text)).findFirst().orElseThrow().split(" ")[0];
    }

    /** Selects the first hotbar slot holding that material (and, for essences, that flame). */
    private static void hold(Harness s, Material type, int flame) {
        // Only the nine hotbar slots are searched, because hold switches the selected hotbar slot.
        // A flame of 0 accepts any item of the type; otherwise items.id must equal the flame
        // number.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack item = s.player("Steve").getInventory().getItem(slot);
            if (item != null && item.getType() == type && (flame == 0 || s.plugin.items.id(item) == flame)) { s.run("hold Steve " + slot); return; }
        }
        throw new AssertionError("no " + type + " in the hotbar");
    }

    /** Spawns the flame's boss ahead of Steve, kills it, picks up the drops and holds the essence. */
    private static List<String> defeat(Harness s, int flame) {
        // Steve stands at the origin when the boss is summoned.
        s.run("tp Steve world 0.5 64 0.5", "Steve /rbcn spawnflame " + flame);
        // Rules.FLAMES is indexed from 0, so the 1-based flame id is shifted down to find the
        // boss's name. After the kill Steve moves four blocks along z and one tick passes, which
        // picks up the drops before hold searches the hotbar.
        List<String> drops = s.run("kill " + entity(s, Rules.FLAMES[flame - 1]) + " Steve", "tp Steve world 0.5 64 4.5", "tick");
        hold(s, Material.BLAZE_POWDER, flame);
        return drops;
    }

    /**
     * Lines addressed to Steve start with his name in brackets. With the tiny multiplier the
     * announced duration comes to one second, which is why "tick 20" is enough to see ABSORBED.
     */
    private static final String STARTED = "[Steve] Поглощение началось: 0ч 0м 1с. Огонь будет наносить урон; возможна смерть.";
    private static final String ABSORBED = "[Steve] Пламя поглощено навсегда: +10 HP, +2 урона, +2 брони, огнестойкость и регенерация Доу Ци.";

    @Test void flameBossesSpawnFightDropAndAreAbsorbed() throws Exception {
        // The burning-technique chance of 1, technique chance of 0 and rank-d core chance of 0
        // make the later blaze drop exactly one known book. A damage chance of 0 keeps Steve alive
        // while absorbing. One new chunk per spawn makes the single new nether chunk at the end
        // wake a flame.
        Harness s = start("flames.new-chunks-per-spawn", 1, "flames.absorption-time-multiplier", 0.0001, "flames.absorption-damage-chance-per-second", 0,
                "loot.burning-technique-chance", 1, "loot.technique-chance", 0, "loot.core-chance.d", 0);
        assertTrue(s.run("Steve /rbcn flames").contains("[Steve] 5. Пламя Духа Жизни — ещё не появлялось"));
        assertEquals(List.of("[Steve] В world пробудилось Пламя Духа Жизни!", "[Steve] Босс создан."), s.run("Steve /rbcn spawnflame 5"));
        // Sixty ticks let the boss act: its boss bar shows at full health and a FIREBALL entity is
        // in the world.
        String fight = s.text("tick 60", "status Steve", "entities world");
        assertTrue(fight.contains("bossbars: Пламя Духа Жизни 100%"), fight);
        assertTrue(fight.contains(" FIREBALL "), fight);
        assertTrue(s.run("Steve /rbcn flames").contains("[Steve] 5. Пламя Духа Жизни — босс существует"));

        // With Steve as killer, the boss drops exactly the blade and the essence plus 5000
        // experience. The essence lore names the two uses checked next.
        assertEquals(List.of("drop: NETHERITE_SWORD x1 Клинок: Пламя Духа Жизни | Урон пламени: +19 | Уникальный трофей огненного босса",
                "drop: BLAZE_POWDER x1 Пламя Духа Жизни | Легендарная огненная сущность | В руке: варка быстрее в 1.5 раза | Shift + ПКМ: начать поглощение",
                "exp: 5000"), s.run("kill " + entity(s, "Пламя Духа Жизни") + " Steve"));
        // Once the boss is dead, the boss bar list is empty.
        assertTrue(s.text("tick 60", "status Steve").contains("bossbars: \n"));
        s.run("tp Steve world 0.5 64 4.5", "tick");
        hold(s, Material.BLAZE_POWDER, 5);
        // Using the essence without sneaking only prints the instruction; sneaking is the
        // precondition for starting absorption.
        assertEquals(List.of("[Steve] Удерживайте Shift и не двигайтесь при поглощении."), s.run("use Steve"));
        assertEquals(List.of(STARTED), s.run("sneak Steve on", "use Steve"));
        // Only Steve's lines are kept, because the tick also prints other output.
        assertEquals(List.of(ABSORBED), s.run("tick 20").stream().filter(line -> line.startsWith("[Steve]")).toList());
        assertTrue(s.run("Steve /rbcn flames").contains("[Steve] 5. Пламя Духа Жизни — поглощено"));

        // The burning-technique book (from a blaze) opens the way to a second flame.
        s.run("kill " + spawn(s, "BLAZE world 0.5 64 4.5") + " Steve", "tick");
        // The blaze drop is the burning-technique book because that chance is 1. Passing flame 0
        // lets hold take any enchanted book.
        hold(s, Material.ENCHANTED_BOOK, 0);
        assertEquals(List.of("[Steve] Вы постигли Технику Сжигания! Теперь можно поглощать несколько Небесных пламен.",
                "[Steve] Вам открылся путь к созданию Лотоса ярости Будды."), s.run("use Steve"));
        // Flame 5 is already absorbed, so flame 6 can be absorbed only because the technique was
        // just learned. Sneaking is still on from before, so use starts absorption at once.
        defeat(s, 6);
        assertEquals(List.of(STARTED), s.run("use Steve"));
        assertTrue(s.run("tick 20").contains(ABSORBED));
        // List.copyOf keeps iteration order, so the assertion also checks that 5 comes before 6.
        assertEquals(List.of(5, 6), List.copyOf(s.data("Steve").flames));
        // New overworld chunks never count; a new nether chunk wakes a random free flame (5 and 6 are taken by now).
        assertEquals(List.of(), s.run("chunk world 3 3 new"));
        // The pattern expects the awakening announcement followed by a BLAZE in the nether entity
        // list.
        assertTrue(s.text("chunk world_nether 3 3 new", "entities world_nether").matches("\\[Steve] В world_nether пробудилось .+!\n\\d+ BLAZE .*"));
    }

    // Only the current token makes an essence valid; states block a second spawn; ids stay in 1..23.
    @Test void flameStatesAndTokens() throws Exception {
        Harness s = start("flames.absorption-time-multiplier", 0.0001, "flames.absorption-damage-chance-per-second", 0);
        // The two values just outside 1..23 both get the range message.
        for (String id : new String[]{"0", "24"}) assertEquals(List.of("[Steve] Допустимый диапазон: 1–23"), s.run("Steve /rbcn spawnflame " + id));
        s.run("Steve /rbcn spawnflame 9");
        // Flame 9's boss already exists, so a second spawn is refused.
        assertEquals(List.of("[Steve] Эта сущность уже существует или была получена."), s.run("Steve /rbcn spawnflame 9"));

        defeat(s, 7);
        // A clone of the essence is taken before absorption so that the stale item can be put back
        // later.
        ItemStack copy = s.player("Steve").getInventory().getItemInMainHand().clone();
        assertTrue(s.run("sneak Steve on", "use Steve", "tick 20").contains(ABSORBED));
        assertEquals(List.of("[Steve] Эта сущность уже существует или была получена."), s.run("Steve /rbcn spawnflame 7"));
        s.player("Steve").getInventory().setItemInMainHand(copy);
        // The restored copy carries a token that absorption retired, so it is rejected as not a
        // valid essence.
        assertEquals(List.of("[Steve] Нужна действующая огненная сущность в основной руке."), s.run("use Steve"));

        defeat(s, 8);
        // Flame 7 is absorbed and the technique was never learned, so flame 8 is refused.
        assertEquals(List.of("[Steve] Для поглощения второго Небесного пламени нужна Техника Сжигания (焚诀)."), s.run("use Steve"));
        // get(7) is the eighth line of the list, which is flame 8's entry.
        assertEquals("сущность получена после боя", s.run("Steve /rbcn flames").get(7).split(" — ")[1]);
        // A restart keeps the states.
        String steve = s.player("Steve").getUniqueId().toString();
        // Stopping and building a new Harness over the same folder acts as a server restart.
        s.stop();
        Harness again = new Harness(folder);
        // The absorbed state records the absorbing player's UUID after a colon.
        assertEquals("absorbed:" + steve, again.plugin.flames.state(7));
        assertEquals("essence", again.plugin.flames.state(8));
    }

    @Test void killsAndPlantsDropLoot() throws Exception {
        // Every loot chance is 1, so each plugin drop must appear.
        Harness s = start("loot.core-chance.e", 1, "loot.core-chance.d", 1, "loot.technique-chance", 1, "loot.burning-technique-chance", 1, "loot.herb-chance", 1);
        String zombie = s.text("kill " + spawn(s, "ZOMBIE world 0.5 64 9.5") + " Steve");
        assertTrue(zombie.contains("drop: PRISMARINE_CRYSTALS x1 Ядро зверя 1 ранга"), zombie);
        // A scroll of a technique the killer's rank allows.
        assertTrue(zombie.matches("(?s).*drop: ENCHANTED_BOOK x1 [^\n]*Требуется: Доу Жи Ли[^\n]*ПКМ: изучить / применить.*"), zombie);
        assertEquals(40.0, s.data("Steve").xp);
        String blaze = s.text("kill " + spawn(s, "BLAZE world 0.5 64 9.5") + " Steve");
        // A blaze gives a rank-3 core where the zombie gave rank 1.
        assertTrue(blaze.contains("drop: PRISMARINE_CRYSTALS x1 Ядро зверя 3 ранга"), blaze);
        assertTrue(blaze.contains("drop: ENCHANTED_BOOK x1 Техника Сжигания (焚诀)"), blaze);
        // Breaking grass drops a FERN item whose lore ends in an ingredient number.
        assertTrue(s.text("setblock world 2 64 2 SHORT_GRASS", "break Steve 2 64 2").matches("drop: FERN x1 .+ \\| Алхимический ингредиент №\\d+"));

        // Chances of 0 drop nothing of the plugin's.
        for (String key : new String[]{"loot.core-chance.e", "loot.technique-chance", "loot.herb-chance"}) s.plugin.getConfig().set(key, 0);
        // Only drop lines are compared, so the experience line is ignored and the vanilla rotten
        // flesh is all that remains.
        assertEquals(List.of("drop: ROTTEN_FLESH x1"), s.run("kill " + spawn(s, "ZOMBIE world 0.5 64 9.5") + " Steve").stream().filter(line -> line.startsWith("drop")).toList());
        // With herb chance 0, breaking the fern prints nothing at all.
        assertEquals(List.of(), s.run("setblock world 2 64 2 FERN", "break Steve 2 64 2"));
    }

    // Tier XP, boss XP and core chances are read from config; core ranks follow the mob.
    @Test void mobRewardsFollowConfig() throws Exception {
        // The phantom's 50 XP matches xp.mob 10 times the tier-c multiplier 5. The wither skeleton
        // also adds 50, reaching 100, while dropping a rank-4 core. The wither adds only the
        // configured boss XP of 7 and no core.
        Harness s = start("xp.mob", 10, "xp.tier-multipliers.c", 5, "xp.bosses.wither", 7, "loot.core-chance.c", 1, "loot.core-chance.s", 0,
                "loot.technique-chance", 0, "loot.burning-technique-chance", 0);
        assertTrue(s.text("kill " + spawn(s, "PHANTOM world 0.5 64 9.5") + " Steve").contains("Ядро зверя 3 ранга"));
        assertEquals(50.0, s.data("Steve").xp);
        assertTrue(s.text("kill " + spawn(s, "WITHER_SKELETON world 0.5 64 9.5") + " Steve").contains("Ядро зверя 4 ранга"));
        assertEquals(100.0, s.data("Steve").xp);
        assertFalse(s.text("kill " + spawn(s, "WITHER world 0.5 64 9.5") + " Steve").contains("Ядро"));
        assertEquals(107.0, s.data("Steve").xp);
        // No tier, or no killer: nothing.
        s.run("kill " + spawn(s, "COW world 0.5 64 9.5") + " Steve", "kill " + spawn(s, "ZOMBIE world 0.5 64 9.5"));
        // A cow, and a zombie killed without a killer, leave the XP at 107.
        assertEquals(107.0, s.data("Steve").xp);
    }
}
