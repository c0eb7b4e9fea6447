// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING, OFF_ARM_SWING }
