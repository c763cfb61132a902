/*
 * Sends the plugin's messages in the configured language. The file Lang.file names is read from
 * the data folder with Lang.defaults underneath, so a key the file lacks comes from the jar's copy
 * and then from English. Each message gets the file's prefix in front and its {name} placeholders
 * filled in before Text.parse.
 */
package com.jp.tab.config;

import com.jp.tab.util.Lang;
import com.jp.tab.util.Text;

import java.io.File;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Messages by key from messages.yml or lang/&lt;code&gt;.yml. */
public final class MessageService {
    private final JavaPlugin plugin;
    private YamlConfiguration messages;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        String file = Lang.file(plugin);
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), file));
        loaded.setDefaults(Lang.defaults(plugin, file));
        messages = loaded;
    }

    /**
     * Sends the message under key; placeholders are name and value in turn, so ("player", "Alice")
     * fills {player}. A key found nowhere is sent as it is.
     */
    public void send(CommandSender sender, String key, String... placeholders) {
        String text = Objects.requireNonNullElse(messages.getString(key), key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
        }
        sender.sendMessage(Text.parse(Objects.requireNonNullElse(messages.getString("prefix"), "") + text));
    }
}
