// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name, usage;
    private final List<String> aliases;
    protected Command(String name, String usage, List<String> aliases) { this.name = name; this.usage = usage; this.aliases = List.copyOf(aliases); }
    public String getName() { return name; }
    public String getUsage() { return usage; }
    public List<String> getAliases() { return aliases; }
}
