/*
 * Turns a player's accumulated soul minutes into a tier from 0 to 6 and maps each tier to a
 * display name and a perception radius. perceive combines these to tell a player their own stage
 * and how many other visible players within that radius, in the same world, they can sense.
 */
package ru.welneno.rbcn;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public final class SoulLevels {
    private SoulLevels() {}

    /**
     * Thresholds are inclusive: 239 minutes gives tier 1 and 240 gives tier 2.
     */
    public static int tier(int minutes) {
        if (minutes >= 3600) return 6;   // 60 часов
        if (minutes >= 2400) return 5;   // 40 часов
        if (minutes >= 1200) return 4;   // 20 часов
        if (minutes >= 600) return 3;    // 10 часов
        if (minutes >= 240) return 2;    // 4 часа
        if (minutes >= 60) return 1;     // 1 час
        return 0;
    }

    public static String name(int tier) {
        return switch (tier) {
            case 6 -> "Владыческая стадия (Ди)";
            case 5 -> "Небесная — совершенная";
            case 4 -> "Небесная — поздняя";
            case 3 -> "Небесная — средняя";
            case 2 -> "Небесная — начальная";
            case 1 -> "Духовная стадия";
            default -> "Смертная стадия";
        };
    }

    /**
     * Tier 0 and any value outside 1 to 6 fall back to 12 blocks.
     */
    public static int radius(int tier) {
        return switch (tier) {
            case 6 -> 112;
            case 5 -> 80;
            case 4 -> 64;
            case 3 -> 48;
            case 2 -> 32;
            case 1 -> 20;
            default -> 12;
        };
    }

    public static void perceive(RBCNPlugin plugin, Player source) {
        int tier = tier(plugin.data(source).soulMinutes), radius = radius(tier), nearby = 0;
        for (Player target : source.getWorld().getPlayers()) {
            if (target.equals(source) || target.isInvisible() || target.getGameMode() == GameMode.SPECTATOR) continue;
            // A hidden aura conceals a player only from perceivers of strictly lower tier; those
            // of equal or higher tier still count them.
            if (plugin.data(target).soulAuraHidden && tier(plugin.data(target).soulMinutes) > tier) continue;
            // Compares squared distances, so no square root is needed. At tier 3, for example, the
            // limit is 48 × 48 = 2304.
            if (target.getLocation().distanceSquared(source.getLocation()) <= radius * radius) nearby++;
        }
        Lang.send(source, "§dДуша: " + name(tier) + " §7(восприятие " + radius + " блоков)");
        Lang.send(source, "§bЧувствуете присутствие культиваторов: " + nearby);
    }
}
