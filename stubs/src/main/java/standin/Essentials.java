/*
 * Stand-in for the JPEssentials plug-in (not the real one): answers afkEnabled() and isAfk(Player)
 * as JPTab asks them by reflection. A player the console set with afk on or off gets that answer;
 * for anyone else isAfk answers null, so JPTab's own idle time decides.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Essentials extends JavaPlugin {
    final Map<String, Boolean> afk = new HashMap<>();

    public boolean afkEnabled() {
        return true;
    }

    public Boolean isAfk(Player player) {
        return afk.get(player.getName());
    }
}
