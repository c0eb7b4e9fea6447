// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria();
    private Criteria() {}
}
