/* Stand-in for Bukkit's PersistentDataType (not the real API): the value types a container takes. */
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>();

    private PersistentDataType() {
    }
}
