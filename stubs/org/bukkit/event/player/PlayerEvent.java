// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Stand-in helper: the player of the cancellable player events here. */
public abstract class PlayerEvent extends CancellableEvent {
    private final Player player;
    protected PlayerEvent(Player player) { this.player = player; }
    protected PlayerEvent(Player player, boolean async) { super(async); this.player = player; }
    public Player getPlayer() { return player; }
}
