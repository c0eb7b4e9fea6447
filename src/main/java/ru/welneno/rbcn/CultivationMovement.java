/*
 * Speeds players up according to their cultivation data and makes hunger cheaper by rank. update
 * sets the vanilla walk speed to 0.2, records the earlier value once per player, and keeps a
 * single keyed MULTIPLY_SCALAR_1 modifier on MOVEMENT_SPEED that matches the chosen tier. restore
 * takes that modifier off, puts the recorded walk speed back and deletes the record, so a later
 * update records a fresh value.
 */
package ru.welneno.rbcn;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExhaustionEvent;
import org.bukkit.inventory.EquipmentSlotGroup;

public final class CultivationMovement implements Listener {
    private final RBCNPlugin plugin;
    /**
     * Walk speed each player had before update first changed it; written once per player and
     * removed again by restore.
     */
    private final Map<UUID, Float> originalSpeeds = new HashMap<>();
    private final NamespacedKey speedKey;

    public CultivationMovement(RBCNPlugin plugin) {
        this.plugin = plugin;
        speedKey = new NamespacedKey(plugin, "cultivation_walk_speed");
    }

    /**
     * Clamps rank to 0..11 and stars to 1..9, then gives a tier from 1 to 7. Rank 11 is a flat 7.0
     * and rank 10 runs from 2.0 to 3.0 by stars. Lower ranks give 1.0 + 0.09*rank +
     * 0.0125*(stars-1), so rank 9 with 9 stars reaches 1.91.
     */
    public static double tier(int rank, int stars, int stage) {
        int sanitizedRank = Math.max(0, Math.min(11, rank));
        int sanitizedStars = Math.max(1, Math.min(9, stars));
        if (sanitizedRank == 11) return 7.0;
        if (sanitizedRank == 10) return 2.0 + (sanitizedStars - 1) / 8.0;
        return 1.0 + 0.9 * sanitizedRank / 10.0 + 0.1 * (sanitizedStars - 1) / 8.0;
    }

    public static float walkSpeed(int rank, int stars, int stage) {
        return speedForTier(tier(rank, stars, stage));
    }

    public static float speedForTier(double tier) {
        // Tier 1 gives 0.2 and tier 7 gives 1.0; tier 2.5 gives 0.2 + 1.5*0.1333 = 0.4.
        return (float) (0.20 + (Math.clamp(tier, 1.0, 7.0) - 1.0) * (0.40 / 3.0));
    }

    public static double selectedTier(int rank, int stars, int stage, int walkSpeedSetting) {
        double built = tier(rank, stars, stage);
        // A setting of 0 uses the full built tier; any other setting acts as a cap. With built
        // 2.5, setting 5 stays at 2.5 and setting 2 gives 2.
        return walkSpeedSetting == 0 ? built : Math.clamp(walkSpeedSetting, 1.0, built);
    }

    public static double multiplierForTier(double tier) {
        // Tier 1 gives 1.0, which means no change, and tier 7 gives 5.0; tier 2.5 gives 2.0.
        return 1.0 + (Math.clamp(tier, 1.0, 7.0) - 1.0) * (2.0 / 3.0);
    }

    public double selectedMultiplier(Player player) {
        PlayerData data = plugin.data(player);
        return multiplierForTier(selectedTier(data.rank, data.stars, data.stage, data.walkSpeedSetting));
    }

    public void update(Player player) {
        if (player.getGameMode() == GameMode.SPECTATOR || player.isDead()) {
            restore(player);
            return;
        }
        AttributeInstance speed = player.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed == null) return;
        originalSpeeds.putIfAbsent(player.getUniqueId(), player.getWalkSpeed());
        // Sets the vanilla default so that only the attribute modifier sets the pace.
        if (Math.abs(player.getWalkSpeed() - 0.2f) > 0.0001f) player.setWalkSpeed(0.2f);
        double target = selectedMultiplier(player) - 1.0;
        boolean found = false;
        // Keeps the first keyed modifier whose amount already matches the target and removes every
        // other keyed one. When the target is about zero, all keyed modifiers go and none is
        // added.
        for (AttributeModifier modifier : speed.getModifiers()) {
            if (!speedKey.equals(modifier.getKey())) continue;
            if (!found && target > 1.0E-6 && modifier.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1
                    && Math.abs(modifier.getAmount() - target) < 1.0E-6) {
                found = true;
            } else {
                speed.removeModifier(modifier);
            }
        }
        if (!found && target > 1.0E-6) {
            speed.addModifier(new AttributeModifier(speedKey, target,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1, EquipmentSlotGroup.ANY));
        }
    }

    public void restore(Player player) {
        AttributeInstance speed = player.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed != null) {
            for (AttributeModifier modifier : speed.getModifiers()) {
                if (speedKey.equals(modifier.getKey())) speed.removeModifier(modifier);
            }
        }
        Float vanilla = originalSpeeds.remove(player.getUniqueId());
        if (vanilla != null) player.setWalkSpeed(vanilla);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void exhaustion(EntityExhaustionEvent event) {
        if (!(event.getEntity() instanceof Player player)
                || player.getGameMode() != GameMode.SURVIVAL && player.getGameMode() != GameMode.ADVENTURE) return;
        int rank = Math.max(0, Math.min(11, plugin.data(player).rank));
        // Rank 0 keeps full exhaustion, rank 4 halves it, and rank 11 leaves 1/3.75, about 27%.
        double efficiency = 1.0 / (1.0 + 0.25 * rank);
        event.setExhaustion((float) (event.getExhaustion() * efficiency));
    }
}
