/*
 * Keeps a style file in the data folder in step with the jar copy. refresh writes the jar copy
 * when no file exists yet. Otherwise it compares style-version numbers and, when the jar's is
 * higher, moves the user's file to a backup and writes the jar copy in its place, so user edits
 * survive only in that backup.
 */
package com.jp.tab.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Installs bundled style files and replaces them when the jar ships a higher
 * {@code style-version}, unless {@code auto-update-style} is off. The old file
 * is set aside as .old-v&lt;version&gt;.yml.
 */
public final class StyleUpdater {

    private StyleUpdater() {
    }

    /** Installs or refreshes the resource file; the previous style is kept as a backup. */
    public static void refresh(JavaPlugin plugin, String resource) {
        File file = new File(plugin.getDataFolder(), resource);
        // Read at once, so the jar stream is closed before any of the early returns below.
        YamlConfiguration bundled = Lang.bundled(plugin, resource);
        if (bundled == null) {
            return;
        }
        // The first install happens even when auto-update-style is off, because that switch is
        // checked only after this step.
        if (!file.exists()) {
            plugin.saveResource(resource, false);
            return;
        }
        if (!plugin.getConfig().getBoolean("auto-update-style", true)) {
            return;
        }

        int target = bundled.getInt("style-version", 0);
        // A missing stamp reads as 0 on either side; a jar file with no stamp therefore never
        // replaces an existing file.
        int current = YamlConfiguration.loadConfiguration(file).getInt("style-version", 0);
        if (current >= target) {
            return; // already the newest style
        }

        String name = file.getName();
        String base = name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
        // The backup sits next to the file, named from the file name without its folder; for
        // example, a version-1 "tab.yml" becomes "tab.old-v1.yml".
        File backup = new File(file.getParentFile(), base + ".old-v" + current + ".yml");
        try {
            // A move rather than a copy, so saveResource writes into an empty path.
            // REPLACE_EXISTING overwrites an earlier backup made from the same version.
            Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.saveResource(resource, true);
            plugin.getLogger().info("Updated " + resource + " to the new style (v" + target
                    + "). Your previous file was saved as " + backup.getName() + ".");
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not update " + resource + ": " + exception.getMessage());
        }
    }
}
