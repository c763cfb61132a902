/* Stand-in for Bukkit's PlayerCommandPreprocessEvent (not the real API): a player typed a command, before it runs. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {
    public PlayerCommandPreprocessEvent(Player player) {
        super(player);
    }
}
