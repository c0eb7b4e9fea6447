// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.scoreboard;

public final class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();
    public Scoreboard getMainScoreboard() { return main; }
    public Scoreboard getNewScoreboard() { return new Scoreboard(); }
}
