// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Objective {
    final Map<String, Integer> scores = new LinkedHashMap<>();
    private final Scoreboard scoreboard;
    private final String name;
    private String displayName;
    private DisplaySlot slot;

    Objective(Scoreboard scoreboard, String name, String displayName) { this.scoreboard = scoreboard; this.name = name; this.displayName = displayName; }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public DisplaySlot getDisplaySlot() { return slot; }
    /** One objective per slot: it takes the slot from the one that had it. */
    public void setDisplaySlot(DisplaySlot slot) { scoreboard.objectives.values().forEach(o -> { if (o.slot == slot) o.slot = null; }); this.slot = slot; }
    public Score getScore(String entry) { return new Score(this, entry); }
    public Map<String, Integer> getScores() { return new LinkedHashMap<>(scores); }
    public void unregister() { scoreboard.objectives.remove(name); }
}
