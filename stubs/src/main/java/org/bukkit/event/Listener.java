/* Stand-in for Bukkit's Listener (not the real API): a class whose @EventHandler methods receive events. */
package org.bukkit.event;

public interface Listener {
}
