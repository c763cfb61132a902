/* Stand-in for a Bukkit world (not the real API): a name and a time of day that the console sets. */
package org.bukkit;

public final class World {
    private final String name;
    private long time;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
