// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.command;

import org.bukkit.Server;

/** The server console: every permission, messages print as "[console] text". */
public final class ConsoleCommandSender implements CommandSender {
    private final Server server;
    public ConsoleCommandSender(Server server) { this.server = server; }
    @Override public void sendMessage(String message) { server.print("[console] " + Server.plain(message)); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
}
