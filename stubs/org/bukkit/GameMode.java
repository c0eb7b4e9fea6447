// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
