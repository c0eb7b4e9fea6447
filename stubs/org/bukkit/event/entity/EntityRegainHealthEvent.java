// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityRegainHealthEvent extends CancellableEvent {
    public enum RegainReason { REGEN, SATIATED, EATING, MAGIC, MAGIC_REGEN, CUSTOM }
    private final Entity entity;
    private final RegainReason reason;
    private double amount;
    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason reason) { this.entity = entity; this.amount = amount; this.reason = reason; }
    public Entity getEntity() { return entity; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public RegainReason getRegainReason() { return reason; }
}
