/*
 * Publishes the jptab placeholders for PlaceholderAPI, answering each request from the plugin's
 * tab service and settings for an online player only.
 */
package com.jp.tab.hook;

import com.jp.tab.JPTab;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/*
 * %jptab_*% placeholders for PlaceholderAPI holding tab-only values:
 * ping, ping_bars, rank, afk and afk_tag. Exact params: unknown ids return
 * null (PAPI leaves the placeholder as-is).
 */
public final class TabExpansion extends PlaceholderExpansion {

    private final JPTab plugin;

    public TabExpansion(JPTab plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return "jptab"; }
    @Override public String getAuthor() { return "ExampleDev"; }
    @Override public String getVersion() { return plugin.getPluginMeta().getVersion(); }
    @Override public boolean persist() { return true; } // survive /papi reload

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        // Offline players, and requests that arrive before the tab service exists, get "" instead
        // of null, so the placeholder shows as empty rather than staying literal.
        if (!(offline instanceof Player player) || plugin.tabService() == null) return "";

        // Locale.ROOT lower-casing lets "PING_BARS" match on any server locale.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "ping" -> Integer.toString(player.getPing());
            case "ping_bars" -> plugin.tabService().pingBars(player);
            case "rank" -> plugin.tabService().rank(player);
            case "afk" -> Boolean.toString(plugin.tabService().isAfk(player));
            // Gives the configured AFK suffix while the service reports the player as AFK,
            // otherwise "".
            case "afk_tag" -> plugin.tabService().isAfk(player)
                    ? plugin.settings().afkSuffix() : "";
            default -> null;
        };
    }
}
