/* Stand-in for Bukkit's PlayerJoinEvent (not the real API): a player joined; they are already online. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
