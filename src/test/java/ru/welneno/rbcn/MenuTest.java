/*
 * Drives the menus, language choice, sidebar toggle and tab completion through console lines. It
 * reads back the open menu title, the sidebar and the tab lists from what the Harness prints.
 * Menus are walked by clicking slot numbers, and each step checks which menu is left open.
 * Language tests switch Steve to English or Chinese and check that Alex, who chose nothing, and
 * the console still read Russian. Lang is also called directly to test phrase replacement,
 * validation and normalization.
 */
package ru.welneno.rbcn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuTest {
    @TempDir Path folder;

    /**
     * Returns the first status line starting with "sidebar:"; orElseThrow fails the test when none
     * is printed.
     */
    private static String sidebar(Harness server, String name) {
        return server.run("status " + name).stream().filter(line -> line.startsWith("sidebar:")).findFirst().orElseThrow();
    }

    @Test void referenceMenusWalkEverySection() throws Exception {
        Harness server = new Harness(folder);
        // Learning technique 1 gives the learned-techniques and extraction menus an entry to show.
        server.run("join Steve op", "/rbcn give Steve technique 1", "use Steve");
        // Each action, then the title of the menu it leaves open.
        String[] walk = {
            "Steve /rbcn help", "RBCN · Справочник", "click Steve 10", "Справочник · Крафты", "click Steve 12", "Крафт · Котёл 3/6",
            "click Steve 45", "Справочник · Крафты", "click Steve 45", "RBCN · Справочник", "click Steve 12", "Справочник · Боевые ранги",
            "click Steve 45", "RBCN · Справочник", "click Steve 14", "Справочник · Ранги алхимика", "click Steve 45", "RBCN · Справочник",
            "click Steve 16", "Справочник · Пилюли 1/7", "click Steve 0", "Пилюля · Рецепт №1", "click Steve 45", "Справочник · Пилюли 1/7",
            "click Steve 45", "RBCN · Справочник", "click Steve 28", "Справочник · Травы 1/2", "click Steve 45", "RBCN · Справочник",
            "click Steve 30", "Справочник · Ядовитые умения", "click Steve 45", "RBCN · Справочник", "click Steve 32", "Справочник · Техники 1/23",
            "click Steve 45", "RBCN · Справочник", "click Steve 34", "Справочник · Небесные пламена", "click Steve 45", "RBCN · Справочник",
            "click Steve 40", "RBCN · Помощь 1/3", "click Steve 53", "RBCN · Помощь 2/3", "click Steve 53", "RBCN · Помощь 3/3",
            "click Steve 46", "RBCN · Помощь 2/3", "click Steve 45", "RBCN · Справочник", "click Steve 42", "Справочник · Команды",
            "click Steve 45", "RBCN · Справочник", "click Steve 20", "RBCN · Профиль игрока", "click Steve 45", "RBCN · Справочник",
            "click Steve 24", "Изученные техники · 1/1", "click Steve 0", "Изученная техника · №1", "click Steve 31", "Извлечение техники",
            "click Steve 11", "Изученные техники · 1/1", "click Steve 45", "RBCN · Справочник", "click Steve 48", "Выберите язык",
            "click Steve 22", "RBCN · Справочник"};
        // Actions and titles alternate. Slot 45 goes back one level, while slots 53 and 46 page
        // forward and back through help. The message gives the step index i / 2.
        for (int i = 0; i < walk.length; i += 2) {
            server.run(walk[i]);
            assertEquals("menu: " + walk[i + 1], server.run("menu Steve").getFirst(), "after " + walk[i] + " (step " + i / 2 + ")");
        }
        // The extraction gave the scroll back as a book and forgot the technique.
        assertTrue(server.data("Steve").knownTechniques.isEmpty());
        // The extracted technique returns as a book in slot 0.
        assertTrue(server.text("items Steve").startsWith("0 ENCHANTED_BOOK x1 Жёлтый: Огненный шар №1"));
        assertTrue(server.text("Steve /rbcn help", "click Steve 20", "menu Steve").contains("28 ENCHANTED_BOOK Изученные техники | Освоено: 0/1000"));
        // Slot 45 returns home and slot 49 closes the menu.
        server.run("click Steve 45", "click Steve 49");
        assertEquals(List.of("menu: none"), server.run("menu Steve"));
    }

    @Test void languageFollowsTheChoiceOfEachPlayer() throws Exception {
        Harness server = new Harness(folder);
        server.run("join Steve", "join Alex");
        // An unknown language prints the usage with the three choices.
        assertEquals(List.of("[Steve] /rbcn language eng/rus/chinese"), server.run("Steve /rbcn language klingon"));
        assertEquals(List.of("[Steve] RBCN language changed. The setting applies only to you."), server.run("Steve /rbcn language eng"));
        assertEquals(List.of("[Steve] Dou Zhi Li · 1★ (1/12)", "[Steve] XP: 0/156", "[Steve] Breakthrough: not in progress"), server.run("Steve /rbcn rank"));
        assertTrue(sidebar(server, "Steve").contains("| Dou Zhi Li · 1★ | XP: 0/156 |"), sidebar(server, "Steve"));
        // Every menu follows, the crafts menu included, with no Russian word left.
        String crafts = server.text("Steve /rbcn help", "click Steve 10", "menu Steve");
        // (?s) lets the Cyrillic check span every line of the menu dump.
        assertTrue(crafts.startsWith("menu: Handbook · Crafting\n10 CAULDRON Cauldron 1 · Common | Maximum pill rank: 4") && !crafts.matches("(?s).*\\p{IsCyrillic}.*"), crafts);
        assertTrue(server.text("Steve /rbcn help", "menu Steve").startsWith("menu: RBCN · Handbook"));
        // The language menu: the choice runs on the next tick, then the home menu reopens in it.
        assertEquals("menu: Choose a language", server.run("click Steve 48", "menu Steve").getFirst());
        // The language is still "eng" straight after the click, because the choice is applied on
        // the next tick.
        server.run("click Steve 15");
        assertEquals("eng", server.data("Steve").language);
        // The confirmation after the tick is already in Chinese, the language just chosen.
        assertEquals(List.of("[Steve] RBCN 语言已更改。此设置仅对你生效。"), server.run("tick"));
        assertEquals("menu: RBCN · 指南", server.run("menu Steve").getFirst());
        assertEquals("chinese", server.data("Steve").language);
        assertTrue(sidebar(server, "Steve").contains("| 斗之力 · 1★ | 经验: 0/156 |"), sidebar(server, "Steve"));
        crafts = server.text("Steve /rbcn help", "click Steve 10", "menu Steve");
        assertTrue(crafts.startsWith("menu: 指南 · 合成\n10 CAULDRON 丹炉 1 级 · 普通 | 丹药最高等级: 4") && !crafts.matches("(?s).*\\p{IsCyrillic}.*"), crafts);
        // Alex chose nothing and still reads Russian.
        assertEquals(List.of("[Alex] Доу Жи Ли · 1★ (1/12)", "[Alex] Опыт: 0/156", "[Alex] Прорыв: не выполняется"), server.run("Alex /rbcn rank"));
        // Alex's sidebar stays Russian beside Steve's Chinese one.
        assertTrue(sidebar(server, "Alex").contains("| Доу Жи Ли · 1★ | Опыт: 0/156 |"));
    }

    @Test void sidebarIsHiddenAndShownAndRemembered() throws Exception {
        Harness server = new Harness(folder);
        server.run("join Steve", "tick 40");
        assertTrue(sidebar(server, "Steve").startsWith("sidebar: RBCN | Доу Жи Ли · 1★ | Опыт: 0/156 | Доу Ци: "), sidebar(server, "Steve"));
        // Hiding the board prints how to bring it back.
        assertEquals(List.of("[Steve] Борд скрыт. Напиши /board, чтобы вернуть его."), server.run("Steve /board off"));
        server.run("tick 100");
        // After 100 ticks the sidebar has no content.
        assertEquals("sidebar: ", sidebar(server, "Steve"));
        server.stop();
        server = new Harness(folder);
        server.run("join Steve", "tick 100");
        // The hidden setting survives a restart.
        assertEquals("sidebar: ", sidebar(server, "Steve"));
        assertEquals(List.of("[Steve] Борд включён."), server.run("Steve /board toggle"));
        server.run("tick 100");
        assertTrue(sidebar(server, "Steve").startsWith("sidebar: RBCN | Доу Жи Ли"));
        // An unknown argument prints the usage and leaves the sidebar visible.
        assertEquals(List.of("[Steve] Использование: /board [on|off|toggle]"), server.run("Steve /board maybe"));
        assertTrue(server.data("Steve").sidebarVisible);
    }

    @Test void tabCompletionFiltersByPrefixAndHidesAdminSuggestions() throws Exception {
        Harness server = new Harness(folder);
        server.run("join Steve op", "join Alex");
        // Steve, an op, also sees the admin subcommands starting with "s"; Alex sees only stats
        // and soul.
        assertEquals(List.of("tab: stats, soul, setrank, setalchemy, spawnflame, save"), server.run("tab Steve /rbcn s"));
        assertEquals(List.of("tab: stats, soul"), server.run("tab Alex /rbcn s"));
        assertEquals(List.of("tab: eng"), server.run("tab Alex /rbcn language e"));
    }

    // Case-insensitive prefixes; online player names for the second argument.
    @Test void tabFilteringRules() throws Exception {
        Harness server = new Harness(folder);
        server.run("join Steve op", "join Alex");
        // Matching ignores case in both the prefix and the command name.
        assertEquals(List.of("tab: language"), server.run("tab Alex /rbcn LA"));
        assertEquals(List.of("tab: toggle"), server.run("tab Alex /BOARD TOG"));
        // An empty last argument lists every online player in join order.
        assertEquals(List.of("tab: Steve, Alex"), server.run("tab Steve /rbcn setrank "));
        // The prefix "a" matches Alex regardless of case.
        assertEquals(List.of("tab: Alex"), server.run("tab Steve /rbcn addxp a"));
        assertEquals(List.of("tab: cauldron"), server.run("tab Steve /rbcn give Alex CA"));
    }

    // Longest phrase first, whole phrases only, Russian for the console and for players without a choice.
    @Test void langReplacesPhrasesByTheRules() throws Exception {
        Harness server = new Harness(folder);
        server.run("join Steve", "join Alex", "Steve /rbcn language ENG");
        Player steve = server.player("Steve"), alex = server.player("Alex");
        assertEquals("eng", server.data("Steve").language);
        // "Да Доу Ши" is replaced whole rather than as "Да" plus "Доу Ши", because the longest
        // phrase is tried first.
        assertEquals("§eCultivation experience: 5 · Da Dou Shi · Dou Shi", Lang.text(steve, "§eОпыт культивации: 5 · Да Доу Ши · Доу Ши"));
        // "Ранга" and "Опыта" contain "Ранг" and "Опыт" but are left as they are, because only
        // whole phrases are replaced.
        assertEquals("Ранга нет, Опыта нет", Lang.text(steve, "Ранга нет, Опыта нет"));
        assertEquals("Rank: 3", Lang.text(steve, "Ранг: 3"));
        assertEquals("Опыт: 5", Lang.text(alex, "Опыт: 5"));
        assertEquals("Опыт: 5", Lang.text(server.server.getConsoleSender(), "Опыт: 5"));
        assertTrue(Lang.valid("ENG") && Lang.valid("Chinese") && Lang.valid("rus"));
        // null and the empty string are not valid languages.
        assertFalse(Lang.valid("klingon") || Lang.valid(null) || Lang.valid(""));
        assertEquals("chinese", Lang.normalize("ChInEsE"));
        assertNull(Lang.normalize(null));
        // An unknown stored value means Russian again.
        Lang.set(steve.getUniqueId(), "klingon");
        assertEquals("Опыт: 5", Lang.text(steve, "Опыт: 5"));
    }
}
