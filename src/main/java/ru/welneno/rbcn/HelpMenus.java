/*
 * Builds the plugin's chest-style help menus and handles clicks inside them. Each open method gets
 * an inventory from plugin.menu under a kind string and a number, fills fixed slots with icon
 * items, and shows it with Lang.open. click switches on the holder's kind and reads its page
 * field, which holds a page index for list menus and a technique or pill id for detail menus, then
 * opens the next menu. Slot numbers placed by an open method must match the numbers click tests
 * for. Learned techniques are the only player state changed here: a technique goes from the list
 * or its detail view to a confirmation, and then extractTechnique gives a book, forgets the
 * technique and saves.
 */
package ru.welneno.rbcn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class HelpMenus {
    /**
     * Source of menus, item factories, player data, config and the technique and pill lists used
     * by every open method.
     */
    private final RBCNPlugin plugin;
    /**
     * Five rows of nine item slots (0–44) per catalog page, leaving the bottom row 45–53 of a
     * 54-slot menu for navigation. Page p shows list indexes p*45 to p*45+44, so index 100 lands
     * on page 2, slot 10.
     */
    private static final int PAGE_SIZE = 45;

    public HelpMenus(RBCNPlugin plugin) { this.plugin = plugin; }

    /**
     * Lore lines that do not already start with a § colour code get a "§7" grey prefix, so callers
     * can still pick their own colour. For example "Котлы I–VI" becomes "§7Котлы I–VI" while
     * "§aЖив" stays as given. Every icon is made with the "help-icon" tag and the value 0.
     */
    private ItemStack icon(Material material, String name, String... lore) {
        String[] coloredLore = Arrays.stream(lore)
                .map(line -> line.startsWith("§") ? line : "§7" + line)
                .toArray(String[]::new);
        return plugin.items.make(material, name, "help-icon", 0, coloredLore);
    }

    public void openHome(Player player) {
        // The slots filled below are the ones the "help-home" branch of click maps to submenus, so
        // moving an icon means changing that switch too.
        Inventory inventory = plugin.menu(player, "help-home", 0, "RBCN · Справочник", 54);
        inventory.setItem(10, icon(Material.CRAFTING_TABLE, "§6Крафты плагина",
                "Все рецепты специальных предметов", "Котлы I–VI"));
        inventory.setItem(12, icon(Material.NETHER_STAR, "§bБоевые ранги",
                "12 ступеней культивации", "По 9 звёзд на каждом ранге"));
        inventory.setItem(14, icon(Material.BREWING_STAND, "§dРанги алхимика",
                "9 ступеней алхимического мастерства", "Экзамены и опыт алхимии"));
        inventory.setItem(16, icon(Material.POTION, "§aРецепты пилюль",
                "Полный каталог из 300 рецептов", "Ингредиенты, время и требования к котлам"));
        inventory.setItem(28, icon(Material.FERN, "§2Травы", "Все 50 трав", "Пять уровней редкости и способы получения"));
        inventory.setItem(30, icon(Material.ENCHANTED_BOOK, "§5Ядовитые умения", "Яды входят в боевые техники", "Эффекты, длительность и подавление Доу Ци"));
        inventory.setItem(32, icon(Material.ENCHANTED_BOOK, "§eКаталог техник", "Все 1000 техник", "Требования, стоимость и перезарядка"));
        inventory.setItem(34, icon(Material.BLAZE_POWDER, "§cНебесные пламена", "23 огненные сущности", "Боссы, получение и поглощение"));
        inventory.setItem(20, icon(Material.PLAYER_HEAD, "§bМой профиль", "Ваш ранг, звёзды и прогресс культивации", "Доу Ци, алхимия, техники и пламена"));
        // The learned count is read from player data at the moment the menu opens and is not
        // refreshed while it stays open.
        inventory.setItem(24, icon(Material.ENCHANTED_BOOK, "§aИзученные техники", "Только техники, которые вы уже освоили", "Количество: " + plugin.data(player).knownTechniques.size() + "/1000"));
        inventory.setItem(40, icon(Material.BOOK, "§aОбщая помощь", "Три страницы по всем механикам", "Культивация, алхимия, бой, команды"));
        inventory.setItem(42, icon(Material.WRITABLE_BOOK, "§fКоманды и управление", "Команды игроков и администратора"));
        inventory.setItem(48, icon(Material.PAPER, "§eЯзык", "/rbcn language eng/rus/chinese", "Личный язык интерфейса"));
        inventory.setItem(49, icon(Material.BARRIER, "§cЗакрыть справочник", "Нажмите, чтобы закрыть меню"));
        Lang.open(player, inventory);
    }

    public void openLanguage(Player player) {
        // Slots 11, 13 and 15 map to the language codes rus, eng and chinese in click, and slot 22
        // goes back to the home menu.
        Inventory inventory = plugin.menu(player, "help-language", 0, "Выберите язык", 27);
        inventory.setItem(11, icon(Material.PAPER, "Русский", "/rbcn language rus"));
        inventory.setItem(13, icon(Material.PAPER, "English", "/rbcn language eng"));
        inventory.setItem(15, icon(Material.PAPER, "简体中文", "/rbcn language chinese"));
        inventory.setItem(22, icon(Material.ARROW, "Назад"));
        Lang.open(player, inventory);
    }

    public void openProfile(Player player) {
        // A read-only snapshot: nothing on this page is clickable except the back arrow in slot
        // 45.
        PlayerData d = plugin.data(player);
        Inventory inventory = plugin.menu(player, "help-profile", 0, "RBCN · Профиль игрока", 54);
        double maxQi = Rules.maxQi(d.rank, d.stars);
        double needed = plugin.cultivation.needed(d);
        // getAttribute can return null when the player lacks the attribute, so fallbacks of 20
        // health, 0 armour and 1 attack damage are shown instead.
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH) == null ? 20 : player.getAttribute(Attribute.MAX_HEALTH).getValue();
        double armor = player.getAttribute(Attribute.ARMOR) == null ? 0 : player.getAttribute(Attribute.ARMOR).getValue();
        double attackDamage = player.getAttribute(Attribute.ATTACK_DAMAGE) == null ? 1 : player.getAttribute(Attribute.ATTACK_DAMAGE).getValue();
        // Rank is stored zero-based, so the label adds one; rank index 8 shows "Ранг: 9/12". Star
        // stages are listed only from index 8 upward, otherwise a note about when they unlock.
        inventory.setItem(10, icon(Material.NETHER_STAR, "§6Боевой ранг", Rules.RANKS[d.rank], "Звёзды: " + d.stars + "/9", "Ранг: " + (d.rank + 1) + "/12", d.rank >= 8 ? "Ступень звезды: " + d.stage + "/9" : "Ступени звёзд доступны с Да Доу Цзунь"));
        // needed may be infinite when there is no next star, which selects the "максимум
        // достигнут" text. Otherwise Math.max stops a negative figure when XP already exceeds the
        // need: needed 500 and xp 620 shows 0.
        inventory.setItem(12, icon(Material.EXPERIENCE_BOTTLE, "§eОпыт культивации", "Накоплено: " + Math.round(d.xp), "До следующей звезды: " + (Double.isFinite(needed) ? Math.max(0, Math.round(needed - d.xp)) : "максимум достигнут")));
        inventory.setItem(14, icon(Material.LIGHTNING_ROD, "§bДоу Ци", "Запас: " + Math.round(d.qi) + "/" + Math.round(maxQi), "Восстановление происходит со временем"));
        inventory.setItem(16, icon(Material.BREWING_STAND, "§dАлхимия", "Ранг алхимика: " + d.alchemy + "/9", "Опыт алхимии: " + Math.round(d.alchemyXp)));
        // The soul tier is derived once from soulMinutes and then used for both the tier name and
        // the perception radius.
        inventory.setItem(26, icon(Material.ENDER_EYE, "§dСила души", SoulLevels.name(SoulLevels.tier(d.soulMinutes)), "Восприятие: " + SoulLevels.radius(SoulLevels.tier(d.soulMinutes)) + " блоков", "/rbcn perception"));
        inventory.setItem(28, icon(Material.ENCHANTED_BOOK, "§aИзученные техники", "Освоено: " + d.knownTechniques.size() + "/1000", "Откройте отдельный раздел в справочнике"));
        inventory.setItem(30, icon(Material.BLAZE_POWDER, "§cНебесные пламена", "Поглощено: " + d.flames.size() + "/23"));
        inventory.setItem(36, icon(Material.ENCHANTED_BOOK, "§6Техника Сжигания (焚诀)", d.burningTechnique ? "§aИзучена" : "§cНе изучена", "Позволяет поглощать несколько пламен", "Открывает путь к Лотосу ярости Будды"));
        inventory.setItem(32, icon(Material.IRON_CHESTPLATE, "§fБоевые характеристики", "Здоровье: " + Math.round(player.getHealth()) + "/" + Math.round(maxHealth), "Атака: " + String.format(Locale.US, "%.1f", attackDamage), "Броня: " + String.format(Locale.US, "%.1f", armor)));
        inventory.setItem(34, icon(Material.TOTEM_OF_UNDYING, "§dСостояние", "§aЖив", "Грозовой шаг: " + (d.power ? "включён" : "выключен")));
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Вернуться в главное меню"));
        Lang.open(player, inventory);
    }

    /**
     * Pages over the learned ids in catalog order. last is (count - 1) / 45, floored at 0, so 0 or
     * 45 ids give one page and 46 ids give two. The requested page is clamped to that range, so a
     * stale page number, such as one left after an extraction, still opens a valid page.
     */
    public void openLearnedTechniques(Player player, int page) {
        PlayerData d = plugin.data(player);
        List<Integer> ids = learned(d);
        int last = Math.max(0, (ids.size() - 1) / PAGE_SIZE);
        int current = Math.clamp(page, 0, last);
        // current is stored as the holder's page, which click uses to turn a slot back into a list
        // index.
        Inventory inventory = plugin.menu(player, "help-learned-techniques", current,
                "Изученные техники · " + (current + 1) + "/" + (last + 1), 54);

        // The empty-list barrier sits in slot 22, inside the item area, but click only acts when
        // the computed index is below the list size, so clicking it does nothing.
        if (ids.isEmpty()) {
            inventory.setItem(22, icon(Material.BARRIER,
                    "§cВы ещё не изучили ни одной техники",
                    "Найдите свитки техник у существ",
                    "После изучения они появятся здесь"));
        } else {
            for (int slot = 0; slot < PAGE_SIZE; slot++) {
                int index = current * PAGE_SIZE + slot;
                if (index >= ids.size()) break;
                int id = ids.get(index);
                // Technique ids are 1-based while techniqueList is 0-based, hence id - 1.
                Rules.Technique technique = plugin.techniqueList.get(id - 1);
                ItemStack item = plugin.items.technique(id);
                ItemMeta meta = item.getItemMeta();
                // The item's lore is copied into a mutable list, with a null lore treated as
                // empty, so the status lines can be appended after the item's own description.
                List<String> lore = new ArrayList<>(Objects.requireNonNullElse(meta.getLore(), List.of()));
                lore.add("§aИзучена");
                lore.add("§7Тип: " + techniqueType(technique.kind()));
                lore.add("§7Сила: " + String.format(Locale.US, "%.1f", technique.power()));
                lore.add("§eЛКМ: подробности");
                // Top-rank techniques are innate for top-rank players and cannot be extracted
                lore.add(d.rank == 11 && technique.requiredRank() == 11
                        ? "§cВрожденная техника: не извлекается"
                        : "§aПКМ: забрать книгу техники");
                // The modified meta must be written back with setItemMeta, or the added lore lines
                // would not appear on the item.
                meta.setLore(lore);
                item.setItemMeta(meta);
                inventory.setItem(slot, item);
            }
        }

        // Both slot 45 and slot 49 lead back to the home menu in click.
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Главное меню"));
        inventory.setItem(49, icon(Material.BOOK, "§bИзучено техник", ids.size() + "/1000",
                d.burningTechnique ? "§6Техника Сжигания изучена (не извлекается)" : "§7Техника Сжигания не изучена"));
        // Previous and next arrows appear only when such a page exists; click checks the same
        // bounds against a freshly computed page count.
        if (current > 0) inventory.setItem(46, icon(Material.ARROW, "§eПредыдущая страница"));
        if (current < last) inventory.setItem(53, icon(Material.ARROW, "§eДалее", "Следующая страница"));
        Lang.open(player, inventory);
    }

    /**
     * Silently does nothing for an id outside 1..techniqueList.size() or one the player does not
     * know, and refuses innate top-rank techniques with a chat message. The page to return to is
     * not taken from returnPage; click recomputes it from the technique's position in the list.
     */
    public void openExtractConfirmation(Player player, int id, int returnPage) {
        PlayerData d = plugin.data(player);
        if (id < 1 || id > plugin.techniqueList.size() || !d.knownTechniques.contains(id)) return;
        Rules.Technique technique = plugin.techniqueList.get(id - 1);
        if (d.rank == 11 && technique.requiredRank() == 11) {
            Lang.send(player, "§cВрожденные техники Доу Ди нельзя извлечь.");
            return;
        }

        // The holder's number here is the technique id, not a page index, and both the confirm and
        // cancel handling in click rely on that.
        Inventory inventory = plugin.menu(player, "help-extract-confirm", id,
                "Извлечение техники", 27);
        inventory.setItem(4, icon(Material.ENCHANTED_BOOK,
                "§6" + technique.name(),
                "§7Вы собираетесь извлечь изученную технику.",
                "§cОна перестанет быть изученной.",
                "§aВы сможете изучить её снова из полученной книги.",
                "§7Если в инвентаре нет места, операция не состоится."));
        inventory.setItem(11, icon(Material.LIME_CONCRETE,
                "§aПодтвердить извлечение",
                "Получить книгу техники",
                "Техника будет забыта после успешной выдачи книги"));
        inventory.setItem(15, icon(Material.RED_CONCRETE,
                "§cОтмена",
                "Вернуться к изученным техникам"));
        inventory.setItem(22, icon(Material.ARROW,
                "§eНазад",
                "Ничего не изменится"));
        Lang.open(player, inventory);
    }

    /**
     * Runs every check again because the player's data may have changed since the confirmation
     * opened, for example if the technique was already extracted or the rank changed. Each failure
     * reports in chat and returns to the learned list without changing anything.
     */
    private void extractTechnique(Player player, int id, int returnPage) {
        PlayerData d = plugin.data(player);
        if (id < 1 || id > plugin.techniqueList.size() || !d.knownTechniques.contains(id)) {
            Lang.send(player, "§cЭта техника уже не изучена или недоступна.");
            openLearnedTechniques(player, returnPage);
            return;
        }
        if (d.rank == 11 && plugin.techniqueList.get(id - 1).requiredRank() == 11) {
            Lang.send(player, "§cВрожденные техники Доу Ди нельзя извлечь.");
            openLearnedTechniques(player, returnPage);
            return;
        }

        // firstEmpty returns -1 when there is no free slot. The check comes before any change, so
        // a full inventory leaves the technique still learned.
        int empty = player.getInventory().firstEmpty();
        if (empty < 0) {
            Lang.send(player, "§cВ инвентаре нет свободного места. Техника не извлечена.");
            openLearnedTechniques(player, returnPage);
            return;
        }

        ItemStack book = plugin.items.technique(id);
        // The book is placed before the technique is removed and saved, so the player is never
        // left without both the book and the learned technique.
        player.getInventory().setItem(empty, book);
        d.knownTechniques.remove(id);
        plugin.save(player);
        Lang.send(player, "§aТехника «" + plugin.techniqueList.get(id - 1).name() + "» извлечена в виде книги. Вы можете изучить её снова.");
        // Reopening clamps the page if it has become empty. With 91 ids, removing one leaves 90,
        // so last becomes 89 / 45 = 1 and a return page of 2 opens page 1.
        openLearnedTechniques(player, returnPage);
    }

    /**
     * Shows one learned technique with its full stats; the holder stores the id so click can open
     * the confirmation from slot 31 or go back to the right list page.
     */
    public void openLearnedTechniqueDetail(Player player, int id) {
        PlayerData d = plugin.data(player);
        // Unknown or forgotten ids open nothing, which also covers a click on a stale list slot.
        if (!d.knownTechniques.contains(id) || id < 1 || id > plugin.techniqueList.size()) return;
        Rules.Technique technique = plugin.techniqueList.get(id - 1);
        Inventory inventory = plugin.menu(player, "help-learned-technique-detail", id,
                "Изученная техника · №" + id, 54);
        ItemStack item = plugin.items.technique(id);
        ItemMeta meta = item.getItemMeta();
        List<String> lore = new ArrayList<>(Objects.requireNonNullElse(meta.getLore(), List.of()));
        lore.add("§aСтатус: изучена");
        lore.add("§7Категория: " + techniqueType(technique.kind()));
        // TECH_TIERS and RANKS are indexed directly by the technique's tier and required rank, so
        // both values must lie inside those arrays.
        lore.add("§7Уровень техники: " + Rules.TECH_TIERS[technique.tier()]);
        lore.add("§7Требуемый ранг: " + Rules.RANKS[technique.requiredRank()]);
        lore.add("§7Сила: " + String.format(Locale.US, "%.1f", technique.power()));
        lore.add("§7Стоимость: " + technique.qi() + " Доу Ци");
        lore.add("§7Перезарядка: " + technique.cooldown() + " сек.");
        // A poison type of 0 means no poison, so the poison line is added only for positive types,
        // which index POISONS.
        if (technique.poisonType() > 0) lore.add("§5Ядовитый эффект: " + Rules.POISONS[technique.poisonType()]);
        meta.setLore(lore);
        item.setItemMeta(meta);
        inventory.setItem(22, item);

        // Innate techniques show a barrier in slot 31 instead of the extract button. Clicking it
        // still calls openExtractConfirmation, which refuses with a chat message.
        if (d.rank == 11 && technique.requiredRank() == 11) {
            inventory.setItem(31, icon(Material.BARRIER,
                    "§cВрожденная техника", "Не извлекается"));
        } else {
            inventory.setItem(31, icon(Material.LIME_CONCRETE,
                    "§aЗабрать книгу техники",
                    "Техника будет забыта",
                    "Книга появится в инвентаре",
                    "§eНажмите для подтверждения"));
        }
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Вернуться к изученным техникам"));
        Lang.open(player, inventory);
    }

    /**
     * Cauldron tier t goes into slot 9 + t, filling slots 10 to 15, and click turns a slot in that
     * range back into a tier with slot - 9; slot 12 is tier 3.
     */
    public void openCrafts(Player player) {
        Inventory inventory = plugin.menu(player, "help-crafts", 0, "Справочник · Крафты", 54);
        for (int tier = 1; tier <= 6; tier++) {
            int slot = 9 + tier;
            int rank = Rules.maxPillRank(tier);
            // CAULDRONS is 0-based, so tier 1 reads entry 0. Tier 6 is the only tier shown with no
            // explosion chance.
            inventory.setItem(slot, icon(Material.CAULDRON, "§6Котёл " + tier + " уровня: " + Rules.CAULDRONS[tier - 1],
                    "Максимальный ранг пилюль: " + rank,
                    tier == 6 ? "§aШанс взрыва: 0%" : "§cШанс взрыва у предельных рецептов: 30%",
                    "Нажмите, чтобы посмотреть сетку 3×3"));
        }
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Вернуться в главное меню"));
        Lang.open(player, inventory);
    }

    public void openCauldronRecipe(Player player, int tier) {
        // Tiers outside 1..6 open nothing, which also keeps cauldronGrid from reaching its
        // throwing default branch.
        if (tier < 1 || tier > 6) return;
        Inventory inventory = plugin.menu(player, "help-cauldron-recipe", tier, "Крафт · Котёл " + tier + "/6", 54);
        Material[][] grid = cauldronGrid(tier);

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                Material material = grid[y][x];
                // Grid cell (y, x) maps to slot 10 + 9y + x, giving slots 10–12, 19–21 and 28–30.
                // The centre cell y = 1, x = 1 is slot 20.
                int slot = 10 + y * 9 + x;
                String materialName = materialName(material);
                // The label is used only when the icon branch below runs. In that case the centre
                // of tier 1 reads as the vanilla cauldron and every other cell uses its material
                // name.
                String label = y == 1 && x == 1 ? (tier == 1 ? "Ванильный котёл" : "Котёл предыдущего уровня") : materialName;
                // The centre of higher tiers shows the previous tier's cauldron item
                if (y == 1 && x == 1 && tier > 1) {
                    inventory.setItem(slot, plugin.items.cauldron(tier - 1));
                } else {
                    inventory.setItem(slot, icon(material, label));
                }
            }
        }

        // Slot 31 sits just under the 3×3 grid and shows the resulting cauldron with its pill rank
        // limit from Rules.maxPillRank.
        inventory.setItem(31, icon(Material.CAULDRON,
                "§6Результат: " + Rules.CAULDRONS[tier - 1] + " котёл",
                "Уровень: " + tier + "/6",
                "Предел пилюль: " + Rules.maxPillRank(tier) + " ранг",
                tier == 6 ? "§aВзрывов нет" : "§c30% риск у рецептов рядом с пределом"));
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Вернуться к списку крафтов"));
        inventory.setItem(49, icon(Material.BOOK, "§7Сетка 3×3", "Положите ингредиенты в верстак точно как показано"));
        Lang.open(player, inventory);
    }

    /**
     * Rows run top to bottom as they appear in a crafting grid, and the centre of every tier is
     * CAULDRON. On screen, tiers above 1 replace that centre with the previous tier's cauldron
     * item.
     */
    private Material[][] cauldronGrid(int tier) {
        return switch (tier) {
            case 1 -> new Material[][]{{Material.GLASS, Material.GLASS, Material.GLASS}, {Material.IRON_INGOT, Material.CAULDRON, Material.IRON_INGOT}, {Material.OBSIDIAN, Material.OBSIDIAN, Material.OBSIDIAN}};
            case 2 -> new Material[][]{{Material.GOLD_INGOT, Material.GOLD_INGOT, Material.GOLD_INGOT}, {Material.DIAMOND, Material.CAULDRON, Material.DIAMOND}, {Material.OBSIDIAN, Material.OBSIDIAN, Material.OBSIDIAN}};
            case 3 -> new Material[][]{{Material.GOLD_BLOCK, Material.GOLD_BLOCK, Material.GOLD_BLOCK}, {Material.NETHERITE_INGOT, Material.CAULDRON, Material.NETHERITE_INGOT}, {Material.DIAMOND_BLOCK, Material.DIAMOND_BLOCK, Material.DIAMOND_BLOCK}};
            case 4 -> new Material[][]{{Material.DIAMOND_BLOCK, Material.DIAMOND_BLOCK, Material.DIAMOND_BLOCK}, {Material.NETHER_STAR, Material.CAULDRON, Material.NETHER_STAR}, {Material.NETHERITE_BLOCK, Material.NETHERITE_BLOCK, Material.NETHERITE_BLOCK}};
            case 5 -> new Material[][]{{Material.END_CRYSTAL, Material.END_CRYSTAL, Material.END_CRYSTAL}, {Material.DRAGON_BREATH, Material.CAULDRON, Material.DRAGON_BREATH}, {Material.NETHER_STAR, Material.NETHER_STAR, Material.NETHER_STAR}};
            case 6 -> new Material[][]{{Material.DRAGON_HEAD, Material.DRAGON_HEAD, Material.DRAGON_HEAD}, {Material.NETHERITE_BLOCK, Material.CAULDRON, Material.NETHERITE_BLOCK}, {Material.NETHERITE_BLOCK, Material.ELYTRA, Material.NETHERITE_BLOCK}};
            default -> throw new IllegalArgumentException("tier");
        };
    }

    /**
     * Only the materials used in the cauldron grids have Russian names. Anything else falls back
     * to the enum constant name, such as CAULDRON, which the centre label overrides anyway.
     */
    private String materialName(Material m) {
        return switch (m) {
            case GLASS -> "Стекло";
            case IRON_INGOT -> "Железный слиток";
            case OBSIDIAN -> "Обсидиан";
            case GOLD_INGOT -> "Золотой слиток";
            case DIAMOND -> "Алмаз";
            case GOLD_BLOCK -> "Золотой блок";
            case NETHERITE_INGOT -> "Незеритовый слиток";
            case DIAMOND_BLOCK -> "Алмазный блок";
            case NETHER_STAR -> "Звезда Незера";
            case NETHERITE_BLOCK -> "Незеритовый блок";
            case END_CRYSTAL -> "Кристалл Энда";
            case DRAGON_BREATH -> "Дыхание дракона";
            case DRAGON_HEAD -> "Голова дракона";
            case ELYTRA -> "Элитры";
            default -> m.name();
        };
    }

    public void openCombatRanks(Player player) {
        Inventory inventory = plugin.menu(player, "help-combat-ranks", 0, "Справочник · Боевые ранги", 54);
        // Rank i goes into slot 10 + i. Index 9 and above get a nether star instead of blaze
        // powder, and index 11 is labelled as the highest stage.
        for (int i = 0; i < Rules.RANKS.length; i++) {
            inventory.setItem(10 + i, icon(i >= 9 ? Material.NETHER_STAR : Material.BLAZE_POWDER,
                    "§6" + (i + 1) + ". " + Rules.RANKS[i], "9 звёзд на каждом ранге",
                    i == 11 ? "§dВысшая ступень культивации" : "После 9★ требуется прорыв"));
        }
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Главное меню"));
        Lang.open(player, inventory);
    }

    public void openAlchemyRanks(Player player) {
        Inventory inventory = plugin.menu(player, "help-alchemy-ranks", 0, "Справочник · Ранги алхимика", 54);
        // Alchemist ranks 1 to 9 fill slots 10 to 18. Rank 9 is marked as the maximum and the
        // others point to the exam.
        for (int i = 1; i <= 9; i++) {
            inventory.setItem(9 + i, icon(Material.BREWING_STAND, "§dАлхимик " + i + " ранга",
                    "Доступны пилюли до " + i + " ранга",
                    i == 9 ? "§aМаксимальный ранг" : "Для повышения сдайте экзамен на текущем ранге"));
        }
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Главное меню"));
        Lang.open(player, inventory);
    }

    public void openPills(Player player, int page) {
        // Seven pages are hard-coded: 7 × 45 = 315 slots cover the 300 recipes, so page 6 holds
        // indexes 270–299 and the loop stops early at the end of plugin.pills.
        int current = Math.clamp(page, 0, 6);
        Inventory inventory = plugin.menu(player, "help-pills", current, "Справочник · Пилюли " + (current + 1) + "/7", 54);
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int index = current * PAGE_SIZE + slot;
            if (index >= plugin.pills.size()) break;
            Rules.Pill pill = plugin.pills.get(index);
            ItemStack item = plugin.items.pill(pill.id());
            ItemMeta meta = item.getItemMeta();
            // Unlike the technique catalogs, the pill item's existing lore is replaced entirely by
            // this recipe summary.
            meta.setLore(List.of(
                    "§7Ранг: " + pill.rank(),
                    "§7Травы: " + Rules.herbName(pill.herbA()) + " ×2",
                    "§7Трава: " + Rules.herbName(pill.herbB()) + " ×1",
                    "§7Ядро зверя " + pill.core() + " ранга ×1",
                    // Recipes from 296 on take a dragon egg instead of the regular material
                    "§7Материал: " + (pill.id() >= 296 ? "Яйцо дракона ×1" : pill.material() + " ×2"),
                    "§7Котёл: " + Alchemy.minTier(pill.rank()) + " уровня или выше",
                    "§7Время: " + Rules.time(pill.seconds() * plugin.getConfig().getDouble("alchemy.time-multiplier", 1)),
                    "§eНажмите для подробного рецепта"
            ));
            item.setItemMeta(meta);
            inventory.setItem(slot, item);
        }
        // nav draws back, page indicator and next arrow with 6 as the last page index.
        nav(inventory, current, 6);
        Lang.open(player, inventory);
    }

    public void openPillDetail(Player player, int id) {
        // Only ids 1 to 300 are accepted, and pills is read at id - 1. The holder stores the id so
        // click can send the player back to the page that lists it.
        if (id < 1 || id > 300) return;
        Rules.Pill pill = plugin.pills.get(id - 1);
        Inventory inventory = plugin.menu(player, "help-pill-detail", id, "Пилюля · Рецепт №" + id, 54);
        inventory.setItem(13, plugin.items.pill(id));
        inventory.setItem(20, icon(Material.FERN, Rules.herbName(pill.herbA()), "Количество: 2"));
        inventory.setItem(22, icon(Material.FERN, Rules.herbName(pill.herbB()), "Количество: 1"));
        inventory.setItem(24, icon(Material.PRISMARINE_CRYSTALS, "Ядро зверя " + pill.core() + " ранга", "Количество: 1"));
        // Recipes 296 and above show one dragon egg. Others show two of the named material, with
        // paper as the icon when the name is not a Material constant.
        inventory.setItem(31, icon(pill.id() >= 296 ? Material.DRAGON_EGG : materialFromName(pill.material()),
                pill.id() >= 296 ? "Яйцо дракона" : pill.material(), "Количество: " + (pill.id() >= 296 ? 1 : 2)));
        inventory.setItem(40, icon(Material.CAULDRON, "Котёл от " + Alchemy.minTier(pill.rank()) + " уровня",
                "Время варки: " + Rules.time(pill.seconds() * plugin.getConfig().getDouble("alchemy.time-multiplier", 1)),
                "Ранг пилюли: " + pill.rank()));
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Вернуться к рецептам"));
        Lang.open(player, inventory);
    }

    /**
     * Thin delegate to Rules.techniqueType, which turns a kind number into a display name.
     */
    private String techniqueType(int type) { return Rules.techniqueType(type); }

    /**
     * Filters the full ordered catalog down to known ids, so the result follows catalog order, not
     * the order of learning. List slots, paging and the back-to-page arithmetic in click all
     * depend on that order. toList returns an unmodifiable list.
     */
    private List<Integer> learned(PlayerData d) {
        return plugin.techniques.ordered().stream().filter(t -> d.knownTechniques.contains(t.id())).map(Rules.Technique::id).toList();
    }

    private Material materialFromName(String name) {
        // Material.valueOf throws for an unknown name, and also for null, and either exception
        // falls back to paper.
        try { return Material.valueOf(name); } catch (Exception ignored) { return Material.PAPER; }
    }

    public void openHerbs(Player player, int page) {
        // Herb ids are 1-based and fixed at 50 across two pages. Page 0 shows ids 1–45 and page 1
        // shows ids 46–50.
        int current = Math.clamp(page, 0, 1);
        Inventory inventory = plugin.menu(player, "help-herbs", current, "Справочник · Травы " + (current + 1) + "/2", 54);
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int id = current * PAGE_SIZE + slot + 1;
            if (id > 50) break;
            // Each block of ten ids shares a rarity, giving indexes 0 to 4 into RARITIES; id 37
            // gives (36) / 10 = 3.
            int rarity = (id - 1) / 10;
            inventory.setItem(slot, icon(Material.FERN, "§2Трава №" + id + ": " + Rules.herbName(id),
                    "Редкость: " + Rules.RARITIES[rarity],
                    "Ингредиент алхимических рецептов"));
        }
        nav(inventory, current, 1);
        Lang.open(player, inventory);
    }

    public void openTechniques(Player player, int page) {
        // The page count comes from techniqueList size: 1000 techniques give 999 / 45 = 22, so 23
        // pages. The entries themselves come from techniques.ordered().
        int lastPage = Math.max(0, (plugin.techniqueList.size() - 1) / PAGE_SIZE);
        int current = Math.clamp(page, 0, lastPage);
        Inventory inventory = plugin.menu(player, "help-techniques", current, "Справочник · Техники " + (current + 1) + "/" + (lastPage + 1), 54);
        List<Rules.Technique> techniques = plugin.techniques.ordered();
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int index = current * PAGE_SIZE + slot;
            if (index >= techniques.size()) break;
            Rules.Technique technique = techniques.get(index);
            ItemStack item = plugin.items.technique(technique.id());
            ItemMeta meta = item.getItemMeta();
            List<String> lore = new ArrayList<>(Objects.requireNonNullElse(meta.getLore(), List.of()));
            lore.add("§7Требуемый ранг: " + Rules.RANKS[technique.requiredRank()]);
            lore.add("§7Семейство: " + techniqueType(technique.kind()));
            // Poisonous techniques get an extra line naming the poison, looked up by their
            // positive poison type.
            if (technique.poisonType() > 0) lore.add("§cЯд: " + Rules.POISONS[technique.poisonType()]);
            meta.setLore(lore);
            item.setItemMeta(meta);
            inventory.setItem(slot, item);
        }
        // nav has no previous-page arrow, so it is added here in slot 46, which the
        // "help-techniques" branch of click handles.
        nav(inventory, current, lastPage);
        if (current > 0) inventory.setItem(46, icon(Material.ARROW, "§eПредыдущая страница"));
        Lang.open(player, inventory);
    }

    public void openPoisons(Player player, int page) {
        // Only techniques with a positive poison type are listed, in techniqueList order. click
        // recomputes the same count to bound the next-page arrow.
        List<Rules.Technique> poisonous = plugin.techniqueList.stream().filter(t -> t.poisonType() > 0).toList();
        int last = Math.max(0, (poisonous.size() - 1) / PAGE_SIZE);
        int current = Math.clamp(page, 0, last);
        Inventory inventory = plugin.menu(player, "help-poisons", current, "Справочник · Ядовитые умения", 54);
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int index = current * PAGE_SIZE + slot;
            if (index >= poisonous.size()) break;
            Rules.Technique technique = poisonous.get(index);
            // Types 1 to 5 have their own effect text, and any other positive type gets the
            // generic text.
            String effect = switch (technique.poisonType()) {
                case 1 -> "Периодически отнимает здоровье";
                case 2 -> "Замедляет и мешает действиям";
                case 3 -> "Снижает силу атаки и скорость";
                case 4 -> "Наносит урон и подавляет Доу Ци игроков";
                case 5 -> "Отравляет, ослабляет и дезориентирует";
                default -> "Ядовитый эффект";
            };
            inventory.setItem(slot, icon(Material.SPIDER_EYE, "§5" + technique.name(),
                    "§7" + effect,
                    "Требуется: " + Rules.RANKS[technique.requiredRank()],
                    "Доу Ци: " + technique.qi() + "; перезарядка: " + technique.cooldown() + "с"));
        }
        nav(inventory, current, last);
        Lang.open(player, inventory);
    }

    public void openFlames(Player player) {
        Inventory inventory = plugin.menu(player, "help-flames", 0, "Справочник · Небесные пламена", 54);
        // Flame i goes into slot 10 + i, so 23 flames fill slots 10 to 32 and do not collide with
        // the book at slot 40.
        for (int i = 0; i < Rules.FLAMES.length; i++) {
            inventory.setItem(10 + i, icon(Material.BLAZE_POWDER, "§6" + (i + 1) + ". " + Rules.FLAMES[i],
                    "Победите огненного босса, чтобы получить сущность",
                    "Shift + ПКМ с сущностью — поглощение"));
        }
        PlayerData d = plugin.data(player);
        inventory.setItem(40, icon(Material.ENCHANTED_BOOK, "§6Техника Сжигания (焚诀)",
                d.burningTechnique ? "§aВы изучили эту технику" : "§cВы ещё не изучили эту технику",
                "Позволяет поглощать более одного Небесного пламени.",
                "Визер: шанс выпадения книги 0.001%.",
                "Ифрит (Blaze): шанс выпадения книги 0.001%.",
                "Доу Ди: изучается автоматически, без выдачи книги.",
                "Открывает путь к созданию Лотоса ярости Будды."));
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Главное меню"));
        Lang.open(player, inventory);
    }

    public void openCommands(Player player) {
        Inventory inventory = plugin.menu(player, "help-commands", 0, "Справочник · Команды", 54);
        // Each row is a command and its description. Entry i is placed straight into slot i, so
        // the 17 entries fill slots 0 to 16.
        String[][] commands = {
                {"/rbcn rank", "Боевой ранг, звёзды, опыт и прорыв"},
                {"/rbcn stats", "Характеристики, Доу Ци и прогресс"},
                {"/rbcn techniques [страница]", "Каталог изученных и доступных техник"},
                {"/rbcn technique <1–1000>", "Применить изученную технику"},
                {"/rbcn flames [1–3]", "Список небесных пламен"},
                {"/alchemy", "Открыть каталог пилюль"},
                {"/alchemy brew <1–300> [exam]", "Начать обычную варку или экзамен"},
                {"/alchemy recipe <id>", "Показать состав рецепта в чате"},
                {"/alchemy status", "Статус алхимии и текущей варки"},
                {"/breakthrough", "Начать прорыв"},
                {"/power", "Включить или выключить боевую ауру"},
                {"/power rift", "Автоматический разлом: из Незера в Верхний мир, иначе в Незер"},
                {"/power rift nether", "Разлом на высоту около Y=208 над крышей Незера"},
                {"/power rift overworld", "Разлом в безопасную точку Верхнего мира"},
                {"/power rift end", "Разлом на центральный остров Энда; обратный проход работает"},
                {"/binds", "Открыть книги-бинды"},
                {"/rbcn soul", "Культивация души, восприятие и сокрытие ауры"}
        };
        for (int i = 0; i < commands.length; i++) inventory.setItem(i, icon(Material.PAPER, "§e" + commands[i][0], commands[i][1]));
        // The admin command list in slot 31 appears only for players with the rbcn.admin
        // permission.
        if (player.hasPermission("rbcn.admin")) {
            inventory.setItem(31, icon(Material.COMMAND_BLOCK, "§cКоманды администратора",
                    "/rbcn give <игрок> <тип> <id> [количество]", "/rbcn setrank <игрок> <ранг> [звёзды]",
                    "/rbcn setalchemy <игрок> <ранг>", "/rbcn addxp <игрок> <опыт>", "/rbcn spawnflame <1–23>",
                    "/rbcn revive <игрок>", "/rbcn save"));
        }
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Главное меню"));
        Lang.open(player, inventory);
    }

    /**
     * Opens the general help at its first page.
     */
    public void openGeneral(Player player) { openGeneral(player, 0); }

    public void openGeneral(Player player, int page) {
        // Three fixed pages, indexes 0 to 2, chosen by the if-else chain below. Out-of-range
        // requests are clamped.
        int current = Math.clamp(page, 0, 2);
        Inventory inventory = plugin.menu(player, "help-general", current, "RBCN · Помощь " + (current + 1) + "/3", 54);

        if (current == 0) {
            inventory.setItem(10, icon(Material.COMPASS, "§aНачало пути",
                    "Убивайте мобов и получайте опыт культивации",
                    "/rbcn rank — прогресс", "На 9★ заполните опыт и совершите прорыв"));
            inventory.setItem(12, icon(Material.NETHER_STAR, "§6Ранги и звёзды",
                    "12 боевых рангов, по 9 звёзд", "С Да Доу Цзунь — 9 ступеней каждой звезды",
                    "Каждая ступень повышает характеристики"));
            inventory.setItem(14, icon(Material.CLOCK, "§eПрорыв",
                    "Требуется 9★ и полный опыт", "Длительность: 5 минут по умолчанию",
                    "Зажмите Shift и ПКМ пустой рукой", "Не двигайтесь и не отпускайте Shift"));
            inventory.setItem(16, icon(Material.DRAGON_EGG, "§5Путь к Доу Ди",
                    "Доу Шен 9★ / ступень 9 и 1 000 000 XP",
                    "Яйцо дракона ×1, череп визера ×5",
                    "Элитры ×1, незеритовый блок ×1",
                    "Предметы расходуются при успешном прорыве"));
            inventory.setItem(20, icon(Material.TOTEM_OF_UNDYING, "§cСмерть и неудачи",
                    "При неудачном прорыве теряется опыт", "Смерть может отнять звёзды и ранг",
                    "Постоянная смерть отключена"));
            inventory.setItem(22, icon(Material.HEART_OF_THE_SEA, "§cЗдоровье и сила",
                    "Здоровье растёт с рангом и звёздами",
                    "С Да Доу Цзунь учитываются ступени",
                    "На Доу Шен 9★ есть усиление ×2",
                    "Сердца визуально ограничены, реальное HP выше"));
            inventory.setItem(24, icon(Material.FEATHER, "§bСкорость и голод",
                    "Высшие ранги бегают быстрее",
                    "Чем выше ранг, тем медленнее голод",
                    "Полёт открывается с Доу Ван"));
            // XP figures are read from config each time the page opens, with 40, 3000 and 5000 as
            // defaults when a key is absent.
            inventory.setItem(30, icon(Material.EXPERIENCE_BOTTLE, "§eОпыт с мобов",
                    "Базовый опыт: " + plugin.getConfig().getDouble("xp.mob", 40),
                    "Множитель зависит от тира моба",
                    "Дракон: " + plugin.getConfig().getDouble("xp.bosses.ender-dragon", 3000),
                    "Визер: " + plugin.getConfig().getDouble("xp.bosses.wither", 5000)));
            inventory.setItem(32, icon(Material.PRISMARINE_CRYSTALS, "§eЯдра зверей",
                    "Выпадают из мобов с шансом по тиру",
                    "Ранг ядра зависит от вида моба",
                    "Используются для алхимии"));
            inventory.setItem(34, icon(Material.BOOK, "§aС чего начать?",
                    "1. Побеждайте мобов", "2. Повышайте звёзды и совершайте прорывы",
                    "3. Собирайте травы, ядра, книги техник", "4. Изучайте алхимию и небесные пламена"));
        } else if (current == 1) {
            inventory.setItem(10, icon(Material.BREWING_STAND, "§dАлхимия",
                    "9 рангов алхимика и 300 рецептов",
                    "Собирайте травы и ядра", "/alchemy — каталог", "/alchemy status — текущая варка"));
            inventory.setItem(12, icon(Material.CAULDRON, "§6Котлы I–VI",
                    "Шесть уровней котлов",
                    "I варит пилюли до IV ранга",
                    "VI варит пилюли до IX ранга",
                    "Над котлом показывается его уровень"));
            inventory.setItem(14, icon(Material.CLOCK, "§eВремя варки",
                    "Базовое время: от 1 до 15 минут",
                    "Одновременно доступна одна варка",
                    "Варка приостанавливается вне игры",
                    "И при выгруженном чанке"));
            inventory.setItem(16, icon(Material.GOLDEN_APPLE, "§aПилюли",
                    "300 рецептов пяти типов",
                    "Доу Ци, лечение, усиление",
                    "Прорыв и очищение",
                    "Рецепты 296–300 требуют яйцо дракона"));
            inventory.setItem(20, icon(Material.FERN, "§2Травы",
                    "50 видов: 10 растений × 5 редкостей",
                    "Собирайте травы в мире",
                    "Смотрите каталог в главном справочнике"));
            inventory.setItem(22, icon(Material.ENCHANTED_BOOK, "§bБоевые техники",
                    "1000 техник 50 разновидностей",
                    "Нужны книги и подходящий ранг",
                    "Техники расходуют Доу Ци",
                    "Есть перезарядка и ядовитые варианты"));
            inventory.setItem(24, icon(Material.BLAZE_POWDER, "§cНебесные пламена",
                    "23 небесных пламени",
                    "Особые боссы и поглощение",
                    "Техника Сжигания позволяет объединять пламена"));
            inventory.setItem(30, icon(Material.ENDER_EYE, "§dСила души",
                    "Развивается во время активной игры",
                    "Духовное восприятие показывает сущности",
                    "/rbcn perception"));
            inventory.setItem(32, icon(Material.SHIELD, "§bЗащита и яд",
                    "Есть щиты, массивы и печати",
                    "Ядовитые техники накладывают эффекты",
                    "Подробности — в каталоге техник"));
            inventory.setItem(34, icon(Material.CRAFTING_TABLE, "§6Крафты",
                    "Специальные предметы и котлы",
                    "Главное меню → Крафты плагина",
                    "Клик по котлу покажет рецепт"));
        } else {
            inventory.setItem(10, icon(Material.ELYTRA, "§bПолёт",
                    "Открывается с Доу Ван",
                    "Скорость полёта зависит от ранга",
                    "/flyspeed auto — максимальная доступная",
                    "Доу Ди — скорость до 7"));
            inventory.setItem(12, icon(Material.ENDER_PEARL, "§5Пространственные разломы",
                    "Доступны с Да Доу Цзунь",
                    "/power rift — создать разлом",
                    "Есть переходы между измерениями"));
            inventory.setItem(14, icon(Material.FIRE_CHARGE, "§cБоевые способности",
                    "/power — боевая аура",
                    "Огненные техники и рывки",
                    "Сила взрывов зависит от ранга"));
            inventory.setItem(16, icon(Material.NAME_TAG, "§aИгнорирование игроков",
                    "/ignore <ник> — скрыть сообщения",
                    "/unignore <ник> — вернуть сообщения",
                    "/ignore list и /ignore clear",
                    "/msg и /r — личные сообщения"));
            inventory.setItem(20, icon(Material.OAK_SIGN, "§eПравила сервера",
                    "/rules — полный список",
                    "PvP, рейды и обман разрешены",
                    "Найденные дюпы можно сообщить администрации",
                    "Награда — на усмотрение администратора"));
            inventory.setItem(22, icon(Material.PAPER, "§fБоковая панель",
                    "/board — переключить",
                    "/board on — показать",
                    "/board off — скрыть",
                    "Настройка сохраняется"));
            inventory.setItem(24, icon(Material.WRITABLE_BOOK, "§eКоманды",
                    "/rbcn help — справочник",
                    "/rbcn stats — характеристики",
                    "/binds — книги-бинды",
                    "Главное меню → Команды и управление"));
            inventory.setItem(30, icon(Material.DIAMOND_SWORD, "§6PvP и рейды",
                    "Свободный PvP и разрушение построек",
                    "Проверяйте условия сделок",
                    "В отдельных зонах возможны ограничения"));
            inventory.setItem(32, icon(Material.BARRIER, "§cАнтичит",
                    "Проверки подозрительного движения",
                    "И необычных боевых действий",
                    "Разрешённые полёт и техники учитываются"));
            inventory.setItem(34, icon(Material.BOOK, "§aПолный справочник",
                    "Расширенное руководство доступно",
                    "в отдельном HTML-файле DouQi",
                    "Его можно открыть в браузере"));
        }

        inventory.setItem(45, icon(Material.ARROW, "§eГлавное меню", "Вернуться в справочник"));
        inventory.setItem(49, icon(Material.BOOK, "§bОбщая помощь", "Страница " + (current + 1) + "/3"));
        // Arrow labels use 1-based page numbers: on index 1 the previous arrow reads "Страница 1"
        // and the next arrow reads "Страница 3".
        if (current > 0) inventory.setItem(46, icon(Material.ARROW, "§eПредыдущая", "Страница " + current));
        if (current < 2) inventory.setItem(53, icon(Material.ARROW, "§eСледующая", "Страница " + (current + 2)));
        Lang.open(player, inventory);
    }


    /**
     * Builds one mob-tier icon from MobRewards config values. Core chance is a fraction scaled to
     * a percent and shown without decimals, so 0.25 shows "25%". Locale.ROOT keeps a dot as the
     * decimal separator. The core-rank label follows the tier, E to I, D to III, C to IV and B to
     * VII, and any other tier gets X.
     */
    private void tierIcon(Inventory inventory, int slot, Material material, String name, MobRewards.Tier tier, String description) {
        double xp = MobRewards.xp(plugin.getConfig(), tier);
        double core = MobRewards.coreChance(plugin.getConfig(), tier) * 100.0;
        inventory.setItem(slot, icon(material, name, description,
                "§bОпыт: " + String.format(Locale.ROOT, "%.1f", xp),
                "§eШанс ядра: " + String.format(Locale.ROOT, "%.0f%%", core),
                "§dРанг ядра: " + (tier == MobRewards.Tier.E ? "I" : tier == MobRewards.Tier.D ? "III" : tier == MobRewards.Tier.C ? "IV (фантом: III)" : tier == MobRewards.Tier.B ? "VII" : "X")));
    }

    /**
     * Draws the shared bottom row: back in slot 45, a 1-based page indicator in 49, and a next
     * arrow in 53 only before the last page. There is no previous arrow here; callers that need
     * one add it themselves.
     */
    private void nav(Inventory inventory, int page, int lastPage) {
        inventory.setItem(45, icon(Material.ARROW, "§eНазад", "Главное меню"));
        inventory.setItem(49, icon(Material.BOOK, "§bСправочник RBCN", "Страница " + (page + 1) + "/" + (lastPage + 1)));
        if (page < lastPage) inventory.setItem(53, icon(Material.ARROW, "§eДалее", "Следующая страница"));
    }

    /**
     * Single click entry for every help menu, dispatching on holder.kind. holder.page is a page
     * index for list menus and an id for the detail and confirmation menus. Unknown kinds and
     * unlisted slots fall through without doing anything.
     */
    public void click(Player player, RBCNPlugin.Menu holder, int slot, ClickType click) {
        switch (holder.kind) {
            case "help-home" -> {
                switch (slot) {
                    case 10 -> openCrafts(player);
                    case 12 -> openCombatRanks(player);
                    case 14 -> openAlchemyRanks(player);
                    case 16 -> openPills(player, 0);
                    case 20 -> openProfile(player);
                    case 24 -> openLearnedTechniques(player, 0);
                    case 28 -> openHerbs(player, 0);
                    case 30 -> openPoisons(player, 0);
                    case 32 -> openTechniques(player, 0);
                    case 34 -> openFlames(player);
                    case 40 -> openGeneral(player);
                    case 42 -> openCommands(player);
                    case 48 -> openLanguage(player);
                    case 49 -> player.closeInventory();
                }
            }
            case "help-language" -> {
                // The back slot is checked first; any slot other than 11, 13, 15 or 22 maps to
                // null and is ignored.
                if (slot == 22) { openHome(player); return; }
                String language = switch (slot) {
                    case 11 -> "rus";
                    case 13 -> "eng";
                    case 15 -> "chinese";
                    default -> null;
                };
                if (language != null) {
                    // Run next tick and only if this menu is still the one open
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (!player.isOnline() || player.getOpenInventory().getTopInventory().getHolder() != holder) return;
                        // performCommand runs the language command as if the player typed it. The
                        // home menu is then opened again so it is drawn after the language change.
                        player.performCommand("rbcn language " + language);
                        openHome(player);
                    });
                }
            }
            case "help-crafts" -> {
                if (slot == 45) { openHome(player); return; }
                // Reverses the slot = 9 + tier layout from openCrafts, so slots 10 to 15 become
                // tiers 1 to 6.
                if (slot >= 10 && slot <= 15) openCauldronRecipe(player, slot - 9);
            }
            case "help-cauldron-recipe" -> { if (slot == 45) openCrafts(player); }
            case "help-combat-ranks", "help-alchemy-ranks", "help-flames", "help-commands" -> {
                if (slot == 45) openHome(player);
            }
            case "help-general" -> {
                if (slot == 45) openHome(player);
                else if (slot == 46 && holder.page > 0) openGeneral(player, holder.page - 1);
                else if (slot == 53 && holder.page < 2) openGeneral(player, holder.page + 1);
            }
            case "help-profile" -> {
                if (slot == 45) openHome(player);
            }
            case "help-learned-techniques" -> {
                // The id list and last page are recomputed from current data, so bounds match the
                // list as it is now, not as it was when the menu opened.
                List<Integer> ids = learned(plugin.data(player));
                int lastPage = Math.max(0, (ids.size() - 1) / PAGE_SIZE);
                if (slot == 45) openHome(player);
                else if (slot == 46 && holder.page > 0) openLearnedTechniques(player, holder.page - 1);
                else if (slot == 53 && holder.page < lastPage) openLearnedTechniques(player, holder.page + 1);
                else if (slot == 49) openHome(player);
                else if (slot >= 0 && slot < PAGE_SIZE) {
                    // Same index formula as openLearnedTechniques, using the page stored when the
                    // menu opened.
                    int index = holder.page * PAGE_SIZE + slot;
                    if (index < ids.size()) {
                        int id = ids.get(index);
                        // Right or shift-right click goes to the extraction confirmation. Every
                        // other click type opens the detail view.
                        if (click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT) {
                            openExtractConfirmation(player, id, holder.page);
                        } else {
                            openLearnedTechniqueDetail(player, id);
                        }
                    }
                }
            }
            case "help-learned-technique-detail" -> {
                // In the detail menu holder.page is the technique id.
                if (slot == 31) openExtractConfirmation(player, holder.page, 0);
                else if (slot == 45) openLearnedTechniques(player,
                        Math.max(0, learned(plugin.data(player)).indexOf(holder.page)) / PAGE_SIZE);
            }
            case "help-extract-confirm" -> {
                // holder.page is the technique id here, and its current position picks the page to
                // return to. Index 47 gives page 1, and a missing id gives page 0.
                int index = learned(plugin.data(player)).indexOf(holder.page);
                int page = index < 0 ? 0 : index / PAGE_SIZE;
                if (slot == 11) extractTechnique(player, holder.page, page);
                else if (slot == 15 || slot == 22) openLearnedTechniques(player, page);
            }
            case "help-pills" -> {
                if (slot == 45) openHome(player);
                else if (slot == 53 && holder.page < 6) openPills(player, holder.page + 1);
                else if (slot == 49) openHome(player);
                else if (slot >= 0 && slot < PAGE_SIZE) {
                    // Pill ids are 1-based positions in the catalog: page 2, slot 10 gives 2 × 45
                    // + 10 + 1 = 101. Ids past 300 on the last page are ignored.
                    int id = holder.page * PAGE_SIZE + slot + 1;
                    if (id <= 300) openPillDetail(player, id);
                }
            }
            // Inverse of the mapping above: pill id 91 gives (90) / 45 = page 2.
            case "help-pill-detail" -> { if (slot == 45) openPills(player, (holder.page - 1) / PAGE_SIZE); }
            case "help-herbs" -> {
                if (slot == 45) openHome(player);
                else if (slot == 53 && holder.page < 1) openHerbs(player, holder.page + 1);
                else if (slot == 49) openHome(player);
            }
            case "help-techniques" -> {
                if (slot == 45) openHome(player);
                else if (slot == 46 && holder.page > 0) openTechniques(player, holder.page - 1);
                else if (slot == 53 && holder.page < (plugin.techniqueList.size() - 1) / PAGE_SIZE) openTechniques(player, holder.page + 1);
                else if (slot == 49) openHome(player);
            }
            case "help-poisons" -> {
                // Recounts poisonous techniques to get the same last page openPoisons used.
                int last = Math.max(0, (int) plugin.techniqueList.stream().filter(t -> t.poisonType() > 0).count() - 1) / PAGE_SIZE;
                if (slot == 45) openHome(player);
                else if (slot == 53 && holder.page < last) openPoisons(player, holder.page + 1);
                else if (slot == 49) openHome(player);
            }
            default -> {}
        }
    }
}
