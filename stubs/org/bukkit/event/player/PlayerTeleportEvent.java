// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    public enum TeleportCause { COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, UNKNOWN }
    private final TeleportCause cause;
    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to); this.cause = cause; }
    public TeleportCause getCause() { return cause; }
}
