/* Stand-in for Vault's Chat service (not the real API): the prefix, suffix, groups and meta a permissions plug-in keeps. */
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

public abstract class Chat {
    public abstract String getPlayerPrefix(Player player);

    public abstract String getPlayerSuffix(Player player);

    public abstract boolean playerInGroup(Player player, String group);

    public abstract String getPlayerInfoString(Player player, String node, String defaultValue);

    public abstract String getPrimaryGroup(Player player);
}
