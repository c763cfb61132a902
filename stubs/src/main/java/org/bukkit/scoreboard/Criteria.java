/* Stand-in for Bukkit's objective criteria (not the real API): only scores that plug-ins set. */
package org.bukkit.scoreboard;

public enum Criteria {
    DUMMY
}
