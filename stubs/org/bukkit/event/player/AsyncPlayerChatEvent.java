// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private final Set<Player> recipients;
    private String message, format = "<%1$s> %2$s";
    public AsyncPlayerChatEvent(boolean async, Player player, String message, Set<Player> recipients) { super(player, async); this.message = message; this.recipients = recipients; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public Set<Player> getRecipients() { return recipients; }
}
