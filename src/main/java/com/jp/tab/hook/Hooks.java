/*
 * Wraps the optional Vault chat provider and PlaceholderAPI behind two flags that reload sets, so
 * callers get "", "default", false or their text unchanged whenever a bridge is off. Until reload
 * runs, both flags are false and every hook returns its neutral value. VaultBridge keeps one
 * static Chat shared by all Hooks instances, and setup replaces it on each reload. The reflective
 * AFK query and the static display-name helper do not depend on either flag.
 */
package com.jp.tab.hook;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/*
 * Soft dependencies. Vault and PlaceholderAPI are optional: every call site goes
 * through this façade, which returns a neutral value when the plugin is missing.
 * Both bridges are isolated in their own nested class and only used after
 * availability is confirmed, so their API classes need not be present otherwise.
 */
public final class Hooks {

    /**
     * Used only for its logger, when Vault setup fails.
     */
    private final JavaPlugin plugin;
    /**
     * True only when the config switch is on and PlaceholderAPI was enabled at the last reload;
     * placeholders checks it before the bridge class is touched.
     */
    private boolean placeholderApi;
    /**
     * True only when VaultBridge.setup found a Chat provider; every Vault getter checks it first,
     * so VaultBridge.chat is never read while it is null.
     */
    private boolean vault;

    public Hooks(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Recomputes both flags from scratch on each call, so switching an option off or removing a
     * plugin disables that hook at the next reload.
     */
    public void reload(boolean usePlaceholderApi, boolean useVault) {
        this.placeholderApi = usePlaceholderApi && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        // Reset first so that a skipped or failed setup leaves Vault off instead of keeping the
        // previous result.
        this.vault = false;
        if (useVault && Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            try {
                // This is the first place that links Vault's Chat class, and catching Throwable
                // also covers linkage errors, not just exceptions.
                vault = VaultBridge.setup();
            } catch (Throwable throwable) {
                plugin.getLogger().warning("Vault is installed but its chat API could not be loaded: "
                        + throwable.getMessage());
            }
        }
    }

    /**
     * Asks JPEssentials reflectively whether the player is AFK. Null when JPEssentials
     * is absent or disabled, when its AFK feature is turned off, or when the call fails.
     */
    public Boolean essentialsAfk(Player player) {
        Plugin essentials = Bukkit.getPluginManager().getPlugin("JPEssentials");
        if (essentials == null || !essentials.isEnabled()) return null;

        try {
            // A missing method, a null result that fails to unbox, or a non-Boolean result all end
            // in the catch below, which returns null.
            if (!(Boolean) essentials.getClass().getMethod("afkEnabled").invoke(essentials)) {
                return null;
            }
            // A null answer from isAfk is passed on as null.
            return (Boolean) essentials.getClass().getMethod("isAfk", Player.class).invoke(essentials, player);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * The player's display name as MiniMessage. When the shown name is just the
     * player's name, the plain name itself is returned.
     */
    public static String shownName(Player player) {
        Component display = player.displayName();
        String plain = PlainTextComponentSerializer
                .plainText().serialize(display);
        // The plain text is compared with the account name, so a display name that is only the
        // same name in another colour returns the bare name and loses that styling.
        if (plain.equals(player.getName())) {
            return player.getName();
        }
        return MiniMessage.miniMessage().serialize(display);
    }

    public boolean hasPlaceholderApi() {
        return placeholderApi;
    }

    public String placeholders(OfflinePlayer player, String text) {
        // Skips the bridge when nothing could be replaced: hook off, null text (returned as null)
        // or no '%' character in the text.
        if (!placeholderApi || text == null || text.indexOf('%') < 0) return text;
        try {
            return PlaceholderBridge.apply(player, text);
        } catch (Throwable throwable) {
            return text;
        }
    }

    public String prefix(Player player) {
        return vault ? VaultBridge.prefix(player) : "";
    }

    public String suffix(Player player) {
        return vault ? VaultBridge.suffix(player) : "";
    }

    public String group(Player player) {
        // "default" matches the fallback VaultBridge.group uses, so callers see one name for "no
        // group".
        return vault ? VaultBridge.group(player) : "default";
    }

    public boolean inGroup(Player player, String group) {
        if (!vault) return false;
        try {
            return VaultBridge.inGroup(player, group);
        } catch (RuntimeException exception) {
            return group.equalsIgnoreCase(VaultBridge.group(player));
        }
    }

    public String meta(Player player, String key) {
        if (!vault) return "";
        try {
            return VaultBridge.meta(player, key);
        } catch (RuntimeException exception) {
            return ""; // permissions backends may not support meta
        }
    }

    /** Isolated so the PlaceholderAPI class is only linked once the plugin is known present. */
    static final class PlaceholderBridge {
        private PlaceholderBridge() {
        }

        static String apply(OfflinePlayer player, String text) {
            return PlaceholderAPI.setPlaceholders(player, text);
        }
    }

    /** Isolated so the Vault classes are only linked once the plugin is known present. */
    static final class VaultBridge {
        /**
         * Static and replaced by every setup call; null means no Chat provider is registered.
         */
        private static Chat chat;

        private VaultBridge() {
        }

        static boolean setup() {
            RegisteredServiceProvider<Chat> registration = Bukkit.getServicesManager().getRegistration(Chat.class);
            chat = registration == null ? null : registration.getProvider();
            return chat != null;
        }

        static String prefix(Player player) {
            String value = chat.getPlayerPrefix(player);
            // Null from the provider becomes "" so callers can concatenate it directly.
            return value == null ? "" : value;
        }

        static String suffix(Player player) {
            String value = chat.getPlayerSuffix(player);
            return value == null ? "" : value;
        }

        static boolean inGroup(Player player, String group) {
            return chat.playerInGroup(player, group);
        }

        static String meta(Player player, String key) {
            // "" is passed as the default for a missing key; the check below also covers providers
            // that still return null.
            String value = chat.getPlayerInfoString(player, key, "");
            return value == null ? "" : value;
        }

        static String group(Player player) {
            try {
                String value = chat.getPrimaryGroup(player);
                return value == null ? "default" : value;
            } catch (UnsupportedOperationException exception) {
                return "default"; // some permission backends cannot resolve a primary group
            }
        }
    }
}
