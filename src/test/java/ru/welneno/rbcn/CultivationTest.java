/*
 * Exercises cultivation progression through the same Harness, one server per test, built in start
 * and stopped in stop. start lowers the breakthrough time multiplier before Steve joins as an
 * operator, then keeps his PlayerData and the plugin's Cultivation, so tests can both run script
 * lines and read or set fields directly. run joins the output into one newline-separated string
 * and has checks only that given pieces appear, so the assertions test presence, not the whole
 * output. The tests cover rank and stats display, XP sources, star and stage progression with its
 * caps, breakthroughs and their refusals, death penalties, rank effects on attributes, flight and
 * walk speed levels, and the Dou Di tribute.
 */
package ru.welneno.rbcn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CultivationTest {
    @TempDir Path folder;
    /**
     * Reassigned by start before every test; d and c belong to this test's server only.
     */
    Harness h;
    PlayerData d;
    Cultivation c;

    @BeforeEach void start() throws Exception {
        h = new Harness(folder);
        // Set before any breakthrough starts, which is why the tests expect attempts of 0ч 0м 3с.
        h.plugin.getConfig().set("breakthrough.time-multiplier", 0.01); // 300 s become 3 s
        h.run("join Steve op");
        d = h.data("Steve");
        c = h.plugin.cultivation;
    }

    @AfterEach void stop() { h.stop(); }

    /**
     * Output lines come back joined by newlines, or "" when there is no output.
     */
    String run(String... lines) { return h.text(lines); }

    /**
     * The failure message is built only on failure and shows the missing piece and the whole
     * output.
     */
    static void has(String out, String... parts) { for (String p : parts) assertTrue(out.contains(p), () -> "missing <" + p + "> in\n" + out); }

    @Test void rankAndStats() {
        // The defaults: rank index 0 at 1★ needs 156 XP for the next star.
        has(run("Steve /rbcn rank", "Steve /rbcn stats"), "[Steve] Доу Жи Ли · 1★ (1/12)\n[Steve] Опыт: 0/156\n[Steve] Прорыв: не выполняется\n"
                + "[Steve] HP: 20/40 · броня: 20\n[Steve] Доу Ци: 0/105 · алхимия 1/9\n[Steve] Стадия души: Смертная стадия\n"
                + "[Steve] Техник: 0 · поглощённых огней: 0 · душа: культивация");
        // setrank 9 stores index 8, the first rank with stages, so the rank line adds "ступень
        // 1/9".
        has(run("/rbcn setrank Steve 9 3", "Steve /rbcn rank", "Steve /rbcn stats"), "[Steve] Да Доу Цзунь · 3★ · ступень 1/9 (9/12)\n[Steve] Опыт: 0/2681",
                "[Steve] HP: 20/571 · броня: 94", "[Steve] Доу Ци: 0/679");
    }

    @Test void cultivationXpFromKillsAddxpAndBrewing() {
        String spawned = run("spawn ZOMBIE world 3 64 3");
        // The text after the first space of the spawn output is the entity id that kill needs; the
        // kill is worth 40 XP.
        run("kill " + spawned.substring(spawned.indexOf(' ') + 1) + " Steve");
        has(run("Steve /rbcn rank"), "Опыт: 40/156");
        // 40 + 150 = 190 XP; 156 go to the second star and 34 carry over toward its need of 203
        // (156 × 1.3, rounded).
        has(run("/rbcn addxp Steve 150", "Steve /rbcn rank"), "[Steve] Новая звезда: 2★", "[console] Опыт добавлен.", "Доу Жи Ли · 2★", "Опыт: 34/203");
        // a finished rank-1 pill gives 250 XP
        h.plugin.getConfig().set("alchemy.time-multiplier", 0.001);
        // Ingredients, sugar and a cauldron that Steve looks at are set up for brewing recipe 1.
        run("/rbcn give Steve herb 2 2", "/rbcn give Steve herb 9 1", "/rbcn give Steve core 1 1", "/give Steve SUGAR 2",
                "setblock world 0 64 2 CAULDRON", "look Steve 0.5 64.5 2.5", "Steve /alchemy brew 1");
        // The pill's 250 XP gives 34 + 250 = 284; 203 go to the third star and 81 carry over
        // toward 264.
        has(run("tick 20", "Steve /rbcn rank"), "[Steve] Новая звезда: 3★", "Готово: Доу Ци 1 ранга · 1", "Доу Жи Ли · 3★ (1/12)\n[Steve] Опыт: 81/264");
    }

    @Test void breakthroughBySneakingRightClick() throws Exception {
        run("/rbcn addxp Steve 100000", "sneak Steve on");
        // Taken at 9★ with XP held at twice the need; a success spends one need, which is why the
        // success branch expects exactly need left.
        double need = c.needed(d);
        d.pillUntil = Long.MAX_VALUE; d.pillRank = 5; // a breakthrough pill: 0.95 + 0.23, shown as stored, capped at 0.99
        has(run("use Steve", "Steve /rbcn rank"), "[Steve] Прорыв начат: 0ч 0м 3с. Шанс: 99%.", "[Steve] Прорыв: 0ч 0м 3с");
        // 60 ticks are 3 s at 20 ticks a second, the attempt's length.
        String out = run("tick 60");
        // the chance is fixed in code: either outcome must leave a consistent state
        if (out.contains("[Steve] Прорыв успешен: Доу Чжэ!")) {
            assertEquals(1, d.rank); assertEquals(1, d.stars); assertEquals(need, d.xp, 1e-6);
        } else {
            has(out, "[Steve] Прорыв не удался. Опыт обнулён, но 9★ текущего ранга сохранены.");
            assertEquals(0, d.rank); assertEquals(9, d.stars); assertEquals(0, d.xp);
        }
        // Either outcome is saved: the player file holds the rank left in memory.
        has(Files.readString(folder.resolve("plugins/RBCN/players/" + h.player("Steve").getUniqueId() + ".yml")), "rank: " + d.rank);
        has(run("Steve /rbcn rank"), "Прорыв: не выполняется");
    }

    @Test void deathCostsStarsThenDemotes() {
        // Index 4 with 3★ and 10 XP; a death in this band costs 2★ and clears the XP.
        run("/rbcn setrank Steve 5 3", "/rbcn addxp Steve 10");
        has(run("kill Steve"), "[Steve] Поражение: потеряно 2★. Ранг сохранён.");
        assertEquals(1, d.stars); assertEquals(0, d.xp);
        // At 1★ nothing is taken, only a warning is given; the next death demotes to index 3 at
        // 9★.
        has(run("kill Steve"), "[Steve] Поражение: потеряно 0★. Следующая смерть на 1★ понизит ранг!");
        has(run("kill Steve", "Steve /rbcn rank"), "[Steve] Основа культивации разрушена: ранг понижен на один, 9★ предыдущего ранга.", "Да Доу Ши · 9★ (4/12)");
    }

    @Test void rankEffectsOnJoinAndTimers() {
        // Default: 40 max health shown on a scale of 20.
        has(run("status Steve"), "health 20.0/40.0 scale 20.0 armor 20.0 attack 1.0");
        d.rank = 4; // changed without applying: joining applies it
        // Rank index 4 raises max health to 192, armour to 52 and attack to 13.
        has(run("quit Steve", "join Steve op", "status Steve"), "health 20.0/192.0 scale 20.0 armor 52.0 attack 13.0");
        has(run("tick 20", "status Steve"), "actionbar: ❤ 20/192 HP");
        assertEquals(6, d.qi); // 2 + rank
        String spawned = run("spawn ZOMBIE world 2 64 2");
        has(run("attack Steve " + spawned.substring(spawned.indexOf(' ') + 1) + " 1", "status Steve"), "exhaustion 0.050"); // half of 0.1
        d.rank = 5; // the 5-second timer applies it
        // Once reapplied, rank index 5 gives 255 max health, armour 60 and attack 16.
        has(run("tick 80", "status Steve"), "/255.0 scale 20.0 armor 60.0 attack 16.0");
        // above the 2048 attribute cap, damage is scaled to the logical HP (8267)
        has(run("/rbcn setrank Steve 12 9", "Steve /rbcn stats"), "HP: 81/8267");
        // Ten points of damage come off the logical HP: 81 − 10 = 71.
        has(run("damage Steve 10", "Steve /rbcn stats"), "HP: 71/8267");
    }

    @Test void flightFromDouWangAndSpeedLevels() {
        // Flight is refused at rank 0, and /flyspeed needs a still higher rank.
        has(run("Steve /rbcn fly enable", "Steve /flyspeed"), "[Steve] Полёт культиватора доступен начиная с Доу Ван.", "[Steve] /flyspeed доступен начиная с Да Доу Цзунь.");
        // Index 5 is enough for cultivator flight.
        has(run("/rbcn setrank Steve 6 1", "fly Steve on", "status Steve"), "allow-flight true flying true");
        has(run("Steve /rbcn fly disable", "status Steve"), "[Steve] Полёт культиватора отключён.", "allow-flight false flying false");
        // Index 8 allows levels 1 to 2: 3 is refused, the /rbcn flyspeed alias picks 1, and debug
        // shows Bukkit speed 0.1 for level 1.
        has(run("Steve /rbcn fly enable", "/rbcn setrank Steve 9 1", "Steve /flyspeed", "Steve /flyspeed 3", "Steve /rbcn flyspeed 1", "Steve /flyspeed debug"),
                "[Steve] Полёт культиватора включён.", "[Steve] Скорость полёта: 2 (максимум 2). /flyspeed <1-2> или /flyspeed auto",
                "[Steve] Для вашего ранга разрешена скорость от 1 до 2.", "[Steve] Скорость полёта: 1 из 2.",
                "[Steve] RBCN FlySpeed debug: rank=8 (Да Доу Цзунь), selected=1, Bukkit=0.1, allowFlight=true, flying=false, gamemode=SURVIVAL");
        // auto picks the maximum, level 2, which sets the Bukkit fly speed to 0.20.
        has(run("Steve /flyspeed auto", "status Steve"), "[Steve] Скорость полёта: 2 из 2.", "fly 0.20");
    }

    @Test void walkSpeedMenuAndCommands() {
        run("/rbcn setrank Steve 11 5"); // Dou Shen 5★: level 2.5
        // Menu layout: slot 11 level 2, slot 12 level 3 (above the 2.50 cap), slot 22 auto, which
        // is selected by default.
        has(run("Steve /walkspeed", "menu Steve"), "11 FEATHER Скорость 2 | Нажми для выбора | Максимум ранга: 2.50",
                "12 BARRIER Скорость 3 | Недоступна на твоём ранге | Максимум: 2.50", "22 CLOCK Автоматическая скорость (выбрана)");
        // MULTIPLY_SCALAR_1 adds the amount times the base: 0.1 × (1 + 0.6667) = 0.1667 for level
        // 2, while the Bukkit walk speed stays 0.20.
        has(run("click Steve 12", "click Steve 11", "menu Steve", "status Steve"), "[Steve] Ваш ранг допускает максимум 2.50.",
                "[Steve] Скорость ходьбы: 2.00 / 2.50.", "11 LIME_DYE Скорость 2 (выбрана)", "movement 0.1667 [rbcn:cultivation_walk_speed MULTIPLY_SCALAR_1 0.6667] walk 0.20");
        // Auto goes back to the 2.50 cap with a modifier of 1.0, doubling the base.
        has(run("click Steve 22", "status Steve"), "[Steve] Скорость ходьбы: 2.50 / 2.50.", "[rbcn:cultivation_walk_speed MULTIPLY_SCALAR_1 1.0000]");
        // Level 1 removes the modifier entirely, leaving the plain base of 0.1000.
        has(run("close Steve", "Steve /walkspeed 1", "status Steve"), "[Steve] Скорость ходьбы: 1.00 / 2.50.", "movement 0.1000 walk 0.20");
        // Debug shows the stored index 10 for command rank 11, and selected=0 for auto.
        has(run("Steve /rbcn walkspeed auto", "Steve /walkspeed debug"), "[Steve] Скорость ходьбы: 2.50 / 2.50.",
                "[Steve] RBCN walkspeed: rank=10, stars=5, selected=0, max=2.50, Bukkit=0.2, gamemode=SURVIVAL",
                "[Steve] MOVEMENT_SPEED: base=0.1000, effective=0.2000, RBCN ×2.00");
        // Levels run from 1 to 7, and an extra argument gets the usage line.
        has(run("Steve /walkspeed 8", "Steve /walkspeed 1 2"), "[Steve] Выберите уровень скорости от 1 до 7.", "[Steve] Используйте /walkspeed <1-7|auto>");
    }

    // Stars from the geometric table, stages from rank index 8, leftover capped at twice the step, Dou Di 9★ the end.
    @Test void xpProgressionAndCap() {
        double star1 = c.needed(d);
        // A million XP climbs to 9★, and the remainder is held at twice the 9★ need: 2 × 1274 =
        // 2548.
        has(run("/rbcn addxp Steve 1000000", "Steve /rbcn rank"), "Новая звезда: 9★", "Опыт: 2548/1274");
        // The 9★ need is the 1★ need times 1.3 eight times over.
        assertEquals(9, d.stars); assertEquals(star1 * Math.pow(1.3, 8), c.needed(d), 1e-6); assertEquals(2 * c.needed(d), d.xp, 1e-6);
        // Index 8 starts the stages, so star progress now goes through nine stages.
        run("/rbcn setrank Steve 9 1");
        double stage1 = c.needed(d);
        // Exactly one stage's XP moves to stage 2/9 at the same star, and each stage needs 1.15
        // times the last.
        has(run("/rbcn addxp Steve " + stage1), "[Steve] Новая ступень: 1★, 2/9");
        assertEquals(stage1 * 1.15, c.needed(d), 1e-6);
        // Finishing stage 9/9 moves to the next star.
        has(run("/rbcn addxp Steve 20000"), "[Steve] Новая ступень: 1★, 9/9\n[Steve] Новая звезда: 2★");
        run("/rbcn addxp Steve 1000000000");
        // At 9★ stage 9/9 XP stops at twice the need.
        assertEquals(9, d.stars); assertEquals(9, d.stage); assertEquals(2 * c.needed(d), d.xp, 1e-6);
        // Index 11 at 9★ is the end: added XP is not kept and the need shows as maximum.
        has(run("/rbcn setrank Steve 12 9", "/rbcn addxp Steve 5", "Steve /rbcn rank"), "Опыт: 0/максимум");
        // Zero is refused; only positive amounts up to a billion are taken.
        has(run("/rbcn addxp Steve 0"), "[console] Опыт: положительное число до 1 млрд.");
    }

    @Test void breakthroughRefusalsAndInterruptions() {
        String need = "[Steve] Для прорыва нужны 9★ и полный опыт ранга; духам прорыв недоступен.";
        has(run("Steve /breakthrough"), need);
        // 9★ alone is refused while the rank's XP is not full.
        has(run("/rbcn setrank Steve 1 9", "sneak Steve on", "Steve /breakthrough"), need); // 9★ without the XP
        // With the XP in place but no sneak, the command explains how to start instead.
        has(run("/rbcn addxp Steve 2000", "sneak Steve off", "Steve /breakthrough"), "[Steve] Зажмите Shift и ПКМ пустой рукой. Не двигайтесь и не отпускайте Shift.");
        run("/give Steve STONE", "sneak Steve on");
        assertEquals("", run("use Steve")); // a full hand starts nothing
        // Switching to a hotbar slot without the stone empties the hand, so the sneaking use
        // starts the attempt; /breakthrough then shows the time left.
        has(run("hold Steve 1", "use Steve", "Steve /breakthrough"), "Прорыв начат: 0ч 0м 3с", "[Steve] Прорыв: осталось 0ч 0м 3с");
        // Moving a block interrupts a running attempt.
        has(run("move Steve 1.5 64 0.5", "tick 20"), "[Steve] Прорыв прерван.");
        // The command starts a new attempt while sneaking, and releasing sneak interrupts it.
        has(run("Steve /breakthrough", "sneak Steve off", "tick 20"), "[Steve] Прорыв прерван.");
        // Death interrupts too; after all three interruptions the rank is still 0.
        has(run("sneak Steve on", "Steve /breakthrough", "kill Steve", "tick 60"), "[Steve] Прорыв прерван.");
        assertEquals(0, d.rank);
    }

    // Rank index 10 needs the tribute in storage slots, checks it again at the end and takes it only on success.
    @Test void douDiTribute() {
        // Index 10 at 9★ with XP to spare, two skulls and one elytra in storage.
        run("/rbcn setrank Steve 11 9", "/rbcn addxp Steve 5000000", "sneak Steve on", "/give Steve WITHER_SKELETON_SKULL 2", "/give Steve ELYTRA");
        var inv = h.player("Steve").getInventory();
        // Slot 38 is the chestplate slot, and slot 1 held the given elytra, so now only a worn one
        // remains.
        inv.setItem(38, new ItemStack(Material.ELYTRA)); inv.setItem(1, null); // worn elytra do not count
        // Each entry shows how many are short, then have/need: 5 skulls needed and 2 held leave 3
        // short.
        has(run("Steve /rbcn rank", "Steve /breakthrough"), "Опыт: 1350000/1000000", "[Steve] Для прорыва в Доу Ди не хватает:\n[Steve] • Яйцо дракона ×1 (есть 0/1)\n"
                + "[Steve] • Череп визер-скелета ×3 (есть 2/5)\n[Steve] • Элитры ×1 (есть 0/1)\n[Steve] • Незеритовый блок ×1 (есть 0/1)\n"
                + "[Steve] Предметы должны быть в обычном инвентаре, не в эндер-сундуке или экипировке.");
        // Six skulls now, with the rest of the tribute; selecting slot 8 leaves the hand empty.
        run("/give Steve WITHER_SKELETON_SKULL 4", "/give Steve DRAGON_EGG", "/give Steve NETHERITE_BLOCK", "/give Steve ELYTRA", "hold Steve 8");
        has(run("Steve /breakthrough"), "[Steve] Прорыв начат: 0ч 0м 3с. Шанс: 25%.");
        // The elytra is taken out during the attempt to test the check at the end.
        inv.setItem(3, null);
        has(run("tick 60"), "[Steve] Испытание Доу Ди прервано: предметов недостаточно.", "[Steve] • Элитры ×1 (есть 0/1)");
        // The failed check changes neither the rank nor the XP.
        assertEquals(10, d.rank); assertEquals(1350000, d.xp, 1e-6);
        String out = run("/give Steve ELYTRA", "Steve /breakthrough", "tick 60", "items Steve");
        if (out.contains("[Steve] Прорыв успешен: Доу Ди!")) {
            // Success takes five of the six skulls and consumes the egg and the block.
            assertEquals(11, d.rank); has(out, "0 WITHER_SKELETON_SKULL x1"); assertFalse(out.contains("DRAGON_EGG") || out.contains("NETHERITE_BLOCK"));
        } else {
            // Failure clears the XP but keeps all the items.
            assertEquals(10, d.rank); assertEquals(0, d.xp); has(out, "WITHER_SKELETON_SKULL x6", "DRAGON_EGG x1", "NETHERITE_BLOCK x1");
        }
    }

    @Test void deathPenaltyByRankBand() {
        // Index 3 at 9★: this band costs 3★.
        has(run("/rbcn setrank Steve 4 9", "kill Steve"), "потеряно 3★"); // ranks 0-3
        assertEquals(6, d.stars);
        // Index 8 at 5★: this band costs 1★.
        has(run("/rbcn setrank Steve 9 5", "kill Steve"), "потеряно 1★"); // 8 and up
        assertEquals(4, d.stars);
        // dying with more stars clears the warning, so the next death at 1★ warns again
        run("/rbcn setrank Steve 5 1", "kill Steve");
        has(run("/rbcn addxp Steve 1000", "kill Steve", "kill Steve"), "Поражение: потеряно 1★. Ранг сохранён.", "Следующая смерть на 1★ понизит ранг!");
        // The demotion never happened, so the rank is still index 4.
        assertEquals(4, d.rank);
        // An active pill is set directly to check that death clears it.
        d.pillUntil = Long.MAX_VALUE; d.pillRank = 3;
        has(run("/rbcn setrank Steve 1 2", "kill Steve"), "[Steve] Поражение: потеряно 1★. Ранг сохранён."); // never below 1★
        assertEquals(0, d.pillUntil); assertEquals(0, d.pillRank);
        run("kill Steve", "kill Steve"); // rank 0 cannot fall
        assertEquals(0, d.rank); assertEquals(1, d.stars);
    }

    @Test void walkAndFlySpeedCaps() {
        has(run("Steve /walkspeed 2", "status Steve"), "[Steve] Ваш ранг допускает максимум 1.00.", "movement 0.1000 walk"); // tier 1: no modifier
        // The static tier gives 1.5 for (5, 5, 1) and 7.0, the top walk level, for (15, 1, 1).
        assertEquals(1.5, CultivationMovement.tier(5, 5, 1), 1e-9);
        assertEquals(7.0, CultivationMovement.tier(15, 1, 1), 1e-9);
        // a chosen level above a lower cap falls to the cap
        has(run("/rbcn setrank Steve 11 9", "Steve /walkspeed 3", "/rbcn setrank Steve 6 5", "tick", "status Steve"),
                "[Steve] Скорость ходьбы: 3.00 / 3.00.", "[rbcn:cultivation_walk_speed MULTIPLY_SCALAR_1 0.3333]");
        has(run("gamemode Steve spectator", "tick", "status Steve"), "movement 0.1000 walk 0.20"); // spectators get the plain speed
        run("gamemode Steve survival");
        // flight: rank index 8-9 level 2, 10 level 3, its 9★ level 4, 11 level 7
        has(run("/rbcn setrank Steve 11 8", "Steve /flyspeed", "/rbcn setrank Steve 11 9", "Steve /flyspeed 4", "/rbcn setrank Steve 12 1", "Steve /flyspeed 7"),
                "Скорость полёта: 3 (максимум 3)", "[Steve] Скорость полёта: 4 из 4.", "[Steve] Скорость полёта: 7 из 7.");
        has(run("/rbcn setrank Steve 9 1", "Steve /flyspeed", "status Steve"), "Скорость полёта: 2 (максимум 2)", "fly 0.20");
        has(run("/rbcn setrank Steve 6 1", "status Steve"), "fly 0.10"); // below index 8 the level has no effect
        // At index 7 the maximum fly level is 1.
        assertEquals(1, Cultivation.maxFlightSpeed(7));
    }
}
