/* Stand-in for Bukkit's Event (not the real API): what PluginManager.callEvent hands to the listeners. */
package org.bukkit.event;

public abstract class Event {
}
