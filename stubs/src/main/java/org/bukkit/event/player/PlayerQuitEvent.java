/* Stand-in for Bukkit's PlayerQuitEvent (not the real API): a player is leaving; they are still online. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
