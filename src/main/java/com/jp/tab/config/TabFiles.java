/*
 * Prepares and loads every JPTab YAML file in one fixed sequence. A config.yml in the old
 * single-file layout is first moved to a backup and split into the separate files. Then the
 * default config is written and updated, missing bundled files are copied, and an old group-based
 * ranks.yml is reduced to a rank order. Last, each file is read into memory with its missing
 * top-level values filled from the bundled copy. Both conversions back up the old file before
 * writing, and a failed backup skips that conversion. A failed save is only logged.
 */
package com.jp.tab.config;

import com.jp.tab.hub.ConfigUpdater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads the JPTab files and migrates an old single-file config.yml automatically. */
public final class TabFiles {
    /** The config-version this build understands; lower files are upgraded. */
    public static final int CONFIG_VERSION = 2;
    /**
     * The split files: copied from the jar only when absent, but overwritten from the jar during a
     * legacy migration; config.yml is handled on its own.
     */
    private static final String[] FILES =
            {"tablist.yml","ranks.yml","scoreboard.yml","animations.yml","bars.yml"};
    private final JavaPlugin plugin;
    /**
     * These fields are null until load() has run, and the getters return them as they are.
     */
    private YamlConfiguration tablist;
    private YamlConfiguration ranks;
    private YamlConfiguration scoreboard;
    private YamlConfiguration animations;
    private YamlConfiguration bars;

    public TabFiles(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs on every load and reload, and each step depends on the one before it.
     */
    public void load() {
        // The v1 config is moved aside before any default is written.
        migrateLegacyConfig();
        plugin.saveDefaultConfig();
        // Merge in anything new the bundled config gained since the server owner's copy was made.
        ConfigUpdater.update(plugin, "config.yml");
        plugin.reloadConfig();
        for (String file : FILES) {
            // saveResource with false never replaces a file the server owner already has.
            if (!new File(plugin.getDataFolder(), file).exists()) {
                plugin.saveResource(file, false);
            }
        }
        // Runs after the copy step and before read(), so the ranks field always sees the converted
        // layout; after a legacy migration the file already has "order" and is left alone.
        convertRanksFormat();
        tablist = read("tablist.yml");
        ranks = read("ranks.yml");
        scoreboard = read("scoreboard.yml");
        animations = read("animations.yml");
        bars = read("bars.yml");
    }

    /**
     * Loads one of the JPTab YAML files and falls back to the bundled default for any missing
     * top-level value, without ever writing the fill-in back to the disk.
     */
    private YamlConfiguration read(String file) {
        // Reads the file on disk without defaults; the bundled copy is overlaid below in memory
        // only.
        YamlConfiguration yaml =
                YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), file));
        InputStream bundled = plugin.getResource(file);
        if (bundled != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(bundled, StandardCharsets.UTF_8));
            for (String key : defaults.getKeys(false)) {
                // Only missing top-level values that are not sections are filled in: a missing
                // "title" gets the bundled one, but a missing "special" section stays missing.
                if (!yaml.contains(key) && !defaults.isConfigurationSection(key)) {
                    yaml.set(key, defaults.get(key));
                }
            }
        }
        return yaml;
    }

    public FileConfiguration config() {
        return plugin.getConfig();
    }

    public YamlConfiguration tablist() {
        return tablist;
    }

    public YamlConfiguration ranks() {
        return ranks;
    }

    public YamlConfiguration scoreboard() {
        return scoreboard;
    }

    public YamlConfiguration animations() {
        return animations;
    }

    public YamlConfiguration bars() {
        return bars;
    }

    /** Splits the old single-file config into the separate JPTab files. */
    private void migrateLegacyConfig() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // A fresh install has no config.yml yet, so there is nothing to migrate.
        if (!configFile.exists()) {
            return;
        }
        // Only a file on the old layout is migrated.
        YamlConfiguration old = YamlConfiguration.loadConfiguration(configFile);
        // "&&" binds tighter than "||", so the migration is skipped when config-version is 2 or
        // more, or when neither "groups" nor "header-footer" is present. A file with no version
        // counts as 1, so a v1 file with "groups" is migrated.
        if (old.getInt("config-version", 1) >= CONFIG_VERSION
                || !old.contains("groups") && !old.contains("header-footer")) {
            return;
        }
        File backup = new File(plugin.getDataFolder(), "config.old-v1.yml");
        try {
            // The file is moved, not copied, so the bundled config.yml can take its place; if the
            // move fails, nothing is changed and load() goes on with the old file.
            Files.move(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up the old config.yml: " + exception.getMessage());
            return;
        }
        // The true flag overwrites, so every split file starts from the bundled default before the
        // old values are laid over it.
        for (String file : FILES) {
            plugin.saveResource(file, true);
        }
        plugin.saveResource("config.yml", true);
        // Only the keys set below change; every other bundled key keeps its default, and each old
        // key that is missing falls back to the default shown.
        YamlConfiguration config = load("config.yml");
        config.set("auto-update-style", old.getBoolean("auto-update-style", true));
        config.set("features.header-and-footer", old.getBoolean("header-footer.enabled", true));
        config.set("features.rank-tags-in-tablist", old.getBoolean("tablist-names.enabled", true));
        config.set("features.sort-tablist-by-rank", old.getBoolean("tablist-names.sorting", true));
        config.set("features.rank-tags-above-heads", old.getBoolean("nametags.enabled", true));
        config.set("features.scoreboard", old.getBoolean("sidebar.enabled", true));
        config.set("features.afk-tag", old.getBoolean("afk.enabled", true));
        config.set("features.health-below-name", old.getBoolean("belowname.enabled", false));
        config.set("tablist-number", old.getString("tablist-objective", "NONE"));
        config.set("afk.after-seconds", old.getInt("afk.seconds", 300));
        config.set("afk.tag", old.getString("afk.tab-suffix", " &8[&7AFK&8]"));
        config.set("nametags.visibility", old.getString("nametags.visibility", "ALWAYS"));
        config.set("nametags.players-push-each-other", old.getBoolean("nametags.collision", true));
        config.set("health-below-name.symbol", old.getString("belowname.title", "&c❤"));
        config.set("refresh-every-ticks", old.getInt("update-interval-ticks", 10));
        config.set("hooks.placeholderapi", old.getBoolean("hooks.placeholderapi", true));
        config.set("hooks.vault", old.getBoolean("hooks.vault", true));
        save(config, "config.yml");

        ConfigurationSection oldAnimations = old.getConfigurationSection("animations");
        if (oldAnimations != null) {
            YamlConfiguration animationFile = load("animations.yml");
            // Drops every bundled animation, so only the old animations remain; their "interval"
            // becomes "speed", with 10 when it is absent.
            for (String key : animationFile.getKeys(false)) {
                animationFile.set(key, null);
            }
            for (String key : oldAnimations.getKeys(false)) {
                animationFile.set(key + ".speed", oldAnimations.getInt(key + ".interval", 10));
                animationFile.set(key + ".frames", oldAnimations.getStringList(key + ".frames"));
            }
            save(animationFile, "animations.yml");
        }

        ConfigurationSection layouts = old.getConfigurationSection("header-footer.layouts");
        if (layouts != null) {
            YamlConfiguration tab = load("tablist.yml");
            clear(tab, "special");
            for (String key : layouts.getKeys(false)) {
                ConfigurationSection layout = layouts.getConfigurationSection(key);
                if (layout == null) {
                    continue;
                }
                // A layout counts as general when it has no world list and a blank permission.
                boolean general = layout.getStringList("worlds").isEmpty()
                        && layout.getString("permission", "").isBlank();
                // "migrated-default" marks that the default was taken. A second general layout
                // therefore goes under "special" with empty conditions, and the marker is removed
                // again before saving.
                if (general && !tab.contains("migrated-default")) {
                    // The first general layout became the new default header.
                    tab.set("header", layout.getStringList("header"));
                    tab.set("footer", layout.getStringList("footer"));
                    tab.set("migrated-default", true);
                } else {
                    tab.set("special." + key + ".worlds", layout.getStringList("worlds"));
                    tab.set("special." + key + ".permission", layout.getString("permission", ""));
                    tab.set("special." + key + ".header", layout.getStringList("header"));
                    tab.set("special." + key + ".footer", layout.getStringList("footer"));
                }
            }
            tab.set("migrated-default", null);
            // Makes sure "special" is saved as a section even when no layout was put there.
            if (!tab.isConfigurationSection("special")) {
                tab.createSection("special");
            }
            save(tab, "tablist.yml");
        }

        ConfigurationSection groups = old.getConfigurationSection("groups");
        if (groups != null) {
            YamlConfiguration rankFile = load("ranks.yml");
            // The old "sort" values become a comma-separated order, highest first.
            rankFile.set("order", orderOf(groups, "sort"));
            save(rankFile, "ranks.yml");
        }

        ConfigurationSection boards = old.getConfigurationSection("sidebar.boards");
        if (boards != null) {
            YamlConfiguration board = load("scoreboard.yml");
            clear(board, "special");
            // Does the same job as the tablist marker: only the first general board becomes the
            // default title and lines.
            boolean defaultDone = false;
            for (String key : boards.getKeys(false)) {
                ConfigurationSection section = boards.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }
                boolean general = section.getStringList("worlds").isEmpty()
                        && section.getString("permission", "").isBlank();
                if (general && !defaultDone) {
                    board.set("title", section.getString("title", ""));
                    board.set("lines", section.getStringList("lines"));
                    defaultDone = true;
                } else {
                    board.set("special." + key + ".worlds", section.getStringList("worlds"));
                    board.set("special." + key + ".permission", section.getString("permission", ""));
                    board.set("special." + key + ".title", section.getString("title", ""));
                    board.set("special." + key + ".lines", section.getStringList("lines"));
                }
            }
            if (!board.isConfigurationSection("special")) {
                board.createSection("special");
            }
            save(board, "scoreboard.yml");
        }
        // Logged even when one of the saves above failed, because save() only warns.
        plugin.getLogger().info("Converted the old config.yml to the new JPTab files "
                + "(config, tablist, ranks, scoreboard, animations). The old file was kept "
                + "as config.old-v1.yml.");
    }

    /**
     * Upgrades the old group-based ranks.yml to a plain rank order, whose display data now comes
     * from LuckPerms.
     */
    private void convertRanksFormat() {
        File file = new File(plugin.getDataFolder(), "ranks.yml");
        YamlConfiguration current = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection oldRanks = current.getConfigurationSection("ranks");
        // Converts only a ranks.yml that still has a "ranks" section and no "order" yet.
        if (oldRanks == null || current.contains("order")) {
            return;
        }
        File backup = new File(plugin.getDataFolder(), "ranks.old-v1.yml");
        try {
            Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up the old ranks.yml: " + exception.getMessage());
            return;
        }
        // A fresh bundled ranks.yml replaces the old one, and only its order is set.
        plugin.saveResource("ranks.yml", true);
        YamlConfiguration fresh = load("ranks.yml");
        fresh.set("order", orderOf(oldRanks, "order"));
        save(fresh, "ranks.yml");
        plugin.getLogger().info("ranks.yml now only holds the order of your ranks ("
                + fresh.getString("order") + "). Prefixes and suffixes come from LuckPerms. "
                + "The old file was kept as ranks.old-v1.yml.");
    }

    /**
     * Sorts the section's keys by the named number, descending, with 0 for a missing value;
     * List.sort is stable, so ties keep the YAML order. Example: admin 100, mod 50, vip (none)
     * gives "admin,mod,vip".
     */
    private static String orderOf(ConfigurationSection ranks, String numberKey) {
        List<String> names = new ArrayList<>(ranks.getKeys(false));
        names.sort((first, second) -> Integer.compare(
                ranks.getInt(second + "." + numberKey, 0), ranks.getInt(first + "." + numberKey, 0)));
        return String.join(",", names);
    }

    /**
     * Leaves an empty section at the path, creating it when it is absent.
     */
    private static void clear(YamlConfiguration yaml, String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) {
            yaml.createSection(path);
        } else {
            for (String key : section.getKeys(false)) {
                section.set(key, null);
            }
        }
    }

    /**
     * Unlike read(), adds no bundled defaults, so a later save writes only what is on disk plus
     * the changes.
     */
    private YamlConfiguration load(String file) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), file));
    }

    /**
     * Errors are logged, not thrown, so the caller's migration goes on with the next file.
     */
    private void save(YamlConfiguration yaml, String file) {
        try {
            yaml.save(new File(plugin.getDataFolder(), file));
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save " + file + ": " + exception.getMessage());
        }
    }
}
