// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import org.bukkit.Location;

public class TextDisplay extends Display {
    private String text;
    private boolean shadowed, seeThrough;
    public TextDisplay(EntityType type, Location location) { super(type, location); }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
}
