/* Stand-in for Bukkit's OfflinePlayer (not the real API): only its type is used, by PlaceholderAPI's calls. */
package org.bukkit;

public interface OfflinePlayer {
}
