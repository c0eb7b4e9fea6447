// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

/** Only the sounds the plugin plays; the stand-in counts them per world. */
public enum Sound { BLOCK_BEACON_ACTIVATE, BLOCK_PORTAL_AMBIENT, ENTITY_ENDERMAN_TELEPORT, ENTITY_ENDER_DRAGON_FLAP, ENTITY_WITCH_THROW }
