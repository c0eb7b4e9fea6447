// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH, ARMOR, ATTACK_DAMAGE, MOVEMENT_SPEED, BLOCK_INTERACTION_RANGE, ENTITY_INTERACTION_RANGE }
