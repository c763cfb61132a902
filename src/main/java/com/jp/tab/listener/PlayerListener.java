/*
 * Feeds player entry, exit and activity to the tab service: join and quit set up and drop the
 * player's teams and scores on every board, and moving, turning, chatting or a command reset the
 * AFK idle time.
 */
package com.jp.tab.listener;

import com.jp.tab.JPTab;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerListener implements Listener {
    private final JPTab plugin;

    public PlayerListener(JPTab plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.tabService().join(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.tabService().quit(event.getPlayer());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // A location holds the position and the facing, so turning on the spot counts as well.
        if (!event.getFrom().equals(event.getTo())) {
            plugin.tabService().markActive(event.getPlayer());
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        plugin.tabService().markActive(event.getPlayer());
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        plugin.tabService().markActive(event.getPlayer());
    }
}
