/*
 * Chooses the messages file the plugin loads and builds the defaults layered under it. file
 * exports the bundled translations first, then checks the configured code and falls back to
 * messages.yml with one warning per bad code. defaults returns the jar copy of the chosen file
 * with the jar's English set as its defaults, so a key missing from a translation resolves to
 * English.
 */
package com.jp.tab.util;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Output-language resolver. {@code language} picks a language file
 * ({@code lang/<code>.yml}) from the jar or the data folder; English
 * ({@code messages.yml}) is the default and the fallback.
 */
public final class Lang {

    /** Language codes shipped in the jar besides English. */
    public static final List<String> BUNDLED = List.of("es", "pt", "fr", "de");

    /**
     * Static and concurrent. add returns false for a code already seen, so each bad code is logged
     * once while the class stays loaded, across config reloads.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private Lang() {
    }

    /** The messages file to use for the configured language, exporting bundled files on first use. */
    public static String file(JavaPlugin plugin) {
        // Runs before the existence check below, so bundled translations are already in the data
        // folder when it looks there.
        export(plugin);
        // Trimmed and lower-cased, so " ES " selects lang/es.yml.
        String code = plugin.getConfig().getString("language", "en").trim().toLowerCase(Locale.ROOT);
        if (code.isEmpty() || code.equals("en")) {
            return "messages.yml";
        }
        String path = "lang/" + code + ".yml";
        // The code must be 1 to 16 lower-case letters, digits, '_' or '-', which keeps '/' and '.'
        // out of the path. A valid code also needs a jar resource or a data-folder file, so an
        // admin can add their own lang file.
        if (!code.matches("[a-z0-9_-]{1,16}")
                || (!new File(plugin.getDataFolder(), path).exists() && bundled(plugin, path) == null)) {
            if (WARNED.add(code)) {
                plugin.getLogger().warning("language: " + code + " has no file " + path
                        + ", so English (messages.yml) is used.");
            }
            return "messages.yml";
        }
        return path;
    }

    /** Copies the bundled language files to the plugin's data folder so admins can edit them. */
    private static void export(JavaPlugin plugin) {
        for (String code : BUNDLED) {
            String path = "lang/" + code + ".yml";
            // An exported file is never overwritten, so admin edits survive restarts.
            if (!new File(plugin.getDataFolder(), path).exists() && bundled(plugin, path) != null) {
                plugin.saveResource(path, false);
            }
        }
    }

    /** The jar's bundled defaults for {@code path}, or null if it does not exist. */
    public static YamlConfiguration bundled(JavaPlugin plugin, String path) {
        InputStream stream = plugin.getResource(path);
        return stream == null ? null
                : YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /**
     * The bundled defaults for {@code path} with English underneath, so keys a
     * language file omits still resolve to English.
     */
    public static YamlConfiguration defaults(JavaPlugin plugin, String path) {
        YamlConfiguration english = bundled(plugin, "messages.yml");
        if (path.equals("messages.yml")) {
            // For English, the jar's messages.yml alone, or an empty config if the jar lacks it.
            return english == null ? new YamlConfiguration() : english;
        }
        YamlConfiguration language = bundled(plugin, path);
        if (language == null) {
            language = new YamlConfiguration();
        }
        if (english != null) {
            // Missing keys in the translation now fall back to the English values.
            language.setDefaults(english);
        }
        return language;
    }
}
