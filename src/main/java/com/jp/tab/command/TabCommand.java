/*
 * The /jptab command: reload and debug for admins (jptab.admin), and the sidebar, boss bar and
 * action bar toggles for players. Every answer is a message from MessageService; completion offers
 * only the sub-commands the sender may use, then online player names after debug.
 */
package com.jp.tab.command;

import com.jp.tab.JPTab;
import com.jp.tab.service.TabService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance serves as both executor and completer, and both read the same two lists, so the
 * permission check, the players-only check and the completion offers all follow ADMIN_COMMANDS and
 * PLAYER_COMMANDS.
 */
public final class TabCommand implements CommandExecutor, TabCompleter {
    private static final String ADMIN = "jptab.admin";
    /**
     * Admin sub-commands need the ADMIN permission, while player sub-commands need a Player
     * sender; completion offers each list on the same terms.
     */
    private static final List<String> ADMIN_COMMANDS = List.of("reload", "debug");
    private static final List<String> PLAYER_COMMANDS = List.of("sidebar", "bossbar", "actionbar");

    private final JPTab plugin;

    public TabCommand(JPTab plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument the sub-command is the empty string, which matches no list and falls
        // through to the usage message; Locale.ROOT keeps "RELOAD" matching under any default
        // locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // The permission check comes before the branches below, so a sender without permission
        // typing reload or debug gets no-permission rather than usage, and nothing is reloaded.
        if (ADMIN_COMMANDS.contains(sub) && !sender.hasPermission(ADMIN)) {
            plugin.messages().send(sender, "no-permission");
        } else if (sub.equals("reload")) {
            plugin.reload();
            plugin.messages().send(sender, "reloaded");
        } else if (sub.equals("debug")) {
            debug(sender, args);
        } else if (PLAYER_COMMANDS.contains(sub)) {
            // The toggles change one player's own view, so the console is refused with
            // players-only.
            if (!(sender instanceof Player player)) {
                plugin.messages().send(sender, "players-only");
                return true;
            }
            TabService tab = plugin.tabService();
            // Each toggle returns true when the element is now hidden; default can only be
            // actionbar, the one member of PLAYER_COMMANDS left once sidebar and bossbar are
            // matched.
            boolean hidden = switch (sub) {
                case "sidebar" -> tab.toggleSidebar(player);
                case "bossbar" -> tab.toggleBossBar(player);
                default -> tab.toggleActionBar(player);
            };
            // For example "sidebar-hidden" or "bossbar-shown".
            plugin.messages().send(sender, sub + (hidden ? "-hidden" : "-shown"));
        } else {
            plugin.messages().send(sender, "usage");
        }
        // Returning true on every path keeps Bukkit from printing the command's usage line, so
        // every answer is one of the messages above.
        return true;
    }

    /** The named online player's values, or the sender's own; the console must name a player. */
    private void debug(CommandSender sender, String[] args) {
        // args[1] is matched as an exact name, and any later arguments are ignored; with no name a
        // player debugs themselves and the console gets null.
        Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1])
                : sender instanceof Player player ? player : null;
        if (target == null) {
            // A given name that is not online yields player-not-found with {player} filled, while
            // the console naming no one gets players-only.
            if (args.length > 1) plugin.messages().send(sender, "player-not-found", "player", args[1]);
            else plugin.messages().send(sender, "players-only");
            return;
        }
        Map<String, String> values = plugin.tabService().debug(target);
        plugin.messages().send(sender, "debug", "player", target.getName(), "group", values.get("group"),
                "sort", values.get("sort"), "tabname", values.get("tabname"), "board", values.get("board"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = new ArrayList<>();
        // For the first argument the console sees at most reload and debug, and a player without
        // permission sees only the three toggles.
        if (args.length == 1) {
            if (sender.hasPermission(ADMIN)) options.addAll(ADMIN_COMMANDS);
            if (sender instanceof Player) options.addAll(PLAYER_COMMANDS);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("debug") && sender.hasPermission(ADMIN)) {
            for (Player player : Bukkit.getOnlinePlayers()) options.add(player.getName());
        }
        // Only the last argument is matched, case-insensitively: "d" keeps debug, and "b" after
        // debug keeps Bob but not Alice.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }
}
