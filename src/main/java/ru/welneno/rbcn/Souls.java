/*
 * Clears soul-related player state and applies the death penalty to stars and rank, saving player
 * data through the plugin. load and write both blank the "soul-bottles" state key, enforce resets
 * soul flags and strips bottle items from the inventory and ender chest, bonus gives zero, and
 * unlink and tickControls do nothing.
 */
package ru.welneno.rbcn;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class Souls {
    private final RBCNPlugin plugin;

    public Souls(RBCNPlugin plugin) { this.plugin = plugin; }

    public void load() {
        plugin.state.set("soul-bottles", null);
    }

    public void write() {
        plugin.state.set("soul-bottles", null);
    }

    public double bonus(Player player, int stat) {
        return 0.0D;
    }

    public void enforce(Player player) {
        PlayerData data = plugin.data(player);
        // Flags are checked before they are reset, so the spectator-to-survival switch and the
        // save only happen when a flag was actually set; bottle purging runs every time.
        boolean changed = data.legacySoulRecovery || data.spirit || data.dead || data.imprisonedBy != null;
        data.spirit = false; data.dead = false; data.imprisonedBy = null; data.legacySoulRecovery = false;
        if (changed && player.getGameMode() == GameMode.SPECTATOR) player.setGameMode(GameMode.SURVIVAL);
        purgeBottles(player.getInventory());
        purgeBottles(player.getEnderChest());
        if (changed) plugin.save(player);
    }

    public void death(Player player) {
        PlayerData data = plugin.data(player);
        // deathAtOne is only set at 1★; holding more than one star clears it.
        if (data.stars > 1) data.deathAtOne = false;
        // At rank 0 the player is never demoted and falls through to the star penalty.
        if (data.stars == 1 && data.deathAtOne && data.rank > 0) {
            data.rank--;
            data.stars = 9;
            data.deathAtOne = false;
            Lang.send(player, "§cОснова культивации разрушена: ранг понижен на один, 9★ предыдущего ранга.");
        } else {
            // Ranks 0–3 lose 3★, ranks 4–7 lose 2★ and rank 8+ loses 1★, with a floor of 1★; for
            // example, rank 5 at 2★ loses only 1★.
            int penalty = data.rank < 4 ? 3 : data.rank < 8 ? 2 : 1;
            int before = data.stars;
            data.stars = Math.max(1, data.stars - penalty);
            // A death at 1★ loses no stars but sets the flag, so the next death at 1★ demotes the
            // rank.
            if (before == 1) data.deathAtOne = true;
            Lang.send(player, "§cПоражение: потеряно " + (before - data.stars) + "★. "
                    + (data.deathAtOne ? "Следующая смерть на 1★ понизит ранг!" : "Ранг сохранён."));
        }
        data.xp = 0;
        data.pillUntil = 0;
        data.pillRank = 0;
        plugin.save(player);
    }

    private void purgeBottles(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (plugin.items.is(item, "soul-bottle") || plugin.items.is(item, "filled-soul")) inventory.setItem(i, null);
        }
    }

    public void unlink(Player player) {}

    public void tickControls() {}
}
