package ru.welneno.rbcn;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Logical max health can exceed the 2048 attribute cap. Above the cap, the health bar is a scaled
 * view of logical HP.
 */
public final class EffectiveHealth implements Listener {
    private final RBCNPlugin plugin;
    public EffectiveHealth(RBCNPlugin plugin) { this.plugin = plugin; }

    /**
     * With no souls component the soul bonus is 0.
     */
    public static double maximum(RBCNPlugin plugin, Player player) {
        PlayerData data = plugin.data(player);
        double soulHearts = plugin.souls == null ? 0.0 : plugin.souls.bonus(player, 0);
        return HealthScaling.maxHealth(data.rank, data.stars, data.stage, data.flames.size(), soulHearts);
    }

    /** Attribute used for the visual hearts; Minecraft's upper bound is 2048. */
    public static double physicalMaximum(RBCNPlugin plugin, Player player) {
        return Math.min(2048.0, maximum(plugin, player));
    }

    /** Absolute actual HP. The Bukkit current health is a visual ratio over a capped attribute. */
    public static double logicalCurrent(RBCNPlugin plugin, Player player) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        if (attribute == null) return player.getHealth();
        double logical = maximum(plugin, player);
        // Converts the bar value back to logical HP. For example, 1024 on a 2048 bar with a
        // logical maximum of 4096 is 2048. The floor of 1.0 avoids dividing by zero.
        return player.getHealth() * logical / Math.max(1.0, attribute.getValue());
    }

    /**
     * Runs at HIGHEST priority, after lower-priority handlers have changed the damage.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void incomingDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        double logical = maximum(plugin, player);
        // Assumes the attribute sits exactly at the cap whenever the logical maximum exceeds it.
        double physical = 2048.0;
        if (logical <= physical) return;
        double ratio = physical / logical;
        // Scales damage so the loss on the capped bar matches the intended logical loss.
        event.setDamage(event.getDamage() * ratio);
    }
}
