// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private String deathMessage;
    /**
     * Both start false here; a real server seeds keepInventory from the game rule.
     */
    private boolean keepInventory, keepLevel;
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int exp, String deathMessage) { super(player, drops, exp); this.deathMessage = deathMessage; }
    @Override public Player getEntity() { return (Player) super.getEntity(); }
    public String getDeathMessage() { return deathMessage; }
    public void setDeathMessage(String message) { deathMessage = message; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keep) { keepLevel = keep; }
}
