/*
 * Turns the loaded YAML files into one immutable settings snapshot, rebuilt in full by load() on
 * each start and reload. load() collects animations, tablist layouts, ranks, scoreboards, nametag
 * options, ping bars and the boss and action bars, and clamps or defaults each value. Layouts,
 * boards and bar messages share one world-and-permission test in Condition. The catch-all
 * "default" layout, board and rank are always added after the configured ones, so these lists are
 * never empty.
 */
package com.jp.tab.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.util.Index;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

/**
 * afkMillis is 0 when the AFK tag is off. The list and map components are immutable copies made in
 * load(), and all world names in them are lower case.
 */
public record TabSettings(int updateIntervalTicks, Map<String, Animation> animations,
        boolean headerFooterEnabled, List<Layout> layouts, List<Group> groups, long afkMillis,
        String afkSuffix, boolean nametagsEnabled, Team.OptionStatus nametagVisibility,
        boolean collision, boolean belownameEnabled, String belownameTitle, String tablistObjective,
        boolean sidebarEnabled, List<Board> boards, boolean placeholderApi, boolean vault,
        boolean tablistNames, boolean sorting, PingBars pingBars, Bar bossBar, Bar actionBar) {
    public record Animation(int interval, List<String> frames) {
        public String frame(long tick) {
            // Each frame lasts interval ticks and the frames then loop. Example: interval 10,
            // three frames, tick 25 gives 25/10=2 and 2%3=2, the third frame; tick 35 wraps to the
            // first. An interval below 1 is treated as 1, and no frames gives "".
            return frames.isEmpty() ? "" : frames.get((int) (tick / Math.max(1, interval) % frames.size()));
        }
    }

    /** Classic shrinking ping bars, e.g. ▁▃▄▆█ (low to high). */
    public record PingBars(List<String> symbols, List<Integer> thresholds,
                           List<String> colors, String emptyColor) {
        /**
         * Starts with every symbol lit and removes one for each threshold the ping is strictly
         * above, keeping at least one. With the defaults, ping 150 is above 60 and 120, which
         * leaves 3 bars, colour index 5-3=2 ("&e"), and output "&e▁▃▄&8▆█".
         */
        public String render(int ping) {
            int bars = symbols.size();
            for (int threshold : thresholds) {
                if (ping > threshold) {
                    --bars;
                }
            }
            bars = Math.max(1, Math.min(symbols.size(), bars));
            // The colour is chosen by the number of unlit bars and capped at the last colour in
            // the list, so a short colour list still works.
            String color = colors.isEmpty() ? "&a"
                    : colors.get(Math.min(colors.size() - 1, symbols.size() - bars));
            StringBuilder out = new StringBuilder(color);
            for (int i = 0; i < symbols.size(); i++) {
                // The empty colour is inserted once, before the first unlit symbol; with every bar
                // lit it never appears.
                if (i == bars) {
                    out.append(emptyColor);
                }
                out.append(symbols.get(i));
            }
            return out.toString();
        }
    }

    /** One bar message with its own world and permission condition. */
    public record BarMessage(String text, BossBar.Color color, BossBar.Overlay overlay,
                             boolean countdown, List<String> worlds, String permission) {
        public boolean matches(Player player) {
            return Condition.matches(player, worlds, permission);
        }
    }

    /** Rotating bar config from bars.yml. */
    public record Bar(boolean enabled, int seconds, List<BarMessage> messages) {}

    public record Layout(String name, List<String> worlds, String permission,
                         List<String> header, List<String> footer) {
        public boolean matches(Player player) {
            return Condition.matches(player, worlds, permission);
        }
    }

    public record Board(String name, List<String> worlds, String permission, String title,
                        List<String> lines) {
        public boolean matches(Player player) {
            return Condition.matches(player, worlds, permission);
        }
    }

    /** A rank with its sort value; the fallback group is the default one. */
    public record Group(String name, int sort, boolean fallback) {}

    /** Shared world/permission filter for layouts, boards and bar messages. */
    private static final class Condition {
        static boolean matches(Player player, List<String> worlds, String permission) {
            // An empty world list matches every world, and a blank permission matches everyone;
            // both tests must pass. The world name is lower-cased to match the lists lowerList
            // produced.
            if (!worlds.isEmpty() && !worlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT))) {
                return false;
            }
            return permission.isBlank() || player.hasPermission(permission);
        }
    }

    public static TabSettings load(TabFiles files, Logger logger) {
        FileConfiguration config = files.config();

        Map<String, Animation> animations = new LinkedHashMap<>();
        ConfigurationSection animationSection = files.animations();
        for (String key : animationSection.getKeys(false)) {
            // Plain values at the top of animations.yml are skipped; only sections define
            // animations.
            if (!animationSection.isConfigurationSection(key)) {
                continue;
            }
            // "interval" is the old key name and is still read as a fallback.
            animations.put(key.toLowerCase(Locale.ROOT), new Animation(
                    Math.max(1, animationSection.getInt(key + ".speed",
                            animationSection.getInt(key + ".interval", 10))),
                    List.copyOf(animationSection.getStringList(key + ".frames"))));
        }

        List<Layout> layouts = new ArrayList<>();
        ConfigurationSection tablist = files.tablist();
        ConfigurationSection specialLayouts = tablist.getConfigurationSection("special");
        if (specialLayouts != null) {
            for (String key : specialLayouts.getKeys(false)) {
                ConfigurationSection section = specialLayouts.getConfigurationSection(key);
                if (section != null) {
                    layouts.add(new Layout(key, lowerList(section.getStringList("worlds")),
                            section.getString("permission", ""),
                            List.copyOf(section.getStringList("header")),
                            List.copyOf(section.getStringList("footer"))));
                }
            }
        }
        // The default layout uses the top-level header and footer of tablist.yml and has no
        // condition.
        layouts.add(new Layout("default", List.of(), "", List.copyOf(tablist.getStringList("header")),
                List.copyOf(tablist.getStringList("footer"))));

        List<Group> groups = new ArrayList<>();
        List<String> order = parseOrder(files.ranks());
        for (int i = 0; i < order.size(); i++) {
            // The first rank in ranks.yml has the highest sort value.
            groups.add(new Group(order.get(i), order.size() - i, false));
        }
        groups.add(new Group("default", 0, true));

        List<Board> boards = new ArrayList<>();
        ConfigurationSection scoreboard = files.scoreboard();
        ConfigurationSection specialBoards = scoreboard.getConfigurationSection("special");
        if (specialBoards != null) {
            for (String key : specialBoards.getKeys(false)) {
                ConfigurationSection section = specialBoards.getConfigurationSection(key);
                if (section != null) {
                    boards.add(new Board(key, lowerList(section.getStringList("worlds")),
                            section.getString("permission", ""), section.getString("title", ""),
                            limit(section.getStringList("lines"), key, logger)));
                }
            }
        }
        // Unconditional default board from the top-level title and lines, also cut to 15 lines.
        boards.add(new Board("default", List.of(), "", scoreboard.getString("title", ""),
                limit(scoreboard.getStringList("lines"), "default", logger)));

        // Names like HIDE_FOR_OTHER_TEAMS are mapped onto the Bukkit enum constants.
        Team.OptionStatus visibility;
        try {
            // The names are upper-cased first, so "hide_for_other_teams" becomes FOR_OWN_TEAM. Any
            // name that matches no constant falls back to ALWAYS without a warning.
            visibility = Team.OptionStatus.valueOf(config.getString("nametags.visibility", "ALWAYS")
                    .toUpperCase(Locale.ROOT)
                    .replace("HIDE_FOR_OTHER_TEAMS", "FOR_OWN_TEAM")
                    .replace("HIDE_FOR_OWN_TEAM", "FOR_OTHER_TEAMS"));
        } catch (IllegalArgumentException exception) {
            visibility = Team.OptionStatus.ALWAYS;
        }

        // The refresh interval is kept at 1 tick or more. AFK seconds are kept at 0 or more and
        // turned into milliseconds (300 gives 300000), or 0 when the feature is off. Each ping-bar
        // list falls back to its built-in default when the config list is empty.
        return new TabSettings(
                Math.max(1, config.getInt("refresh-every-ticks", 10)),
                Map.copyOf(animations),
                config.getBoolean("features.header-and-footer", true),
                List.copyOf(layouts), List.copyOf(groups),
                config.getBoolean("features.afk-tag", true)
                        ? Math.max(0, config.getLong("afk.after-seconds", 300)) * 1000L : 0L,
                config.getString("afk.tag", ""),
                config.getBoolean("features.rank-tags-above-heads", true), visibility,
                config.getBoolean("nametags.players-push-each-other", true),
                config.getBoolean("features.health-below-name", false),
                config.getString("health-below-name.symbol", "&c❤"),
                config.getString("tablist-number", "NONE").toUpperCase(Locale.ROOT),
                config.getBoolean("features.scoreboard", true), List.copyOf(boards),
                config.getBoolean("hooks.placeholderapi", true),
                config.getBoolean("hooks.vault", true),
                config.getBoolean("features.rank-tags-in-tablist", true),
                config.getBoolean("features.sort-tablist-by-rank", true),
                new PingBars(
                        config.getStringList("ping-bars.symbols").isEmpty()
                                ? List.of("▁", "▃", "▄", "▆", "█")
                                : List.copyOf(config.getStringList("ping-bars.symbols")),
                        config.getIntegerList("ping-bars.thresholds").isEmpty()
                                ? List.of(60, 120, 200, 350)
                                : List.copyOf(config.getIntegerList("ping-bars.thresholds")),
                        config.getStringList("ping-bars.colors").isEmpty()
                                ? List.of("&a", "&a", "&e", "&6", "&c")
                                : List.copyOf(config.getStringList("ping-bars.colors")),
                        config.getString("ping-bars.empty-color", "&8")),
                bar(config.getBoolean("features.boss-bar", false),
                        files.bars().getConfigurationSection("boss-bar"), logger),
                bar(config.getBoolean("features.action-bar", false),
                        files.bars().getConfigurationSection("action-bar"), logger)
                );
    }

    private static Bar bar(boolean enabled, ConfigurationSection section, Logger logger) {
        // A missing section gives a disabled bar, whatever the feature flag says. Otherwise the
        // flag decides, and the rotation time is kept at 1 second or more.
        if (section == null) {
            return new Bar(false, 10, List.of());
        }
        List<BarMessage> messages = new ArrayList<>();
        for (Object entry : section.getList("messages", List.of())) {
            // A map entry sets its own colour, style, countdown (only a real boolean true), world
            // list and permission string; values of another type are ignored.
            if (entry instanceof Map<?, ?> map) {
                messages.add(new BarMessage(String.valueOf(map.get("text")),
                        named(BossBar.Color.NAMES,
                                map.get("color"), BossBar.Color.BLUE, "boss bar colour", logger),
                        named(BossBar.Overlay.NAMES,
                                map.get("style"), BossBar.Overlay.PROGRESS, "boss bar style", logger),
                        Boolean.TRUE.equals(map.get("countdown")),
                        map.get("worlds") instanceof List<?> worlds
                                ? lowerList(worlds.stream().map(String::valueOf).toList()) : List.of(),
                        map.get("permission") instanceof String permission ? permission : ""));
            } else if (entry != null) {
                // A plain string gets the default colour and style.
                messages.add(new BarMessage(String.valueOf(entry), BossBar.Color.BLUE,
                        BossBar.Overlay.PROGRESS, false, List.of(), ""));
            }
        }
        return new Bar(enabled, Math.max(1, section.getInt("seconds", 10)), List.copyOf(messages));
    }

    /**
     * Looks up the lower-cased text in the Adventure name index, so "RED" finds BossBar.Color.RED.
     * A missing value falls back silently; an unknown name logs a warning, then falls back.
     */
    private static <T> T named(Index<String, T> names, Object value,
            T fallback, String what, Logger logger) {
        if (value == null) {
            return fallback;
        }
        T found = names.value(String.valueOf(value).toLowerCase(Locale.ROOT));
        if (found == null) {
            logger.warning("Unknown " + what + " in bars.yml: " + value);
            return fallback;
        }
        return found;
    }

    /** Accepts both a comma-separated string and a list. */
    public static List<String> parseOrder(ConfigurationSection ranks) {
        List<String> raw = new ArrayList<>();
        if (ranks.isList("order")) {
            raw.addAll(ranks.getStringList("order"));
        } else {
            raw.addAll(List.of(ranks.getString("order", "").split(",")));
        }
        List<String> order = new ArrayList<>();
        for (String name : raw) {
            String trimmed = name.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty() && !order.contains(trimmed)) {
                order.add(trimmed);
            }
        }
        return order;
    }

    private static List<String> limit(List<String> lines, String board, Logger logger) {
        if (lines.size() > 15) {
            logger.warning("Scoreboard " + board + " has more than 15 lines; only the first 15 are shown.");
            return List.copyOf(lines.subList(0, 15));
        }
        return List.copyOf(lines);
    }

    /**
     * Lower-casing the world lists here lets Condition compare them directly with the player's
     * lower-cased world name.
     */
    private static List<String> lowerList(List<String> input) {
        List<String> output = new ArrayList<>();
        for (String value : input) {
            output.add(value.toLowerCase(Locale.ROOT));
        }
        return List.copyOf(output);
    }
}
