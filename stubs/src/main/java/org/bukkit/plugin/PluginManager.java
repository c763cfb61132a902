/*
 * Stand-in for Bukkit's PluginManager (not the real API): loads a plug-in from its jar (or class
 * folder) and plugin.yml in a class loader of its own, enables and disables plug-ins, and delivers
 * events to the @EventHandler methods of registered listeners.
 */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads the plug-in that plugin.yml in the jar or folder names, without enabling it. */
    public JavaPlugin load(File path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toURI().toURL()}, Server.class.getClassLoader());
        URL description = loader.findResource("plugin.yml");
        if (description == null) throw new IllegalArgumentException(path + " has no plugin.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(
                new InputStreamReader(description.openStream(), StandardCharsets.UTF_8));
        ConfigurationSection commands = yml.getConfigurationSection("commands");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, new PluginMeta(yml.getString("name"), yml.getString("version")), loader,
                commands == null ? Set.of() : commands.getKeys(false));
        return plugin;
    }

    /** Adds a plug-in and enables it; an error while enabling is logged and leaves it disabled. */
    public void enable(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        server.out.println("[Server] Enabling " + plugin.getName() + " " + plugin.getPluginMeta().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError error) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), error);
            plugin.setEnabled(false);
        }
    }

    /** Disables every plug-in, the last enabled first. */
    public void disableAll() {
        List<JavaPlugin> order = new ArrayList<>(plugins.values());
        for (int i = order.size() - 1; i >= 0; i--) {
            if (!order.get(i).isEnabled()) continue;
            server.out.println("[Server] Disabling " + order.get(i).getName());
            order.get(i).setEnabled(false);
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, plugin));
            }
        }
    }

    /** Hands the event to each handler that takes its type; a failing handler is logged. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event) || !handler.plugin.isEnabled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException exception) {
                Logger.getLogger(handler.plugin.getName()).log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName(), exception);
            }
        }
    }

    private record Handler(Listener listener, Method method, Plugin plugin) {
    }
}
