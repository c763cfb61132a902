/*
 * Builds the plugin's parts in a fixed order: files, messages, hooks, settings, then the tab
 * service, the command and the player listener. Integrations are connected one tick later inside a
 * scheduled task, which also starts the tab service and registers the placeholder expansion.
 * Reload repeats the file, settings and hook steps and restarts the service, while disable undoes
 * the expansion and the service.
 */
package com.jp.tab;

import com.jp.tab.command.TabCommand;
import com.jp.tab.config.MessageService;
import com.jp.tab.config.TabFiles;
import com.jp.tab.config.TabSettings;
import com.jp.tab.hook.Hooks;
import com.jp.tab.hook.TabExpansion;
import com.jp.tab.hub.JPHub;
import com.jp.tab.listener.PlayerListener;
import com.jp.tab.service.TabService;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** Bootstraps JPTab and owns the tab, name tag and scoreboard components. */
public final class JPTab extends JavaPlugin {
    private TabSettings settings;
    private TabFiles files;
    /**
     * Stays null unless PlaceholderAPI was found in the deferred startup task.
     */
    private Object expansion;
    private MessageService messages;
    private Hooks hooks;
    private TabService tabService;

    @Override
    public void onEnable() {
        JPHub.install(this);
        this.files = new TabFiles(this);
        files.load();
        messages = new MessageService(this);
        hooks = new Hooks(this);
        // Must follow files.load(), because TabSettings.load reads the YAML that call has just
        // loaded.
        settings = TabSettings.load(files, getLogger());
        tabService = new TabService(this, hooks);
        PluginCommand command = getCommand("jptab");
        if (command != null) {
            TabCommand executor = new TabCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getScheduler().runTask(this, () -> {
            // Hook every integration after all plugins finished their startup wiring.
            hooks.reload(settings.placeholderApi(), settings.vault());
            // Starts only here, so no tab updates run before the first server tick.
            tabService.start();
            if (hooks.hasPlaceholderApi()) {
                TabExpansion tabExpansion = new TabExpansion(this);
                tabExpansion.register();
                expansion = tabExpansion;
            }
        });
    }

    @Override
    public void onDisable() {
        // The instanceof test also covers a null field, when PlaceholderAPI was missing or the
        // startup task never ran.
        if (expansion instanceof TabExpansion tabExpansion) {
            tabExpansion.unregister();
        }
        if (tabService != null) {
            tabService.stop();
        }
    }

    /**
     * Registers no expansion; that happens only in the startup task.
     */
    public void reload() {
        files.load();
        messages.reload();
        settings = TabSettings.load(files, getLogger());
        hooks.reload(settings.placeholderApi(), settings.vault());
        tabService.start();
    }

    public TabSettings settings() {
        return settings;
    }

    public MessageService messages() {
        return messages;
    }

    public TabService tabService() {
        return tabService;
    }
}
