package ru.welneno.rbcn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The profile board: a sidebar on a scoreboard of the player's own, shown while sidebarVisible is
 * on. Lines are entries scored from the top down, and go through Lang for the player.
 */
public final class ProfileSidebar {
    private final RBCNPlugin plugin;
    private final Map<UUID, Scoreboard> boards = new HashMap<>();

    public ProfileSidebar(RBCNPlugin plugin) { this.plugin = plugin; }

    /** Called for every online player by a timer, so a hidden board is removed here. */
    public void update(Player player) {
        PlayerData data = plugin.data(player);
        if (!data.sidebarVisible) { remove(player); return; }
        Scoreboard board = boards.computeIfAbsent(player.getUniqueId(), id -> Bukkit.getScoreboardManager().getNewScoreboard());
        Objective objective = board.getObjective("rbcn");
        if (objective == null) { objective = board.registerNewObjective("rbcn", Criteria.DUMMY, "§6§l" + plugin.getName()); objective.setDisplaySlot(DisplaySlot.SIDEBAR); }
        double needed = plugin.cultivation.needed(data);
        List<String> lines = new ArrayList<>();
        for (String line : List.of(
                "§6" + Rules.RANKS[data.rank] + " · " + data.stars + "★" + (data.rank >= 8 ? " · ступень " + data.stage + "/9" : ""),
                "§eОпыт: " + Math.round(data.xp) + "/" + (Double.isFinite(needed) ? Math.round(needed) : "максимум"),
                "§bДоу Ци: " + Math.round(data.qi) + "/" + Math.round(Rules.maxQi(data.rank, data.stars)),
                "§c❤ " + (int) Math.ceil(EffectiveHealth.logicalCurrent(plugin, player)) + "/" + (int) Math.ceil(EffectiveHealth.maximum(plugin, player)) + " HP",
                "§dАлхимия: " + data.alchemy + "/9",
                "§5Душа: " + SoulLevels.name(SoulLevels.tier(data.soulMinutes))))
            lines.add(Lang.text(player, line));
        // Entries of earlier values are dropped; the top line gets the highest score.
        for (String entry : board.getEntries()) if (!lines.contains(entry)) board.resetScores(entry);
        for (int i = 0; i < lines.size(); i++) objective.getScore(lines.get(i)).setScore(lines.size() - i);
        if (player.getScoreboard() != board) player.setScoreboard(board);
    }

    /** Gives the server's main scoreboard back and forgets the board. */
    public void remove(Player player) {
        if (boards.remove(player.getUniqueId()) != null) player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
    }

    public void close() {
        for (UUID id : new ArrayList<>(boards.keySet())) { Player player = Bukkit.getPlayer(id); if (player != null) remove(player); }
        boards.clear();
    }
}
