// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    protected Event() { this(false); }
    protected Event(boolean async) { this.async = async; }
    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
}
