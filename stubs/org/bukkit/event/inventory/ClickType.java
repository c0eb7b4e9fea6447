// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT;
    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
