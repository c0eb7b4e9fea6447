// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

public record Color(int red, int green, int blue) {
    public static final Color WHITE = new Color(255, 255, 255);
    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }
}
