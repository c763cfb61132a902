/*
 * Stand-in for a permissions plug-in behind Vault's Chat (not a real one): each player's groups
 * (the first is the primary one), prefix, suffix and meta, by name, as the console sets them.
 */
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.entity.Player;

public final class Permissions extends Chat {
    final Map<String, List<String>> groups = new HashMap<>();
    final Map<String, String> prefixes = new HashMap<>();
    final Map<String, String> suffixes = new HashMap<>();
    final Map<String, Map<String, String>> meta = new HashMap<>();

    @Override
    public String getPlayerPrefix(Player player) {
        return prefixes.get(player.getName());
    }

    @Override
    public String getPlayerSuffix(Player player) {
        return suffixes.get(player.getName());
    }

    @Override
    public boolean playerInGroup(Player player, String group) {
        return groups.getOrDefault(player.getName(), List.of("default")).stream().anyMatch(group::equalsIgnoreCase);
    }

    @Override
    public String getPlayerInfoString(Player player, String node, String defaultValue) {
        return meta.getOrDefault(player.getName(), Map.of()).getOrDefault(node, defaultValue);
    }

    @Override
    public String getPrimaryGroup(Player player) {
        return groups.getOrDefault(player.getName(), List.of("default")).get(0);
    }
}
