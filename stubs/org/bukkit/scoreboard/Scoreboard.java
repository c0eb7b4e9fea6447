// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<>();

    /**
     * The criteria argument is dropped here, unlike Bukkit, which keeps it as the objective's
     * tracked criteria.
     */
    public Objective registerNewObjective(String name, Criteria criteria, String displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective objective = new Objective(this, name, displayName);
        objectives.put(name, objective);
        return objective;
    }
    public Objective getObjective(String name) { return objectives.get(name); }
    public Objective getObjective(DisplaySlot slot) { return objectives.values().stream().filter(o -> o.getDisplaySlot() == slot).findFirst().orElse(null); }
    public Set<String> getEntries() { Set<String> entries = new LinkedHashSet<>(); objectives.values().forEach(o -> entries.addAll(o.scores.keySet())); return entries; }
    public void resetScores(String entry) { objectives.values().forEach(o -> o.scores.remove(entry)); }
}
