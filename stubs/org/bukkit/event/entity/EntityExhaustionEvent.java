// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;

public class EntityExhaustionEvent extends CancellableEvent {
    /**
     * Fewer reasons than Bukkit's enum, which also has REGEN, SWIM and others.
     */
    public enum ExhaustionReason { ATTACK, BLOCK_MINED, DAMAGED, JUMP, SPRINT, WALK, UNKNOWN }
    private final HumanEntity entity;
    private final ExhaustionReason reason;
    private float exhaustion;
    public EntityExhaustionEvent(HumanEntity entity, ExhaustionReason reason, float exhaustion) { this.entity = entity; this.reason = reason; this.exhaustion = exhaustion; }
    public HumanEntity getEntity() { return entity; }
    public ExhaustionReason getExhaustionReason() { return reason; }
    public float getExhaustion() { return exhaustion; }
    public void setExhaustion(float exhaustion) { this.exhaustion = exhaustion; }
}
