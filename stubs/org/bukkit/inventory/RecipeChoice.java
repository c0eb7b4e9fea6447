// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.inventory;

import org.bukkit.Material;

public interface RecipeChoice {
    /** Any stack of the material. */
    record MaterialChoice(Material material) implements RecipeChoice {}
    /** Only a stack similar to this one, tags included. */
    record ExactChoice(ItemStack item) implements RecipeChoice {}
}
