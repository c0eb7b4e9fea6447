// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** The materials the plugin and the stand-in's terrain, drops and console use, with their block flags and stack sizes. */
public enum Material {
    AIR(Flag.PASSABLE), STONE(Flag.CUBE), COBBLESTONE(Flag.CUBE), DIRT(Flag.CUBE), GRASS_BLOCK(Flag.CUBE), NETHERRACK(Flag.CUBE), END_STONE(Flag.CUBE),
    BEDROCK(Flag.CUBE), OBSIDIAN(Flag.CUBE), GOLD_BLOCK(Flag.CUBE), DIAMOND_BLOCK(Flag.CUBE), NETHERITE_BLOCK(Flag.CUBE), CRAFTING_TABLE(Flag.CUBE),
    LIME_CONCRETE(Flag.CUBE), RED_CONCRETE(Flag.CUBE), COMMAND_BLOCK(Flag.CUBE),
    GLASS(Flag.SOLID), BARRIER(Flag.SOLID), CAULDRON(Flag.SOLID), WATER_CAULDRON(Flag.SOLID), LAVA_CAULDRON(Flag.SOLID), POWDER_SNOW_CAULDRON(Flag.SOLID),
    BREWING_STAND(Flag.SOLID), DRAGON_EGG(Flag.SOLID), DRAGON_HEAD(Flag.SOLID), WITHER_SKELETON_SKULL(Flag.SOLID), PLAYER_HEAD(Flag.SOLID), LIGHTNING_ROD(Flag.SOLID),
    BLUE_STAINED_GLASS_PANE(Flag.SOLID), CYAN_STAINED_GLASS_PANE(Flag.SOLID), LIGHT_BLUE_STAINED_GLASS_PANE(Flag.SOLID), LIME_STAINED_GLASS_PANE(Flag.SOLID),
    MAGENTA_STAINED_GLASS_PANE(Flag.SOLID), ORANGE_STAINED_GLASS_PANE(Flag.SOLID), PINK_STAINED_GLASS_PANE(Flag.SOLID), PURPLE_STAINED_GLASS_PANE(Flag.SOLID),
    RED_STAINED_GLASS_PANE(Flag.SOLID), YELLOW_STAINED_GLASS_PANE(Flag.SOLID),
    SHORT_GRASS(Flag.PASSABLE), TALL_GRASS(Flag.PASSABLE), FERN(Flag.PASSABLE), LARGE_FERN(Flag.PASSABLE), FIRE(Flag.PASSABLE), SOUL_FIRE(Flag.PASSABLE),
    NETHER_PORTAL(Flag.PASSABLE), OAK_SIGN(Flag.PASSABLE), WATER(Flag.LIQUID), LAVA(Flag.LIQUID),
    ARROW(64), BLAZE_POWDER(64), BLAZE_ROD(64), BONE(64), BOOK(64), CLOCK(64), COMPASS(64), DIAMOND(64), DRAGON_BREATH(64), END_CRYSTAL(64),
    ENDER_EYE(64), ENDER_PEARL(16), EXPERIENCE_BOTTLE(64), FEATHER(64), FIRE_CHARGE(64), GHAST_TEAR(64), GOLD_INGOT(64), GOLDEN_APPLE(64), GOLDEN_CARROT(64),
    GUNPOWDER(64), HEART_OF_THE_SEA(64), HONEY_BOTTLE(16), IRON_INGOT(64), LIME_DYE(64), MAGMA_CREAM(64), NAME_TAG(64), NETHER_STAR(64), NETHERITE_INGOT(64),
    PAPER(64), PRISMARINE_CRYSTALS(64), SLIME_BALL(64), ROTTEN_FLESH(64), SPIDER_EYE(64), STRING(64), SUGAR(64), WHEAT_SEEDS(64),
    DIAMOND_SWORD(1), ELYTRA(1), ENCHANTED_BOOK(1), IRON_CHESTPLATE(1), NETHERITE_SWORD(1), POTION(1), SHIELD(1), TOTEM_OF_UNDYING(1), WRITABLE_BOOK(1), WRITTEN_BOOK(16);

    private enum Flag { PASSABLE, CUBE, SOLID, LIQUID }
    private final Flag flag;
    private final int maxStack;

    /**
     * Every block material stacks to 64 in this stub, AIR included, while Bukkit gives AIR a
     * maximum stack size of 0.
     */
    Material(Flag flag) { this.flag = flag; this.maxStack = 64; }
    Material(int maxStack) { this.flag = null; this.maxStack = maxStack; }

    public boolean isBlock() { return flag != null; }
    public boolean isSolid() { return flag == Flag.CUBE || flag == Flag.SOLID; }
    /** Full opaque cubes. */
    public boolean isOccluding() { return flag == Flag.CUBE; }
    public boolean isLiquid() { return flag == Flag.LIQUID; }
    public int getMaxStackSize() { return maxStack; }
    public BlockData createBlockData() { return new BlockData(this); }
}
