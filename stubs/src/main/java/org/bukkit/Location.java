/* Stand-in for a Bukkit location (not the real API): world, position and facing; equal when all of them are. */
package org.bukkit;

public record Location(World world, double x, double y, double z, float yaw, float pitch) {
    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
