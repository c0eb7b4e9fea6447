/*
 * Drives the plugin end to end through a scripted Harness: each test builds a server over a JUnit
 * temporary folder, feeds it lines such as joins, player commands, menu clicks and ticks, and
 * compares the returned output lines with the expected chat text. The tests cover bind books made
 * from a menu or a command, the rules text shown per player language, ignore lists kept in
 * per-player YAML files, private messages and replies, admin commands gated by rbcn.admin, and the
 * combat tag that blocks commands and punishes quitting. Order matters throughout: a menu click
 * only works after the menu is open, and a book requested through chat appears only after a tick.
 */
package ru.welneno.rbcn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatTest {
    /**
     * A fresh folder per test; the restart test builds a second Harness over the same folder so
     * that files written by the first server are read back.
     */
    @TempDir Path folder;

    /**
     * BOOK is a pattern whose %s is the bound command without its slash; the inventory slot is
     * prefixed, so "0" + BOOK.formatted("rbcn rank") is the book in slot 0.
     */
    private static final String MADE = "[Steve] Книга-бинд создана.", BOOK = " WRITTEN_BOOK x1 Бинд: /%s | ПКМ — выполнить от своего имени",
            REFUSED_BIND = "[Steve] Команда должна содержать 1–240 символов без переносов строк.",
            NOT_DELIVERED = "[Bob] Сообщение не доставлено: игрок не принимает ваши сообщения.",
            START = "Вы вступили в бой! Выход запрещён на 30 сек.", BLOCKED = "[Bob] Нельзя использовать эту команду во время боя! Осталось 30 сек.";

    /**
     * The /binds menu has two entries: slot 11 starts a request for a command, slot 15 cancels it.
     */
    @Test void bindsMenuChatInputAndBookRunTheCommand() throws Exception {
        Harness server = new Harness(folder);
        server.run("join Steve", "Steve /binds");
        assertEquals(List.of("menu: RBCN · Книги-бинды", "11 WRITABLE_BOOK Создать книгу | Нажмите и введите команду в чат | Команда выполняется с вашими правами",
                "15 BARRIER Отменить ввод"), server.run("menu Steve"));
        // Clicking slot 11 closes the menu and asks for the command in chat.
        assertEquals(List.of("[Steve] Напишите в чат команду для книги-бинда.", "menu: none"), server.run("click Steve 11", "menu Steve"));
        // Slot 15 drops the pending request: the next chat line is ordinary chat again.
        assertEquals(List.of("menu: none", "[Steve] <Steve> hi"), server.run("Steve /binds", "click Steve 15", "menu Steve", "Steve say hi", "tick"));
        server.run("Steve /binds", "click Steve 11");
        // The chat line after the prompt gives no output at once; the creation message and the
        // book appear only after the following tick.
        assertEquals(List.of(), server.run("Steve say rbcn rank"), "the chat line is swallowed, the book comes on the next tick");
        assertEquals(List.of(MADE, "0" + BOOK.formatted("rbcn rank")), server.run("tick", "items Steve"));
        // The command form creates the book immediately, with no tick, in the next free slot, 1.
        assertEquals(List.of(MADE, "0" + BOOK.formatted("rbcn rank"), "1" + BOOK.formatted("rbcn stats")), server.run("Steve /binds add /rbcn stats", "items Steve"));
        // Holding the book from slot 0 and using it runs "rbcn rank" as Steve, so the first output
        // line is his rank line.
        assertEquals("[Steve] Доу Жи Ли · 1★ (1/12)", server.run("hold Steve 0", "use Steve").get(0));
    }

    // Refused input makes no book, and a refused chat line still ends the request.
    @Test void bindRefusesBlankAndOverlongCommands() throws Exception {
        Harness server = new Harness(folder);
        server.run("join Steve", "Steve /binds", "click Steve 11");
        // A lone "/" leaves an empty command and is refused, yet the request is still over, so the
        // next chat line is ordinary chat.
        assertEquals(List.of(REFUSED_BIND), server.run("Steve say /", "tick"));
        assertEquals(List.of("[Steve] <Steve> again"), server.run("Steve say again", "tick"));
        // 241 characters is one over the limit, so the command is refused and no book is added.
        assertEquals(List.of(REFUSED_BIND), server.run("Steve /binds add " + "a".repeat(241)));
        assertEquals(List.of(), server.run("items Steve"));
        // Exactly 240 characters pass; the leading slash is not counted, since the book shows all
        // 240 letters.
        assertEquals(List.of(MADE, "0" + BOOK.formatted("a".repeat(240))), server.run("Steve /binds add /" + "a".repeat(240), "items Steve"));
    }

    @Test void rulesTranslateColoursAndKeepEditedLinesUntranslated() throws Exception {
        Harness server = new Harness(folder);
        List<String> rules = List.of("✦ DOUQI — Правила сервера", "1. PvP, рейды и разрушение построек разрешены.", "2. Обман разрешён: проверяйте условия сделок сами.",
                "3. Найденные дюпы можно сообщить администрации.", "4. Награда за сообщение — на усмотрение администрации.", "-----------------------------");
        // From the console every default rule line comes back prefixed with "[console]".
        assertEquals(rules.stream().map(line -> "[console] " + line).toList(), server.run("/rules"));
        // An English player gets an edited line as written, though "Книги-бинды" has a translation.
        server.plugin.getConfig().set("server-rules.lines", List.of("&cКниги-бинды"));
        server.run("join Steve", "Steve /rbcn language eng");
        // For the English player the header is translated, the edited line loses its "&c" colour
        // code but is not translated, and the divider line is unchanged.
        assertEquals(List.of("[Steve] ✦ DOUQI — Server rules", "[Steve] Книги-бинды", "[Steve] " + rules.get(5)), server.run("Steve /rules"));
    }

    @Test void chatPrivacyIgnoresFiltersAndWhispers() throws Exception {
        Harness server = new Harness(folder);
        server.run("join Alice", "join Bob", "join Carl");
        // Bob's UUID, looked for in Alice's saved ignore file.
        String bob = server.player("Bob").getUniqueId().toString();
        assertEquals(List.of("[Alice] Сообщения игрока Bob скрыты. Вернуть: /unignore Bob"), server.run("Alice /ignore Bob"));
        // The ignore is written at once to plugins/RBCN/ignored/<Alice's UUID>.yml.
        assertTrue(Files.readString(folder.resolve("plugins/RBCN/ignored/" + server.player("Alice").getUniqueId() + ".yml")).contains(bob));
        // Broadcast order is not fixed, so the lines are sorted; Alice gets none.
        assertEquals(List.of("[Bob] <Bob> hello", "[Carl] <Bob> hello"), server.run("Bob say hello").stream().sorted().toList());
        // All four private-message forms, including the namespaced vanilla one, are refused for a
        // player who ignores the sender.
        assertEquals(List.of(NOT_DELIVERED, NOT_DELIVERED, NOT_DELIVERED, NOT_DELIVERED), server.run("Bob /msg Alice hi", "Bob /tell Alice hi", "Bob /w Alice hi", "Bob /minecraft:msg Alice hi"));
        // Toward a player who does not ignore Bob, /minecraft:msg goes through in the vanilla
        // wording.
        assertEquals(List.of("[Bob] You whisper to Carl: hi", "[Carl] Bob whispers to you: hi"), server.run("Bob /minecraft:msg Carl hi"));
        // /msg links both sides, so either can answer with /r or /reply.
        assertEquals(List.of("[Alice] [Я → Carl] hey there", "[Carl] [Alice → Я] hey there", "[Carl] [Я → Alice] yes", "[Alice] [Carl → Я] yes",
                "[Alice] [Я → Carl] ok", "[Carl] [Alice → Я] ok"), server.run("Alice /w Carl hey there", "Carl /r yes", "Alice /reply ok"));
        assertEquals(List.of("[Alice] Сообщения игрока Bob снова видны."), server.run("Alice /unignore Bob"));
        // After /unignore, all three players see Bob's chat again.
        assertEquals(3, server.run("Bob say hello").size());
        // /tell now goes through in the plugin's own private-message format.
        assertEquals(List.of("[Bob] [Я → Alice] hi", "[Alice] [Bob → Я] hi"), server.run("Bob /tell Alice hi"));
    }

    // Self, unknown and repeated targets, list and clear, and the list surviving a restart.
    @Test void ignoreListRulesAndPersistence() throws Exception {
        Harness server = new Harness(folder);
        // The name is given in lower case and still resolves to Bob.
        server.run("join Alice", "join Bob", "join Carl", "Alice /ignore bob");
        // The refusals in order: self, a name with no known profile, a player already ignored
        // (shown in its stored case), and /unignore of someone not on the list.
        assertEquals(List.of("[Alice] Нельзя игнорировать себя.", "[Alice] Игрок не найден в известных серверу профилях.",
                "[Alice] Игрок Bob уже игнорируется. Для отмены: /unignore Bob", "[Alice] Игрок Carl не находится в списке игнорирования."),
                server.run("Alice /ignore Alice", "Alice /ignore Nobody", "Alice /ignore Bob", "Alice /unignore Carl"));
        // Bob quits before the restart, so after it his name can only come from the saved player
        // cache.
        server.run("Alice /ignore Carl", "quit Bob");
        // Stopping and building a new Harness on the same folder tests that the list is loaded
        // back from disk.
        server.stop();
        server = new Harness(folder);
        server.run("join Alice");
        // The set has no order; the names come from the saved player cache.
        assertEquals(List.of("[Alice] Игнорируются: Bob, Carl"), server.run("Alice /ignore list").stream().map(l -> l.replace("Carl, Bob", "Bob, Carl")).toList());
        // Only Bob sees his own chat: Alice's ignore outlived the restart, and Carl has not
        // rejoined.
        assertEquals(List.of("[Bob] <Bob> hi"), server.run("join Bob", "Bob say hi"));
        assertEquals(List.of("[Alice] Список игнорирования очищен.", "[Alice] Список игнорирования пуст."), server.run("Alice /ignore clear", "Alice /ignore list"));
        // With the list cleared, both Alice and Bob receive Bob's chat.
        assertEquals(2, server.run("Bob say hi").size());
    }

    @Test void replyNeedsAnOnlineCorrespondent() throws Exception {
        Harness server = new Harness(folder);
        server.run("join Alice", "join Bob");
        // Alice has exchanged no messages yet, so /r has nobody to answer.
        assertEquals(List.of("[Alice] Нет доступного собеседника."), server.run("Alice /r hi"));
        // Alice quits after messaging, so Bob's reply link points to a player who is offline.
        server.run("Alice /msg Bob hi", "quit Alice");
        assertEquals(List.of("[Bob] Нет доступного собеседника."), server.run("Bob /reply back"));
    }

    @Test void administrationNeedsRbcnAdminAndSpawnflameAPlayer() throws Exception {
        Harness server = new Harness(folder);
        // The trailing "op" joins the player as an operator.
        server.run("join Op op", "join Plain");
        assertEquals(List.of("[Plain] Нет разрешения rbcn.admin."), server.run("Plain /rbcn setrank Plain 3"));
        // The refused command leaves the rank at its default 0.
        assertEquals(0, server.data("Plain").rank);
        // setrank takes a rank and stars; the command's rank counts from 1 and the stored field
        // from 0, so "3 4" stores rank 2 with 4 stars.
        assertEquals(List.of("[Op] Боевой ранг установлен."), server.run("Op /rbcn setrank Plain 3 4"));
        // The console may give items, set alchemy, add XP and save, but spawnflame is refused
        // there because it must be run by a player.
        assertEquals(List.of("[console] Предмет выдан.", "[console] Ранг алхимика установлен.", "[console] Опыт добавлен.", "[console] Данные сохранены.", "[console] Выполняйте в игре."),
                server.run("/rbcn give Plain herb 1 2", "/rbcn setalchemy Plain 2", "/rbcn addxp Plain 10", "/rbcn save", "/rbcn spawnflame 1"));
        PlayerData plain = server.data("Plain");
        assertEquals(List.of(2, 4, 2, 10.0), List.of(plain.rank, plain.stars, plain.alchemy, plain.xp));
        // "herb 1 2" gives two of herb number 1.
        assertEquals(List.of("0 FERN x2 Лунная трава (обычный) | Алхимический ингредиент №1"), server.run("items Plain"));
        // /rbcn save wrote the alchemy rank into the player's YAML file.
        assertTrue(Files.readString(folder.resolve("plugins/RBCN/players/" + server.player("Plain").getUniqueId() + ".yml")).contains("alchemy: 2"));
        // The same spawnflame works when a player runs it.
        assertTrue(server.run("Op /rbcn spawnflame 1", "entities").contains("[Op] Босс создан."));
    }

    @Test void combatTagBlocksCommandsAndQuittingKills() throws Exception {
        Harness server = new Harness(folder);
        // Bob gets 4 stars so the relog penalty has something to take.
        server.run("join Alice", "join Bob", "/rbcn setrank Bob 3 4");
        // The first hit tags both players with the 30-second timer.
        assertEquals(List.of("[Alice] " + START, "[Bob] " + START), server.run("attack Alice Bob 1"));
        // A second hit refreshes both timers; the attacked player's message comes first.
        assertEquals(List.of("[Bob] Таймер боя обновлён: 30 сек.", "[Alice] Таймер боя обновлён: 30 сек."), server.run("attack Bob Alice 1"));
        assertEquals(List.of(BLOCKED), server.run("Bob /windmode toggle"));
        // /rbcn rank stays allowed during combat.
        assertEquals("[Bob] Доу Ши · 4★ (3/12)", server.run("Bob /rbcn rank").get(0));
        // /antirelog prints two help lines and then the remaining time; reload is refused without
        // permission.
        assertEquals(List.of("[Bob] RBCN — боевой режим и защита от выхода из PvP", "[Bob] /antirelog reload — перезагрузить конфигурацию", "[Bob] Вы в бою. Осталось: 30 сек.",
                "[Bob] Недостаточно прав."), server.run("Bob /antirelog", "Bob /antirelog reload"));
        // Quitting while tagged kills Bob: he loses 3 of his 4 stars and keeps his rank.
        assertEquals(List.of("[Bob] Вы вышли во время боя и были убиты!", "[Bob] Поражение: потеряно 3★. Ранг сохранён."), server.run("quit Bob"));
        // After rejoining, /antirelog's third line is the status, which now says he is out of
        // combat.
        assertEquals("[Bob] Вы не в бою.", server.run("join Bob", "Bob /antirelog").get(2));
        // 4 stars minus the 3 lost leaves 1.
        assertEquals(1, server.data("Bob").stars);
    }

    // Configured and namespaced roots, the bypass permission, then a reloaded 1 s duration expiring.
    @Test void combatRootsBypassAndExpiry() throws Exception {
        Harness server = new Harness(folder);
        Path config = folder.resolve("plugins/RBCN/combat-relog.yml");
        // The config is written before the reload; the root is given as "/Spawn", and
        // "/Essentials:spawn" passes below, so matching ignores case and a namespace prefix.
        Files.writeString(config, "allowed-command-roots: [\"/Spawn\"]\n");
        assertEquals(List.of("[Op] Конфигурация боевого режима RBCN перезагружена."), server.run("join Op op", "Op /antirelog reload"));
        server.run("join Bob", "attack Op Bob 1");
        // A namespace prefix does not get a blocked command past the tag.
        assertEquals(List.of(BLOCKED, BLOCKED), server.run("Bob /windmode toggle", "Bob /RBCN:windmode toggle"));
        // The spawn command passes the tag and reaches normal dispatch, which finds no such
        // command.
        assertEquals(List.of("[Bob] Unknown command. Type \"/help\" for help."), server.run("Bob /Essentials:spawn"), "spawn passes");
        // A namespaced form of an allowed plugin command is allowed too.
        assertEquals("[Bob] Доу Жи Ли · 1★ (1/12)", server.run("Bob /rbcn:rbcn rank").get(0));
        // The operator has the bypass, so his windmode runs although he is tagged.
        assertTrue(server.run("Op /windmode toggle").get(0).startsWith("[Op] Стрела ветра"), "bypass");
        // The rewritten config keeps only the duration, now 1 second, applied by the reload after
        // it.
        Files.writeString(config, "combat-duration-seconds: 1\n");
        server.run("/antirelog reload");
        // Both players are still tagged, so the new hit refreshes their timers at the new 1 s;
        // sorted because the order varies.
        assertEquals(List.of("[Bob] Таймер боя обновлён: 1 сек.", "[Op] Таймер боя обновлён: 1 сек."), server.run("attack Op Bob 1").stream().sorted().toList());
        // Waiting 1100 ms passes the 1 s, and the following 20 ticks let the timer notice that it
        // has run out.
        assertEquals(List.of("[Bob] Вы вышли из режима боя.", "[Op] Вы вышли из режима боя."), server.run("wait 1100", "tick 20").stream().sorted().toList());
        // With the tag gone, Bob's windmode command runs.
        assertTrue(server.run("Bob /windmode toggle").get(0).startsWith("[Bob] Стрела ветра"));
    }
}
