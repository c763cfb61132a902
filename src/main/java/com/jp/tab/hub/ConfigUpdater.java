/*
 * Upgrades a user's YAML file by comparing its config-version with the jar copy's. update loads
 * both files, lets addMissing write the absent keys into the loaded user copy while collecting
 * their dotted paths, then rebuilds a fresh YamlConfiguration with the bundled stamp and every
 * top-level user key. The old file is copied to a backup before the new one is saved. Any read or
 * write failure returns false with a warning or silently.
 */
package com.jp.tab.hub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Config upgrades via a top-level {@code config-version:} stamp. When the bundled
 * file has a higher version, it raises the stamp and adds only the keys that are
 * new, keeping the user's values and comments. Named sections listed in
 * {@code keep} are not filled in with new bundled keys.
 * The replaced file is archived as {@code &lt;name&gt;.old-v&lt;version&gt;.yml}.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {
    }

    /**
     * Returns true when the file was upgraded. Nothing changes when the bundled file
     * has no {@code config-version} stamp or the user's file is already current.
     */
    public static boolean update(JavaPlugin plugin, String name, String... keep) {
        File file = new File(plugin.getDataFolder(), name);
        // Only an existing user file is upgraded.
        if (!file.isFile()) {
            return false;
        }
        YamlConfiguration bundled;
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return false;
            bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            return false;
        }
        // 0 when the jar copy has no stamp, which disables upgrading below.
        int target = bundled.getInt("config-version", 0);

        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning(name + " could not be read, so it was not updated: "
                    + exception.getMessage());
            return false;
        }
        int version = current.getInt("config-version", 0);
        // For example, target 3 with a user version of 2 upgrades; a user version of 3 or 4
        // returns. A user file with no stamp counts as 0, so it is upgraded whenever the jar has a
        // stamp.
        if (target <= 0 || version >= target) {
            return false; // bundled file has no stamp, or already current
        }

        List<String> added = new ArrayList<>();
        // Mutates current in place, so the added keys reach the saved file through the copy loop
        // below. Set.of rejects duplicate or null keep names.
        addMissing(bundled, current, "", Set.of(keep), added);

        // Keep every user-set value and comment, raise the stamp.
        YamlConfiguration updated = new YamlConfiguration();
        updated.options().setHeader(current.options().getHeader());
        // Set before the copy loop, which skips the user's old stamp so it cannot overwrite
        // target.
        updated.set("config-version", target);
        updated.setComments("config-version", bundled.getComments("config-version"));
        for (String key : current.getKeys(false)) {
            if (!key.equals("config-version")) copy(current, updated, key);
        }

        // For example, "config.yml" at version 2 is backed up as "config.old-v2.yml"; a name
        // without ".yml" keeps its full name as the base.
        String base = name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
        File backup = new File(file.getParentFile(), base + ".old-v" + version + ".yml");
        try {
            // The backup is written before the save. REPLACE_EXISTING overwrites an earlier backup
            // made from the same version.
            Files.copy(file.toPath(), backup.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            updated.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not update " + name + ": " + exception.getMessage());
            return false;
        }
        if (added.isEmpty()) {
            plugin.getLogger().info("Marked " + name + " as version " + target
                    + " (no new options). Old file: " + backup.getName());
        } else {
            plugin.getLogger().info("Updated " + name + " to version " + target
                    + " with " + added.size() + " new option(s): "
                    + String.join(", ", added.subList(0, Math.min(8, added.size())))
                    + (added.size() > 8 ? ", ..." : "")
                    + ". Your settings were kept; the old file is " + backup.getName() + ".");
        }
        // The plugin's cached getConfig() copy is reloaded so it sees the values just written to
        // disk.
        if (name.equals("config.yml")) plugin.reloadConfig();
        return true;
    }

    /** Adds bundled keys the user's file lacks, recursing into named sections the user also has. */
    private static void addMissing(ConfigurationSection from, ConfigurationSection to,
                                   String prefix, Set<String> keep, List<String> added) {
        for (String key : from.getKeys(false)) {
            // Only the root stamp is skipped; a key named config-version inside a section is
            // handled like any other key.
            if (key.equals("config-version") && prefix.isEmpty()) continue;
            if (!to.contains(key)) {
                copy(from, to, key);
                added.add(prefix + key);
            } else if (from.isConfigurationSection(key) && to.isConfigurationSection(key)
                    && !keep.contains(key)) {
                addMissing(from.getConfigurationSection(key), to.getConfigurationSection(key),
                        prefix + key + ".", keep, added);
            }
        }
    }

    private static void copy(ConfigurationSection from, ConfigurationSection to, String key) {
        if (from.isConfigurationSection(key)) {
            ConfigurationSection source = from.getConfigurationSection(key);
            // createSection replaces whatever the key held in the target section.
            ConfigurationSection target = to.createSection(key);
            for (String child : source.getKeys(false)) copy(source, target, child);
        } else {
            to.set(key, from.get(key));
        }
        // Runs for both branches, and through the recursion for every child, so nested comments
        // are carried over as well.
        to.setComments(key, from.getComments(key));
        to.setInlineComments(key, from.getInlineComments(key));
    }
}
