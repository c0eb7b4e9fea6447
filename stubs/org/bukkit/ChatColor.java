// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

public final class ChatColor {
    private ChatColor() {}

    /** Turns altChar followed by a colour or format code (0-9, a-f, k-o, r, any case) into § and the lower-case code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++)
            if (chars[i] == altChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(chars[i + 1]) >= 0) { chars[i] = '§'; chars[i + 1] = Character.toLowerCase(chars[i + 1]); }
        return new String(chars);
    }
}
