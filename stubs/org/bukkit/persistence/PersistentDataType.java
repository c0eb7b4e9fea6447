// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.persistence;

/** The stored Java type of a persistent value. */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    private final Class<C> complexType;
    private PersistentDataType(Class<C> complexType) { this.complexType = complexType; }
    public Class<C> getComplexType() { return complexType; }
}
