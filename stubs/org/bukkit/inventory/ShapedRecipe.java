// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();
    private String[] shape;

    public ShapedRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }

    public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
    public String[] getShape() { return shape.clone(); }
    public Map<Character, RecipeChoice> getChoiceMap() { return new LinkedHashMap<>(ingredients); }
    /**
     * Bukkit demands one to three equally long rows of one to three characters; this stub accepts
     * any rows.
     */
    public ShapedRecipe shape(String... rows) { shape = rows.clone(); return this; }
    public ShapedRecipe setIngredient(char key, Material material) { return setIngredient(key, new RecipeChoice.MaterialChoice(material)); }
    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        if (shape == null || String.join("", shape).indexOf(key) < 0) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, choice); return this;
    }
}
