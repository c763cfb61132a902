/* Stand-in for Bukkit's DisplaySlot (not the real API): where an objective shows. */
package org.bukkit.scoreboard;

public enum DisplaySlot {
    BELOW_NAME, PLAYER_LIST, SIDEBAR
}
