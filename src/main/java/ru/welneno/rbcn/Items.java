/*
 * Builds and reads the plugin's custom items: ordinary item stacks tagged in their persistent data
 * container with strings under plugin-namespaced keys, chiefly "kind" and "id". Every item builder
 * here goes through make, and tag, id and is read those tags back so other code can recognise the
 * items. The class also rewrites older technique books to the current catalogue marker and removes
 * multi-item requirements from a player's storage all at once. It registers shaped crafting
 * recipes for six cauldron tiers, where each tier above the first takes the previous tier's
 * cauldron.
 */
package ru.welneno.rbcn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class Items {
    private final RBCNPlugin plugin;

    public Items(RBCNPlugin plugin) { this.plugin = plugin; }

    /**
     * Keys carry the plugin's namespace, so "kind" here does not collide with another plugin's
     * "kind".
     */
    public NamespacedKey key(String value) {
        return new NamespacedKey(plugin, value);
    }

    /**
     * Gives null for a null stack, a stack without meta, or a missing tag.
     */
    public String tag(ItemStack stack, String name) {
        return stack == null || !stack.hasItemMeta() ? null : stack.getItemMeta().getPersistentDataContainer()
                .get(key(name), PersistentDataType.STRING);
    }

    /**
     * A missing tag makes parseInt receive null and throw, so untagged or non-numeric items give
     * -1.
     */
    public int id(ItemStack stack) {
        try {
            return Integer.parseInt(tag(stack, "id"));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * kind.equals puts the possibly-null tag on the right, so an untagged item is just false; kind
     * itself must be non-null.
     */
    public boolean is(ItemStack stack, String kind) {
        return kind.equals(tag(stack, "kind"));
    }

    /**
     * Meta is read, changed and written back with setItemMeta. The same stack is returned so calls
     * can be chained, as the builders below do.
     */
    public ItemStack set(ItemStack stack, String name, String value) {
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(key(name), PersistentDataType.STRING, value);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * The id is stored as a decimal string, which id() parses back. Passing no lore strings gives
     * an empty lore list.
     */
    public ItemStack make(Material material, String name, String kind, int id, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName("§b" + name);
        meta.setLore(Arrays.asList(lore));
        meta.getPersistentDataContainer().set(key("kind"), PersistentDataType.STRING, kind);
        meta.getPersistentDataContainer().set(key("id"), PersistentDataType.STRING, String.valueOf(id));
        stack.setItemMeta(meta);
        return stack;
    }

    public ItemStack herb(int id) {
        return make(Material.FERN, Rules.herbName(id), "herb", id, "§7Алхимический ингредиент №" + id);
    }

    public ItemStack core(int rank) {
        return make(Material.PRISMARINE_CRYSTALS, "Ядро зверя " + rank + " ранга", "core", rank);
    }

    public ItemStack pill(int id) {
        // Pill ids are 1-based: id 1 reads Rules.pills().get(0).
        Rules.Pill pill = Rules.pills().get(id - 1);
        return make(Material.MAGMA_CREAM, "Пилюля: " + pill.name(), "pill", id,
                "§7ПКМ — употребить", "§7Рецепт №" + id);
    }

    /**
     * The flame number is a 1-based index into Rules.FLAMES. The extra "token" tag carries the
     * given uuid string, so individual flame items can be told apart.
     */
    public ItemStack flame(int flame, String uuid) {
        ItemStack stack = make(Material.BLAZE_POWDER, Rules.FLAMES[flame - 1], "flame", flame,
                "§6Легендарная огненная сущность", "§7В руке: варка быстрее в 1.5 раза",
                "§7Shift + ПКМ: начать поглощение");
        return set(stack, "token", uuid);
    }

    /**
     * The lore bonus is 24 - flame, e.g. flame 1 shows +23 and flame 3 shows +21. Unbreakable is
     * set on a second meta read because make already wrote its meta.
     */
    public ItemStack weapon(int flame) {
        ItemStack stack = make(Material.NETHERITE_SWORD, "Клинок: " + Rules.FLAMES[flame - 1], "weapon", flame,
                "§6Урон пламени: +" + (24 - flame), "§7Уникальный трофей огненного босса");
        ItemMeta meta = stack.getItemMeta();
        meta.setUnbreakable(true);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * The chance is read from config each time a book is built and shown times 100, so a
     * configured 0.01 displays as 1.0%.
     */
    public ItemStack burningTechniqueBook() {
        return make(Material.ENCHANTED_BOOK, "§6Техника Сжигания (焚诀)", "burning-technique", 1,
                "§eДревняя техника высшего уровня", "§7Позволяет поглощать несколько Небесных пламен.",
                "§7Без неё можно поглотить только одно пламя.",
                "§6Открывает путь к созданию Лотоса ярости Будды.",
                "§7Визер или обычный ифрит: шанс "
                        + plugin.getConfig().getDouble("loot.burning-technique-chance", 0.00001) * 100 + "%.",
                "§7Доу Ди изучает автоматически, без книги.", "§8ПКМ — изучить навсегда.");
    }

    /**
     * Technique ids are 1-based into plugin.techniqueList. Variant 1 shows "I" and any other value
     * "II". Kinds 2 and 5 show a fixed 0.33 s cooldown instead of the technique's own. Every book
     * is stamped with catalogue "50-v2", which refreshTechnique uses to spot current books.
     */
    public ItemStack technique(int id) {
        Rules.Technique technique = plugin.techniqueList.get(id - 1);
        List<String> lore = new ArrayList<>(List.of(
                "§7Класс: " + Rules.TECH_TIERS[technique.tier()] + " · вариант "
                        + (technique.variant() == 1 ? "I" : "II"),
                "§7Требуется: " + Rules.RANKS[technique.requiredRank()],
                "§f" + technique.description(),
                "§7ПКМ: изучить / применить",
                "§7Доу Ци: " + technique.qi() + "; перезарядка: " + (technique.kind() == 2 || technique.kind() == 5
                        ? "0.33" : technique.cooldown()) + "с",
                "§8Общая перезарядка вариантов одного типа"));
        if (technique.kind() == 3) {
            lore.add("§bРежимы: §eRAILGUN §7/ §aFAN");
            lore.add("§7RAILGUN: все стрелы в один луч");
            lore.add("§6На Доу Ди: урон RAILGUN ×6");
            lore.add("§7FAN: до 12 стрел веером по прямой");
            lore.add("§8Смена режима: /windmode toggle");
        }
        if (technique.poisonType() > 0)
            lore.add("§cЯдовитое умение: " + Rules.POISONS[technique.poisonType()]);
        return set(make(Material.ENCHANTED_BOOK, technique.name(), "technique", id,
                lore.toArray(String[]::new)), "catalogue", "50-v2");
    }

    /**
     * Returns false for null, non-technique, already-current or out-of-range items. Otherwise it
     * copies name and lore from a freshly built book into the item's existing meta, keeping its
     * other data, and returns true.
     */
    public boolean refreshTechnique(ItemStack item) {
        if (!is(item, "technique") || "50-v2".equals(tag(item, "catalogue"))) return false;
        int id = id(item);
        if (id < 1 || id > plugin.techniqueList.size()) return false;
        ItemMeta current = item.getItemMeta();
        ItemMeta fresh = technique(id).getItemMeta();
        current.setDisplayName(fresh.getDisplayName());
        current.setLore(fresh.getLore());
        current.getPersistentDataContainer().set(key("catalogue"), PersistentDataType.STRING, "50-v2");
        item.setItemMeta(current);
        return true;
    }

    public void refreshTechniqueInventory(Player player) {
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            // refreshTechnique changes the stack in place; setItem writes it back into the slot.
            if (refreshTechnique(item)) player.getInventory().setItem(slot, item);
        }
    }

    public ItemStack cauldron(int tier) {
        return make(Material.CAULDRON, "Котёл: " + Rules.CAULDRONS[tier - 1], "cauldron", tier);
    }

    public ItemStack bind(String command) {
        ItemStack stack = make(Material.WRITTEN_BOOK, "Бинд: /" + command, "bind", 0, "§7ПКМ — выполнить от своего имени");
        BookMeta meta = (BookMeta) stack.getItemMeta();
        meta.setTitle("RBCN: бинд");
        meta.setAuthor("RBCN");
        meta.setPages("/" + command);
        stack.setItemMeta(meta);
        return set(stack, "command", command);
    }

    /**
     * A null kind means a plain vanilla item of material vanilla that has no kind tag. Otherwise
     * the item is matched by kind and id, and vanilla is not used.
     */
    public record Requirement(String kind, int id, Material vanilla, int amount) {}

    /**
     * Whatever addItem could not fit is dropped at the player's location.
     */
    public void give(Player player, ItemStack stack) {
        Map<Integer, ItemStack> left = player.getInventory().addItem(stack);
        left.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
    }

    /**
     * Removes one item from the main-hand stack; callers are expected to have checked what the
     * hand holds.
     */
    public static void consumeHand(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        hand.setAmount(hand.getAmount() - 1);
    }

    public boolean consume(Player player, List<Requirement> requirements) {
        // work on copies; the inventory is changed only if every requirement is met
        ItemStack[] contents = Arrays.stream(player.getInventory().getStorageContents())
                .map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
        // Requirements draw in order from the same copies, so one item cannot count toward two
        // requirements. Example: 5 of herb 3 against stacks of 2 and 4 takes 2, then 3, leaving 1.
        for (Requirement requirement : requirements) {
            int remaining = requirement.amount();
            for (int index = 0; index < contents.length && remaining > 0; index++) {
                ItemStack item = contents[index];
                if (item == null) continue;
                boolean match = requirement.kind() == null
                        ? item.getType() == requirement.vanilla() && tag(item, "kind") == null
                        : is(item, requirement.kind()) && id(item) == requirement.id();
                if (!match) continue;
                int take = Math.min(item.getAmount(), remaining);
                remaining -= take;
                item.setAmount(item.getAmount() - take);
                // An emptied slot becomes null, so a zero-amount stack is never written back.
                if (item.getAmount() == 0) contents[index] = null;
            }
            // Returning before setStorageContents leaves the real inventory untouched when any
            // requirement fails.
            if (remaining > 0) return false;
        }
        player.getInventory().setStorageContents(contents);
        return true;
    }

    /**
     * Registers the six cauldron recipes, keyed "cauldron_1" to "cauldron_6".
     */
    public void recipes() {
        addCauldronRecipe(1, "GGG", "ICI", "OOO", Map.of(
                'G', Material.GLASS, 'I', Material.IRON_INGOT, 'C', Material.CAULDRON,
                'O', Material.OBSIDIAN));
        addCauldronRecipe(2, "GGG", "DCD", "OOO", Map.of(
                'G', Material.GOLD_INGOT, 'D', Material.DIAMOND, 'C', Material.CAULDRON,
                'O', Material.OBSIDIAN));
        addCauldronRecipe(3, "GGG", "NCN", "DDD", Map.of(
                'G', Material.GOLD_BLOCK, 'N', Material.NETHERITE_INGOT, 'C', Material.CAULDRON,
                'D', Material.DIAMOND_BLOCK));
        addCauldronRecipe(4, "DDD", "NCN", "BBB", Map.of(
                'D', Material.DIAMOND_BLOCK, 'C', Material.CAULDRON, 'N', Material.NETHER_STAR,
                'B', Material.NETHERITE_BLOCK));
        addCauldronRecipe(5, "EEE", "BCB", "NNN", Map.of(
                'E', Material.END_CRYSTAL, 'B', Material.DRAGON_BREATH, 'C', Material.CAULDRON,
                'N', Material.NETHER_STAR));
        addCauldronRecipe(6, "HHH", "NCN", "NEN", Map.of(
                'H', Material.DRAGON_HEAD, 'N', Material.NETHERITE_BLOCK, 'C', Material.CAULDRON,
                'E', Material.ELYTRA));
    }

    private void addCauldronRecipe(int tier, String row1, String row2,
                                   String row3, Map<Character, Material> ingredients) {
        ShapedRecipe recipe = new ShapedRecipe(key("cauldron_" + tier), cauldron(tier));
        recipe.shape(row1, row2, row3);
        for (Map.Entry<Character, Material> ingredient : ingredients.entrySet()) {
            // higher tiers are crafted from the previous tier's cauldron
            if (ingredient.getKey() == 'C' && tier > 1) {
                // ExactChoice matches the full item including its tags, so only the previous
                // tier's cauldron fits; tier 1 accepts any vanilla cauldron.
                recipe.setIngredient('C', new RecipeChoice.ExactChoice(cauldron(tier - 1)));
            } else if (ingredient.getKey() == 'C') {
                recipe.setIngredient('C', Material.CAULDRON);
            } else {
                recipe.setIngredient(ingredient.getKey(), ingredient.getValue());
            }
        }
        Bukkit.addRecipe(recipe);
    }
}
