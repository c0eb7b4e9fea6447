// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** A base value and keyed modifiers: the value adds the ADD_NUMBER amounts, then the ADD_SCALAR ones times the base, then multiplies by (1 + amount) for each MULTIPLY_SCALAR_1. */
public final class AttributeInstance {
    private final Attribute attribute;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double base;

    public AttributeInstance(Attribute attribute, double base) { this.attribute = attribute; this.base = base; }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double value) { base = value; }
    /** A copy, so callers may remove modifiers while iterating it. */
    public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers.values()); }
    public void addModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.getKey())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.getKey(), modifier);
    }
    public void removeModifier(AttributeModifier modifier) { modifiers.remove(modifier.getKey()); }
    public double getValue() {
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += m.getAmount();
        double added = value;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) value += added * m.getAmount();
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) value *= 1 + m.getAmount();
        return value;
    }
}
