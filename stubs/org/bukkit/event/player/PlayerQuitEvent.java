// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerQuitEvent extends Event {
    private final Player player;
    public PlayerQuitEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
}
