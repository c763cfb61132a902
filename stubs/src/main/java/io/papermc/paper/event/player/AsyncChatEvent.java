/* Stand-in for Paper's AsyncChatEvent (not the real API): a player sent a chat line; the stand-in fires it on the server thread. */
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent {
    public AsyncChatEvent(Player player) {
        super(player);
    }
}
