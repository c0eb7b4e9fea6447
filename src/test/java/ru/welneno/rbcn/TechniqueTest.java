/*
 * Checks the cultivation techniques end to end through a Harness that takes text commands such as
 * join, give, use, click and wait, and returns the lines each command prints. The test also reads
 * and edits the player's PlayerData fields qi and knownTechniques directly. The tests cover the
 * technique menus and their paging, learning from scroll items, casting with Qi costs, the global,
 * family and fire cooldowns, and refusals that leave Qi untouched. They also cover the wind-arrow
 * mode that is saved to the player's YAML file. Each test starts a fresh Harness in its own JUnit
 * temp folder, so no state carries from one test to the next.
 */
package ru.welneno.rbcn;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TechniqueTest {
    /**
     * A fresh directory for each test, used as the server root: the player file checked at the end
     * lies under plugins/RBCN/players inside it.
     */
    @TempDir Path folder;

    @Test void techniqueMenusScrollCastAndWindMode() throws Exception {
        Harness s = new Harness(folder);
        s.run("join Steve op");
        String menu = s.text("Steve /rbcn techniques", "menu Steve");
        // The title shows the player's own rank, page 1 of 2, and slot 0 holds technique №1.
        assertTrue(menu.startsWith("menu: Доу Жи Ли · Техники 1/2\n0 ENCHANTED_BOOK Жёлтый: Огненный шар №1 |"), menu);
        // Technique №2 sits in slot 2 but is not yet learned, so its line ends with the hint to
        // find a scroll on mobs.
        assertTrue(menu.contains("\n2 ENCHANTED_BOOK Чёрный: Щит гор №2 |") && menu.contains("| Не изучена: найдите свиток у мобов\n"), menu);
        s.run("close Steve", "/rbcn give Steve technique 2");
        // Using the scroll learns technique 2, and the reply names the command that casts it.
        assertEquals(List.of("[Steve] Изучено: Чёрный: Щит гор №2. /rbcn technique 2"), s.run("use Steve"));
        assertFalse(s.text("items Steve").contains("ENCHANTED_BOOK"), "scroll consumed");
        assertEquals(Set.of(2), s.data("Steve").knownTechniques);
        // Qi is set by hand so the cast can be paid for: 100 - 85 shows a cost of 15 for №2.
        s.data("Steve").qi = 100;
        menu = s.text("Steve /rbcn techniques", "menu Steve");
        assertTrue(menu.lines().filter(l -> l.startsWith("2 ")).findFirst().orElseThrow().endsWith("| Изучена — нажмите для применения"), menu);
        // Clicking the learned entry in slot 2 casts it, the same as /rbcn technique 2.
        assertEquals(List.of("[Steve] Чёрный: Щит гор №2"), s.run("click Steve 2"));
        assertEquals(85, s.data("Steve").qi);
        assertTrue(s.player("Steve").hasPotionEffect(PotionEffectType.RESISTANCE) && s.player("Steve").hasPotionEffect(PotionEffectType.ABSORPTION));
        menu = s.text("Steve /rbcn techniques ranks", "menu Steve");
        // The rank list shows the current rank with 1 of 83 learned and marked as available by
        // rank, while the next rank, Доу Чжэ, shows as a plain BOOK with 0/83.
        assertTrue(menu.contains("0 ENCHANTED_BOOK Доу Жи Ли | Изучено: 1/83 | 50 разных типов техник | Доступен по рангу\n1 BOOK Доу Чжэ | Изучено: 0/83"), menu);
        // Opening another rank's page shows its techniques, starting with №4, even though the
        // player cannot cast them.
        assertTrue(s.text("click Steve 1", "menu Steve").startsWith("menu: Доу Чжэ · Техники 1/2\n0 ENCHANTED_BOOK Небесный: Огненный шар №4 |"));
        // Slot 53 pages forward to 2/2, and slots 49 then 22 lead back to the player's own rank on
        // page 1.
        assertTrue(s.text("click Steve 53", "menu Steve").startsWith("menu: Доу Чжэ · Техники 2/2"));
        assertTrue(s.text("click Steve 49", "click Steve 22", "menu Steve").startsWith("menu: Доу Жи Ли · Техники 1/2"));
        assertTrue(s.text("Steve /rbcn techniques 4", "menu Steve").startsWith("menu: Доу Чжэ · Техники 2/2"));
        // Two toggles go RAILGUN then FAN, and /windmode with no argument only prints its usage.
        assertEquals(List.of("[Steve] Стрела ветра: RAILGUN — все стрелы объединены в один пробивающий луч.",
            "[Steve] Стрела ветра: FAN — стрелы летят веером по прямым траекториям.", "[Steve] Использование: /windmode toggle"),
            s.run("Steve /windmode toggle", "Steve /windmode toggle", "Steve /windmode"));
        // The id is taken before stop because the player file is named by the UUID.
        String id = s.player("Steve").getUniqueId().toString();
        s.stop();
        // The file read after stop holds the last toggled mode, fan.
        assertTrue(Files.readString(folder.resolve("plugins/RBCN/players/" + id + ".yml")).contains("wind-mode: fan"));
    }

    @Test void castRefusalsChargeNothing() throws Exception {
        Harness s = new Harness(folder);
        s.run("join Steve op");
        PlayerData d = s.data("Steve");
        // Both 0 and 1001 fall outside 1–1000 and get the same range message.
        assertEquals(List.of("[Steve] Номер техники: 1–1000.", "[Steve] Номер техники: 1–1000."), s.run("Steve /rbcn technique 0", "Steve /rbcn technique 1001"));
        // Qi is filled first, so the refusals that follow cannot come from a lack of Qi.
        d.qi = 100;
        String refused = "[Steve] Техника не изучена или недоступна вашему рангу.";
        assertEquals(List.of(refused), s.run("Steve /rbcn technique 2")); // not learned
        d.knownTechniques.add(4); // a Dou Zhe (rank 1) technique
        // Technique 4 is known but above the rank, and it gets the same message as an unlearned
        // technique.
        assertEquals(List.of(refused), s.run("Steve /rbcn technique 4"));
        d.knownTechniques.add(2);
        // 14 is one below the cost of 15, and the check runs before any effect or charge, as the
        // asserts below confirm.
        d.qi = 14;
        assertEquals(List.of("[Steve] Недостаточно Доу Ци: требуется 15."), s.run("Steve /rbcn technique 2"));
        assertEquals(14, d.qi);
        assertFalse(s.player("Steve").hasPotionEffect(PotionEffectType.RESISTANCE));
    }

    @Test void qiCostAndCooldowns() throws Exception {
        Harness s = new Harness(folder);
        s.run("join Steve op");
        PlayerData d = s.data("Steve");
        // These are the fireball №1, the shield №2, №11 from the shield's family, and the void
        // step №12.
        d.knownTechniques.addAll(List.of(1, 2, 11, 12));
        d.qi = 100;
        assertEquals(List.of("[Steve] Чёрный: Щит гор №2"), s.run("Steve /rbcn technique 2"));
        assertEquals(85, d.qi);
        assertEquals(List.of(), s.run("Steve /rbcn technique 1")); // global cooldown (1 s): silent
        assertEquals(List.of("[Steve] Жёлтый: Шаг пустоты №12"), s.run("Steve /rbcn technique 12")); // movement skips the global lock
        // The void step costs 3 (85 → 82) and moves Steve along +Z past z = 5.
        assertEquals(82, d.qi);
        assertTrue(s.player("Steve").getLocation().getZ() > 5);
        // Waiting 1100 ms clears the 1 s global lock, so the refusal that follows comes from the
        // family cooldown alone.
        s.run("wait 1100");
        assertEquals(List.of("[Steve] Техника восстанавливается."), s.run("Steve /rbcn technique 11")); // same family as №2
        assertEquals(82, d.qi);
        // From Da Dou Zun (index 8) fire techniques cost Qi x3 and share a 45 s cooldown across families
        s.run("/rbcn setrank Steve 9");
        // The setrank 9 above puts Steve at rank index 8, where the fire rules begin, and №509 is
        // learned so that its refusal below can only come from the fire cooldown.
        d.knownTechniques.add(509); // fire volley, another family
        d.qi = 100;
        assertEquals(List.of("[Steve] Жёлтый: Огненный шар №1"), s.run("Steve /rbcn technique 1"));
        // The base cost of 10 tripled is 30, and 100 - 30 leaves 70.
        assertEquals(70, d.qi);
        assertTrue(s.text("entities").contains("FIREBALL"));
        s.run("wait 1100");
        assertEquals(List.of("[Steve] Огненные техники ещё восстанавливаются."), s.run("Steve /rbcn technique 509"));
    }

    @Test void scrollsLearnOnceThenCast() throws Exception {
        Harness s = new Harness(folder);
        // The three scrolls land in slots 0, 1 and 2. Using the first one learns №2 and consumes
        // that scroll.
        s.run("join Steve op", "/rbcn give Steve technique 2", "/rbcn give Steve technique 2", "/rbcn give Steve technique 4");
        PlayerData d = s.data("Steve");
        s.run("use Steve");
        d.qi = 100;
        // A scroll for a technique already known casts it instead, and the scroll stays as x1 in
        // slot 1.
        assertEquals(List.of("[Steve] Чёрный: Щит гор №2"), s.run("hold Steve 1", "use Steve")); // known: casts, keeps the scroll
        assertEquals(85, d.qi);
        assertTrue(s.text("items Steve").contains("1 ENCHANTED_BOOK x1 Чёрный: Щит гор №2"));
        // The rank refusal also keeps the scroll in its slot.
        assertEquals(List.of("[Steve] Нужен боевой ранг Доу Чжэ."), s.run("hold Steve 2", "use Steve"));
        assertTrue(s.text("items Steve").contains("2 ENCHANTED_BOOK x1 Небесный: Огненный шар №4"));
        // A scroll for №3 is tagged with catalogue set to old, which makes the first use only
        // rewrite it.
        s.player("Steve").getInventory().setItem(3, s.plugin.items.set(s.plugin.items.technique(3), "catalogue", "old"));
        assertEquals(List.of("[Steve] Свиток обновлён до нового каталога. Проверьте описание и нажмите ещё раз."), s.run("hold Steve 3", "use Steve"));
        assertEquals(List.of("[Steve] Изучено: Земной: Шаг пустоты №3. /rbcn technique 3"), s.run("use Steve"));
        // №4 was never learned, because the rank check refused its scroll.
        assertEquals(Set.of(2, 3), d.knownTechniques);
    }
}
