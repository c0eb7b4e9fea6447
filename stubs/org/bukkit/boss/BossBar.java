// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;

public final class BossBar {
    private final Set<Player> players = new LinkedHashSet<>();
    /**
     * Color and style are fixed when the bar is built in this stub; Bukkit's BossBar also has
     * setColor and setStyle to change them later.
     */
    private final BarColor color;
    private final BarStyle style;
    private String title;
    private double progress = 1.0;

    public BossBar(String title, BarColor color, BarStyle style) { this.title = title; this.color = color; this.style = style; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BarColor getColor() { return color; }
    public BarStyle getStyle() { return style; }
    public double getProgress() { return progress; }
    public void setProgress(double progress) { if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")"); this.progress = progress; }
    public void addPlayer(Player player) { players.add(player); }
    public void removePlayer(Player player) { players.remove(player); }
    public void removeAll() { players.clear(); }
    public List<Player> getPlayers() { return new ArrayList<>(players); }
}
