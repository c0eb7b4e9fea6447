/*
 * Drives the plugin through a Harness bound to a fresh temporary folder. Each test feeds it
 * console commands, player commands and scripted actions such as join, hold, place, look, click,
 * tick and use, then checks the reply lines, menus, items, blocks and player data. The tests cover
 * placing a tiered cauldron and brewing an exam recipe into a pill, the six-step cauldron crafting
 * chain, the generated table of 300 pills, the reasons a brew is refused without taking items,
 * explosions of brews above a cauldron's cap, and the effects of the five pill kinds.
 */
package ru.welneno.rbcn;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlchemyTest {
    /**
     * JUnit makes a new directory for each test, so every Harness starts with no saves.
     */
    @TempDir Path folder;

    /** Console lines that give NAME exactly the ingredients of pill ID. */
    static String[] ingredients(Harness s, String name, int id) {
        // Pill ids start at 1 while the list index starts at 0.
        Rules.Pill p = s.plugin.pills.get(id - 1);
        // Gives two of herb A and one of herb B, as recipe 1 lists them; from id 296 a dragon egg
        // takes the place of two of the pill's material.
        return new String[]{"/rbcn give " + name + " herb " + p.herbA() + " 2", "/rbcn give " + name + " herb " + p.herbB(),
            "/rbcn give " + name + " core " + p.core(), id >= 296 ? "/give " + name + " DRAGON_EGG" : "/give " + name + " " + p.material() + " 2"};
    }

    @Test void alchemyMenuBrewExamAndPill() throws Exception {
        Harness s = new Harness(folder);
        s.plugin.getConfig().set("alchemy.time-multiplier", 0.05); // recipe 1: 60 s -> 3 s
        // Places a tier-2 cauldron at 0 64 2 and aims at its centre, since brewing needs the
        // player to look at a cauldron.
        s.run("join Steve op", "/rbcn give Steve cauldron 2", "hold Steve 0", "place Steve 0 64 2", "look Steve 0.5 64.5 2.5");
        // The place handler stored the item's id, 2, as the tier under this block's key.
        assertEquals(2, s.plugin.alchemy.cauldrons.get(Alchemy.key(s.server.getWorld("world").getBlockAt(0, 64, 2))));
        // The recipe shows the shortened 3 s, two of herb A, one of herb B, a rank 1 core, two
        // sugar and a cauldron of tier at least 1.
        assertEquals(List.of("[Steve] №1: Доу Ци 1 ранга · 1, 0ч 0м 3с", "[Steve] Корень дракона (обычный) ×2; Нефритовый бамбук (обычный) ×1",
            "[Steve] Ядро 1 ранга ×1; SUGAR ×2; котёл ≥1"), s.run("Steve /alchemy recipe 1"));
        s.run(ingredients(s, "Steve", 1));
        // /alchemy 2 shows page 2; slot 45, the previous-page button, goes back to page 1, where
        // slot 0 is recipe 1.
        assertTrue(s.text("Steve /alchemy 2", "menu Steve").contains("menu: Алхимия · 2"));
        String menu = s.text("click Steve 45", "menu Steve");
        assertTrue(menu.contains("menu: Алхимия · 1\n0 MAGMA_CREAM Пилюля: Доу Ци 1 ранга · 1 | Время: 0ч 0м 3с"), menu);
        s.data("Steve").alchemyXp = 100; // exam of rank 1 needs 100
        // Shift-click starts the recipe as an exam, since the menu handler passes
        // click.isShiftClick().
        assertEquals(List.of("[Steve] Варка началась: 0ч 0м 3с (экзамен)."), s.run("click Steve 0 shift_left"));
        assertFalse(s.text("items Steve").contains("FERN"), "ingredients taken");
        // Slot 49 is the status button; it shows the alchemist rank, the exam XP and the brew's
        // base time still left.
        assertEquals(List.of("[Steve] Алхимия: 1/9 · опыт 100/100", "[Steve] Доу Ци 1 ранга · 1: 0ч 0м 3с базового времени."), s.run("click Steve 49"));
        s.run("tick 40"); // two seconds of work; the label appears at tick 40
        assertTrue(s.text("entities").contains("TEXT_DISPLAY \"Котёл 2/6\" world 0.50 65.45 2.50"));
        // After 40 of the 60 ticks, 1 s of base time remains.
        assertTrue(s.text("Steve /alchemy status").endsWith("[Steve] Доу Ци 1 ранга · 1: 0ч 0м 1с базового времени."));
        // One more second finishes the brew: the exam raises the alchemist rank to 2 and adds a
        // star, then the pill is ready. Lines for other recipients are filtered out.
        assertEquals(List.of("[Steve] Экзамен пройден! Ранг алхимика: 2", "[Steve] Новая звезда: 2★", "[Steve] Готово: Доу Ци 1 ранга · 1"), s.run("tick 20").stream().filter(l -> l.startsWith("[Steve]")).toList());
        assertEquals(2, s.data("Steve").alchemy);
        // The 100 XP spent on the exam are not kept; 10 remain after the brew.
        assertEquals(10, s.data("Steve").alchemyXp);
        String items = s.text("items Steve");
        assertTrue(items.contains("MAGMA_CREAM x1 Пилюля: Доу Ци 1 ранга · 1"), items);
        // Reads the pill's slot from the first column of the items listing.
        int slot = Integer.parseInt(items.lines().filter(l -> l.contains("MAGMA_CREAM")).findFirst().orElseThrow().split(" ")[0]);
        // Qi is set to 0 so the pill's gain can be read directly.
        s.data("Steve").qi = 0;
        assertEquals(List.of("[Steve] Пилюля использована."), s.run("hold Steve " + slot, "use Steve"));
        assertEquals(55, s.data("Steve").qi); // 50*rank + 5*variant
        assertFalse(s.text("items Steve").contains("MAGMA_CREAM"));
    }

    /**
     * For each of the six tiers, checks the recipe shape, that the centre is the previous tier's
     * named cauldron (a plain CAULDRON for tier 1) and the name of the result.
     */
    @Test void cauldronRecipesChainTiers() throws Exception {
        List<String> lines = new Harness(folder).run("recipes");
        String[][] expected = {{"GGG/ICI/OOO", "C=CAULDRON ", "Обычный"}, {"GGG/DCD/OOO", "C=CAULDRON\"Котёл: Обычный\"", "Продвинутый"},
            {"GGG/NCN/DDD", "C=CAULDRON\"Котёл: Продвинутый\"", "Мастер"}, {"DDD/NCN/BBB", "C=CAULDRON\"Котёл: Мастер\"", "Элитный"},
            {"EEE/BCB/NNN", "C=CAULDRON\"Котёл: Элитный\"", "Высший"}, {"HHH/NCN/NEN", "C=CAULDRON\"Котёл: Высший\"", "Божественный"}};
        for (int t = 1; t <= 6; t++) {
            // The rbcn:cauldron_ lines are taken in listing order, and the startsWith check below
            // confirms line t is tier t.
            String line = lines.stream().filter(l -> l.startsWith("rbcn:cauldron_")).toList().get(t - 1);
            String[] e = expected[t - 1];
            // A space is added so that the tier 1 key "C=CAULDRON " also matches at the end of a
            // line, while a named cauldron, whose quote follows at once, does not match it.
            assertTrue(line.startsWith("rbcn:cauldron_" + t + " " + e[0]) && (line + " ").contains(e[1]) && line.endsWith("-> Котёл: " + e[2]), line);
        }
        // Tier IV as the crafting guide shows it: nether stars beside the cauldron, netherite blocks below.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("rbcn:cauldron_4 ") && l.contains(" B=NETHERITE_BLOCK") && l.contains(" N=NETHER_STAR")));
    }

    @Test void pillRecipes() throws Exception {
        assertEquals(300, Rules.pills().size());
        // Record equality checks every field of pill 1, whose material, SUGAR, is the one recipe 1
        // asks for above.
        assertEquals(new Rules.Pill(1, 1, 0, 1, 60, 2, 9, 1, "SUGAR"), Rules.pills().get(0));
        assertEquals(new Rules.Pill(34, 1, 3, 7, 60, 5, 40, 1, "GHAST_TEAR"), Rules.pills().get(33));
        assertEquals(new Rules.Pill(35, 2, 4, 1, 165, 6, 48, 2, "HONEY_BOTTLE"), Rules.pills().get(34)); // rank 2 starts at 35
        assertEquals(new Rules.Pill(300, 9, 4, 7, 900, 41, 10, 10, "HONEY_BOTTLE"), Rules.pills().get(299)); // core capped at 10
        Harness s = new Harness(folder);
        s.run("join Steve");
        // Id 295 still uses its material and id 296 switches to the dragon egg, as the ingredients
        // helper expects.
        assertTrue(s.text("Steve /alchemy recipe 295").endsWith("HONEY_BOTTLE ×2; котёл ≥6"));
        assertTrue(s.text("Steve /alchemy recipe 296").endsWith("Ядро 9 ранга ×1; Яйцо дракона ×1; котёл ≥6"));
        // An id above 300 gets the general argument error here, while brew answers with its own
        // range message.
        assertEquals(List.of("[Steve] Проверьте аргументы и номера. /rbcn help"), s.run("Steve /alchemy recipe 301"));
        // Menu page 7 lists ids 271–300: slot 25 is 6*45+25+1 = 296, the first dragon-egg recipe,
        // and slot 29 is id 300.
        String page = s.text("Steve /alchemy 7", "menu Steve");
        assertTrue(page.contains("\n25 MAGMA_CREAM Пилюля: Доу Ци 9 ранга · 6 |") && page.contains("×1 | Уникальное яйцо Эндер-дракона ×1 | Котёл: уровень ≥6"), page);
        assertTrue(page.contains("\n29 MAGMA_CREAM") && !page.contains("\n30 MAGMA_CREAM"), "page 7 stops at id 300");
    }

    /**
     * Every refusal leaves the inventory as it was; the last two checks allow one brew per
     * cauldron and one per player.
     */
    @Test void brewingRefusalsTakeNothing() throws Exception {
        Harness s = new Harness(folder);
        s.run("join Steve op", "join Alex op", "setblock world 0 64 2 CAULDRON", "setblock world 2 64 0 CAULDRON", "setblock world 0 64 7 CAULDRON");
        String badId = "[Steve] Номер рецепта: 1–300.";
        assertEquals(List.of(badId, badId), s.run("Steve /alchemy brew 0", "Steve /alchemy brew 301"));
        // Recipe 35 is rank 2, while Steve is alchemist rank 1.
        assertEquals(List.of("[Steve] Недостаточный ранг алхимика."), s.run("Steve /alchemy brew 35"));
        assertEquals(List.of("[Steve] Экзамен: рецепт текущего ранга и 100 опыта алхимии. На 9 ранге экзаменов нет."), s.run("Steve /alchemy brew 1 exam"));
        s.data("Steve").alchemyXp = 1e6;
        s.run("/rbcn setalchemy Steve 2");
        // The XP named grows as 100 × rank²: 100 at rank 1, 400 at rank 2 and 8100 at rank 9. At
        // rank 2, recipe 1 is no longer of the current rank, so the exam is refused despite ample
        // XP.
        assertEquals(List.of("[Steve] Экзамен: рецепт текущего ранга и 400 опыта алхимии. На 9 ранге экзаменов нет."), s.run("Steve /alchemy brew 1 exam"));
        s.run("/rbcn setalchemy Steve 9");
        // Rank 9 has no exam, so even recipe 300 is refused.
        assertEquals(List.of("[Steve] Экзамен: рецепт текущего ранга и 8100 опыта алхимии. На 9 ранге экзаменов нет."), s.run("Steve /alchemy brew 300 exam"));
        String look = "[Steve] Посмотрите на котёл на расстоянии до пяти блоков.";
        assertEquals(List.of(look), s.run("Steve /alchemy brew 1")); // looking at the horizon
        assertEquals(List.of(look), s.run("setblock world 0 64 2 AIR", "look Steve 0.5 64.5 7.5", "Steve /alchemy brew 1")); // 7 blocks away
        s.run("setblock world 0 64 2 CAULDRON", "look Steve 0.5 64.5 2.5");
        assertEquals(List.of("[Steve] Нужен котёл уровня 2."), s.run("Steve /alchemy brew 135")); // rank 5 in an untracked (tier 1) cauldron
        // Keeps the herb and core lines and skips the two sugar.
        s.run(List.of(ingredients(s, "Steve", 1)).subList(0, 3).toArray(String[]::new));
        s.run("/give Steve SUGAR"); // one sugar short
        String before = s.text("items Steve");
        assertEquals(List.of("[Steve] Не хватает ингредиентов. Состав: /alchemy recipe 1"), s.run("Steve /alchemy brew 1"));
        // The failed brew took nothing.
        assertEquals(before, s.text("items Steve"));
        // subList(1, 2) skips the give command's own line; at the default multiplier, recipe 1
        // takes 60 s.
        assertEquals(List.of("[Steve] Варка началась: 0ч 1м 0с."), s.run("/give Steve SUGAR", "Steve /alchemy brew 1").subList(1, 2));
        // Alex aims at the cauldron Steve's brew already occupies.
        assertEquals(List.of("[Alex] Котёл уже занят."), s.run("look Alex 0.5 64.5 2.5", "Alex /alchemy brew 1"));
        // With a brew running, Steve is refused even at another free cauldron.
        assertEquals(List.of("[Steve] Одновременно доступна одна варка."), s.run("look Steve 2.5 64.5 0.5", "Steve /alchemy brew 1"));
    }

    @Test void explosionAtTierCapButNeverAtTierSix() throws Exception {
        Harness s = new Harness(folder);
        // A chance of 1.0 makes every brew above the cap explode, so the cap alone decides the
        // outcome.
        s.plugin.getConfig().set("alchemy.explosion-chance", 1.0);
        s.plugin.getConfig().set("alchemy.time-multiplier", 0.001); // every brew takes one second
        // A tier VI cauldron is placed at 2 64 0, and an untracked plain cauldron is set at 0 64
        // 2.
        s.run("join Steve op", "/rbcn give Steve cauldron 6", "place Steve 2 64 0", "/rbcn setalchemy Steve 9", "setblock world 0 64 2 CAULDRON", "look Steve 0.5 64.5 2.5");
        s.run(ingredients(s, "Steve", 35));
        s.run("Steve /alchemy brew 35"); // rank 2 in tier I (cap 4): below the risky ranks
        // At 20 ticks a second, 20 ticks cover the one-second brew.
        assertTrue(s.run("tick 20").contains("[Steve] Готово: Очищение 2 ранга · 1"));
        s.run(ingredients(s, "Steve", 68));
        s.run("Steve /alchemy brew 68"); // rank 3 in tier I: blows up
        assertTrue(s.run("tick 20").contains("[Steve] Котёл взорвался, варка потеряна."));
        var block = s.server.getWorld("world").getBlockAt(0, 64, 2);
        // The exploded cauldron's block is gone and its tier entry removed.
        assertEquals(Material.AIR, block.getType());
        assertFalse(s.plugin.alchemy.cauldrons.containsKey(Alchemy.key(block)));
        // No pill comes from the lost brew.
        assertFalse(s.text("items Steve").contains("Усиление 3 ранга"));
        s.run(ingredients(s, "Steve", 300));
        s.run("look Steve 2.5 64.5 0.5", "Steve /alchemy brew 300"); // rank 9 in tier VI, with the dragon egg
        assertTrue(s.run("tick 20").contains("[Steve] Готово: Очищение 9 ранга · 7"));
        // Tier VI takes rank 9 without risk, so its block stays.
        assertEquals(Material.CAULDRON, s.server.getWorld("world").getBlockAt(2, 64, 0).getType());
        // The dragon egg was used up as an ingredient.
        assertFalse(s.text("items Steve").contains("DRAGON_EGG"));
    }

    @Test void fivePillKinds() throws Exception {
        Harness s = new Harness(folder);
        s.run("join Steve op");
        for (int id = 1; id <= 5; id++) s.run("/rbcn give Steve pill " + id); // rank 1, kinds 0..4 in slots 0..4
        Player p = s.player("Steve");
        PlayerData d = s.data("Steve");
        d.qi = 100;
        s.run("hold Steve 0", "use Steve");
        assertEquals(Rules.maxQi(0, 1), d.qi); // +55 capped at 105
        s.run("damage Steve 15");
        // Health after the damage is recorded, so the healing pill's exact +13 can be checked.
        double health = p.getHealth();
        s.run("hold Steve 1", "use Steve");
        assertEquals(health + 13, p.getHealth(), 1e-9);
        s.run("hold Steve 2", "use Steve");
        // Kind 2 gives Strength for 1400 ticks and Resistance for 1200.
        assertEquals(1400, p.getPotionEffect(PotionEffectType.STRENGTH).getDuration());
        assertEquals(1200, p.getPotionEffect(PotionEffectType.RESISTANCE).getDuration());
        assertEquals(List.of("[Steve] Следующий прорыв в течение часа будет усилен.", "[Steve] Пилюля использована."), s.run("hold Steve 3", "use Steve"));
        // Kind 3 stores its rank and a deadline about an hour ahead, checked with a minute of
        // slack.
        assertEquals(1, d.pillRank);
        assertTrue(Math.abs(d.pillUntil - System.currentTimeMillis() - 3_600_000L) < 60_000);
        for (PotionEffectType type : new PotionEffectType[]{PotionEffectType.POISON, PotionEffectType.WITHER, PotionEffectType.WEAKNESS, PotionEffectType.SPEED})
            p.addPotionEffect(new PotionEffect(type, 600, 0));
        s.run("hold Steve 4", "use Steve");
        assertFalse(p.hasPotionEffect(PotionEffectType.POISON) || p.hasPotionEffect(PotionEffectType.WITHER) || p.hasPotionEffect(PotionEffectType.WEAKNESS));
        // Kind 4 removed poison, wither and weakness, but speed is kept.
        assertTrue(p.hasPotionEffect(PotionEffectType.SPEED));
        assertFalse(s.text("items Steve").contains("MAGMA_CREAM"), "each pill used up");
    }
}
