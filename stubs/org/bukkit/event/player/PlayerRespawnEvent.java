// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerRespawnEvent extends Event {
    private final Player player;
    private Location location;
    public PlayerRespawnEvent(Player player, Location location) { this.player = player; this.location = location; }
    public Player getPlayer() { return player; }
    public Location getRespawnLocation() { return location; }
    public void setRespawnLocation(Location location) { this.location = location; }
}
