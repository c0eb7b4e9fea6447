/*
 * Exercises world-facing features through the same text-driven Harness: soul perception and aura
 * hiding, the /power aura and its rifts between dimensions, nether portals by rank, and the
 * anti-cheat checks. Each test builds a fresh Harness on a JUnit temp folder and advances game
 * time with tick and wall time with wait. The tests then assert on reply lines, player status
 * strings, entity lists and particle output. The PowerArc test instead calls its static geometry
 * methods directly and compares coordinates within 1e-9.
 */
package ru.welneno.rbcn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldTest {
    @TempDir Path folder;

    /**
     * Drops the first eight characters of the spawn reply, and the rest names the mob in later
     * attack and interact commands.
     */
    private static String spawn(Harness s, String what) { return s.run("spawn " + what).getFirst().substring(8); }

    /**
     * Returns an empty string when no line matches, so callers can chain endsWith or split without
     * a null check.
     */
    private static String first(List<String> lines, String text) { return lines.stream().filter(line -> line.contains(text)).findFirst().orElse(""); }

    @Test void soulGrowsWithPlayTimeAndSensesPlayersNearby() throws Exception {
        Harness s = new Harness(folder);
        // Bob stands 15 blocks out along X, which is past a 12-block perception but inside a
        // 20-block one.
        s.run("join Steve", "join Alex", "join Bob", "tp Bob world 15.5 64 0.5");
        assertEquals(List.of("[Steve] Душа развивается со временем. /rbcn perception — восприятие, /rbcn aura — сокрытие ауры."), s.run("Steve /rbcn soul"));
        // Adding one minute to 59 gives 60, enough for Alex to reach the spiritual stage, while
        // Steve stays mortal.
        s.data("Alex").soulMinutes = 59;
        s.run("tick 1200"); // one soul minute of survival play
        // With 20 blocks Alex senses Steve and Bob, while Steve with 12 blocks senses only Alex.
        assertEquals(List.of("[Alex] Душа: Духовная стадия (восприятие 20 блоков)", "[Alex] Чувствуете присутствие культиваторов: 2"), s.run("Alex /rbcn perception"));
        assertEquals(List.of("[Steve] Душа: Смертная стадия (восприятие 12 блоков)", "[Steve] Чувствуете присутствие культиваторов: 1"), s.run("Steve /rbcn perception"));
        // With Alex's aura hidden from weaker souls, Steve's count drops from 1 to 0, and
        // reopening the aura restores it.
        assertEquals(List.of("[Alex] Духовная аура скрыта от более слабых душ."), s.run("Alex /rbcn aura"));
        assertEquals("[Steve] Чувствуете присутствие культиваторов: 0", s.run("Steve /rbcn perception").get(1));
        assertEquals(List.of("[Alex] Духовная аура открыта."), s.run("Alex /rbcn aura"));
        assertEquals("[Steve] Чувствуете присутствие культиваторов: 1", s.run("Steve /rbcn perception").get(1));
    }

    @Test void powerTogglesTheAuraAndTearsRifts() throws Exception {
        Harness s = new Harness(folder);
        s.run("join Steve op", "join Alex", "/rbcn setrank Steve 6");
        assertEquals(List.of("[Steve] Аура культиватора: активирована"), s.run("Steve /power"));
        // Ten ticks after activation the aura has emitted CRIT particles in the world.
        assertTrue(s.text("tick 10", "effects world").contains("world particle CRIT"));
        assertEquals(List.of("[Steve] Аура культиватора: скрыта"), s.run("Steve /power"));
        // Once hidden, the effects list stays empty both at once and ten ticks later.
        assertEquals(List.of(), s.run("effects world", "tick 10", "effects world"));
        // From rank index 8 the aura is an arc of dust behind the player instead of rings.
        s.run("/rbcn setrank Steve 9", "/rbcn setrank Alex 9", "Steve /power");
        // At index 8 Steve's /power above turns the aura back on in its arc form, and Alex is
        // raised too so he can tear rifts.
        String arcs = s.text("effects world", "tick 10", "effects world");
        assertTrue(arcs.contains("world particle DUST") && !arcs.contains("CRIT"), arcs);

        // A travel rift opens ahead of Alex; walking into it leads to the End's sky.
        assertTrue(s.run("Alex /power rift end").getFirst().startsWith("[Alex] Пространство разорвано! Две арки открыты на 20 секунд"));
        // Position 0.5 64 5 lies ahead of Alex's default facing, where the entry arch opened, and
        // the two ticks let the move be processed.
        assertTrue(s.run("tp Alex world 0.5 64 5", "tick 2").contains("[Alex] Пространство сложилось вокруг вас. Вы прошли сквозь разлом."));
        assertEquals("world_the_end", s.player("Alex").getWorld().getName());

        // A rank-8 fireball of yield above 10 opens an explosion rift to the nether roof.
        s.run("/rbcn give Steve technique 1", "use Steve", "tick 100", "tp Steve world 800.5 64 800.5", "Steve /rbcn technique 1");
        // The first token of the matching entity line is the fireball's id.
        String fireball = first(s.run("entities world"), " FIREBALL ").split(" ")[0];
        // Steve is 100 blocks away when the fireball explodes, then walks back to a block from
        // where he cast it.
        s.run("tp Steve world 800.5 64 900.5", "explode " + fireball);
        assertTrue(s.run("tp Steve world 800.5 64 801.5", "tick 2").contains("[Steve] Пространство сложилось вокруг вас. Вы прошли сквозь разлом."));
        // The exit lies above the nether roof at y 210.25, near 800 / 8 = 100 on x and z.
        assertTrue(s.run("status Steve").getFirst().startsWith("status Steve: world_nether 102.50 210.25 100.50"));
    }

    @Test void riftRefusalsAndFallProtection() throws Exception {
        Harness s = new Harness(folder);
        s.run("join Steve op", "/rbcn setrank Steve 8");
        // setrank 8 is still below index 8 (Да Доу Цзунь), and setrank 9 is where rifts start.
        assertEquals(List.of("[Steve] Пространственный разлом доступен с ранга Да Доу Цзунь."), s.run("Steve /power rift nether"));
        s.run("/rbcn setrank Steve 9");
        // A rift to the current dimension is refused.
        assertEquals(List.of("[Steve] Вы уже находитесь в выбранном измерении."), s.run("Steve /power rift overworld"));
        // With no target the rift still opens, and walking into it below leads to the nether.
        assertTrue(s.run("Steve /power rift").getFirst().startsWith("[Steve] Пространство разорвано!"));
        // A second rift within the minute is refused.
        assertEquals(List.of("[Steve] Пространство ещё не восстановилось. Подождите минуту между разломами."), s.run("Steve /power rift end"));
        double health = s.player("Steve").getHealth();
        // Fall damage applies normally before any rift exit.
        s.run("damage Steve 4 FALL");
        assertTrue(s.player("Steve").getHealth() < health);
        // The nether-roof exit is high, so the fall from it is forgiven.
        s.run("tp Steve world 0.5 64 5", "tick 2");
        assertEquals("world_nether", s.player("Steve").getWorld().getName());
        health = s.player("Steve").getHealth();
        s.run("damage Steve 4 FALL");
        assertEquals(health, s.player("Steve").getHealth());
        // From a nether cave, away from Steve's rifts: Alex steps out past the overworld rift and
        // stays there once the lock ends; walking back in returns him beside the entry rift, not
        // lifted as from the roof.
        s.run("join Alex", "/rbcn setrank Alex 10", "tp Alex world_nether 10.5 32 0.5", "Alex /power rift overworld", "tp Alex world_nether 10.5 32 5", "tick 2", "wait 2000", "tick 2");
        assertTrue(s.run("status Alex").getFirst().startsWith("status Alex: world 84.50 64.10 6.50"));
        // Two blocks along -Z from the exit he steps into the arch and returns to about y 33.6,
        // beside his entry point rather than on the roof.
        s.run("tp Alex world 84.5 64.1 4.5", "tick 2");
        assertTrue(s.run("status Alex").getFirst().startsWith("status Alex: world_nether 10.50 33.62 3.00"));
    }

    @Test void powerArcSitsBehindThePlayerAndGrowsWithRank() {
        // Facing +Z (yaw 0) "behind" is -Z and "right" is -X; facing -Z (yaw 180) both flip.
        assertPoint(0, 1.1, -0.4, PowerArc.point(0, 0.4, 0, 1.1, 0));
        // Here the third argument puts 1 block to the right (-X), and 0.4 + 0.1 gives 0.5 behind.
        assertPoint(-1, 0, -0.5, PowerArc.point(0, 0.4, 1, 0, 0.1));
        assertPoint(0, 1.1, 0.4, PowerArc.point(180, 0.4, 0, 1.1, 0));
        assertPoint(1, 0, 0.5, PowerArc.point(180, 0.4, 1, 0, 0.1));
        // Moving from index 8 to 9 raises the radius from 1.0 to 1.25, and the second argument
        // grows it only up to a cap of 1.24, since 9 and 50 give the same.
        assertEquals(1.0, PowerArc.radius(8, 1), 1e-9);
        assertEquals(1.25, PowerArc.radius(9, 1), 1e-9);
        assertEquals(1.24, PowerArc.radius(8, 9), 1e-9);
        assertEquals(1.24, PowerArc.radius(8, 50), 1e-9);
        assertEquals(1.0, PowerArc.radius(5, 0), 1e-9);
        // The layer count rises with the argument and stops at 6 by 40.
        assertEquals(List.of(1, 2, 5, 6), List.of(PowerArc.layers(0), PowerArc.layers(8), PowerArc.layers(11), PowerArc.layers(40)));
    }

    /**
     * Uses a tolerance of 1e-9 because the points come from sine and cosine.
     */
    private static void assertPoint(double x, double y, double z, PowerArc.Point point) {
        assertEquals(x, point.x(), 1e-9);
        assertEquals(y, point.y(), 1e-9);
        assertEquals(z, point.z(), 1e-9);
    }

    @Test void netherPortalsMoveAtOnceFromRankIndexFive() throws Exception {
        Harness s = new Harness(folder);
        s.run("join Steve op", "/rbcn setrank Steve 5", "setblock world 0 64 3 NETHER_PORTAL", "setblock world_nether 3 40 3 NETHER_PORTAL");
        // setrank 5 is index 4, one below the threshold, so standing in the portal block leaves
        // Steve in world.
        s.run("move Steve 0.5 64 3.5", "tick 2");
        assertEquals("world", s.player("Steve").getWorld().getName());
        // Stepping out and back in makes a fresh portal entry once index 5 is reached.
        s.run("/rbcn setrank Steve 6", "move Steve 0.5 64 2.5", "move Steve 0.5 64 3.5", "tick 2");
        // Steve lands on the nether portal block placed at 3 40 3, at its centre and 0.1 above.
        assertTrue(s.run("status Steve").getFirst().startsWith("status Steve: world_nether 3.50 40.10 3.50"));
    }

    @Test void antiCheatLogsCheats() throws Exception {
        Harness s = new Harness(folder);
        s.run("join Steve");
        // The far zombie is 10 blocks away and the near one 2.
        String far = spawn(s, "ZOMBIE world 0.5 64 10.5"), near = spawn(s, "ZOMBIE world 0.5 64 2.5"), hit = "attack Steve " + near;
        // A right click on the near zombie passes; on the far one it is out of reach.
        assertEquals(List.of(), s.run("interact Steve " + near));
        // In turn, interacting with the far zombie raises entity-reach, attacking it raises reach,
        // and four quick hits on the near one raise multihit.
        List<String> log = new ArrayList<>(s.run("interact Steve " + far, "attack Steve " + far, hit, hit, hit, hit));
        // Two hits through a wall, then two hits while facing away.
        log.addAll(s.run("tick", "setblock world 0 64 1 STONE", "setblock world 0 65 1 STONE", hit, "tick", hit, "setblock world 0 64 1 AIR", "setblock world 0 65 1 AIR"));
        // Looking toward -Z faces away from the zombie, and the final look turns back to it for
        // the next steps.
        log.addAll(s.run("tick", "move Steve 0.5 64 0.6", "look Steve 0.5 65 -10", hit, "tick", hit, "look Steve 0.5 65.62 10"));
        // Three blocks a tick twice, then six blocks in one tick.
        log.addAll(s.run("tick 20", "move Steve 0.5 64 0.5", "tick", "move Steve 0.5 64 -2.5", "tick", "move Steve 0.5 64 -5.5"));
        // Going -2.5 and back within one tick raises the timer check.
        log.addAll(s.run("tick 20", "move Steve 0.5 64 0.5", "tick", "move Steve 0.5 64 -2.5", "move Steve 0.5 64 0.5"));
        // Three entries into solid blocks.
        log.addAll(s.run("tick 20", "move Steve 0.5 64 0.6", "tick", "setblock world 0 64 1 STONE", "move Steve 0.5 64 1.5", "setblock world 0 64 1 AIR",
                "setblock world 0 64 0 STONE", "move Steve 0.5 64 0.5", "setblock world 0 64 0 AIR", "setblock world 0 64 1 STONE", "move Steve 0.5 64 1.5"));
        // Stone broken the moment mining starts.
        log.addAll(s.run("dig Steve 1 63 2", "break Steve 1 63 2"));
        // Sixty-one swings in a row at the far zombie raise the autoclicker check.
        log.addAll(s.run(Collections.nCopies(61, "attack Steve " + far).toArray(String[]::new)));
        // distinct() keeps only the first of repeated warnings, so the list fixes the order in
        // which each check first fires.
        assertEquals(List.of("entity-reach", "reach", "multihit", "attack-through-wall", "aim", "movement", "timer: excessive same-tick travel", "phase: solid-block entry",
                "fastbreak: mining duration", "autoclicker: sustained swings").stream().map(reason -> "[WARNING] AntiCheat [" + reason + "]: Steve").toList(),
                log.stream().filter(line -> line.startsWith("[WARNING]")).distinct().toList());
        assertTrue(first(s.run("entities"), "ZOMBIE").endsWith("20.0/20.0")); // no reach hit landed
    }

    // Ops (bypass permission) and creative players are exempt; a check switched off lets the hit through silently.
    @Test void antiCheatExemptionsAndDisabledChecks() throws Exception {
        Harness s = new Harness(folder);
        s.run("join Op op", "join Steve");
        String far = spawn(s, "ZOMBIE world 0.5 64 10.5");
        // Neither the op nor Steve in creative mode produces a warning for the out-of-reach hit.
        assertEquals(List.of(), s.run("attack Op " + far, "gamemode Steve creative", "attack Steve " + far, "gamemode Steve survival"));
        // The change takes effect at once, since the next attack already behaves differently
        // without a reload.
        s.plugin.getConfig().set("anticheat.checks.reach", false);
        assertEquals(List.of(), s.run("attack Steve " + far));
        // Health below 20 shows the unchecked hits landed instead of being cancelled.
        assertTrue(first(s.run("entities"), "ZOMBIE").endsWith("17.0/20.0"));
        s.plugin.getConfig().set("anticheat.checks.reach", true);
        assertEquals(List.of("[WARNING] AntiCheat [reach]: Steve"), s.run("attack Steve " + far));
    }
}
