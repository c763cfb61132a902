/*
 * Stand-in for Bukkit's JavaPlugin (not the real API). Its files live in plugins/NAME below the
 * server folder, its resources come from its own jar, and config.yml is read with the jar's copy as
 * defaults. A plain instance is a plug-in with no code of its own, as the console's stand-ins use.
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private URLClassLoader loader;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server before the plug-in is enabled; loader is null for a plug-in with no jar. */
    public final void init(Server server, PluginMeta meta, URLClassLoader loader, Collection<String> commandNames) {
        this.server = server;
        this.meta = meta;
        this.loader = loader;
        for (String name : commandNames) commands.put(name, new PluginCommand(name));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return Logger.getLogger(getName());
    }

    public final File getDataFolder() {
        return new File(server.root, "plugins/" + getName());
    }

    public final PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** The file from the plug-in's own jar, or null when it has none. */
    public final InputStream getResource(String name) {
        URL url = loader == null ? null : loader.findResource(name);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    /** Copies the jar's file into the data folder; with replace false an existing file is left alone. */
    public final void saveResource(String path, boolean replace) {
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(getDataFolder(), path);
        try (in) {
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save " + out, exception);
        }
    }

    public final void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false);
    }

    public final FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public final void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream bundled = getResource("config.yml");
        if (bundled != null) {
            loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
        }
        config = loaded;
    }
}
