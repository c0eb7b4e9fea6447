// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event;

/** Stand-in helper: the cancelled flag shared by the cancellable events here. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;
    protected CancellableEvent() {}
    protected CancellableEvent(boolean async) { super(async); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
