// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.scoreboard;

public final class Score {
    private final Objective objective;
    private final String entry;
    Score(Objective objective, String entry) { this.objective = objective; this.entry = entry; }
    public String getEntry() { return entry; }
    public int getScore() { return objective.scores.getOrDefault(entry, 0); }
    public void setScore(int score) { objective.scores.put(entry, score); }
    public boolean isScoreSet() { return objective.scores.containsKey(entry); }
}
