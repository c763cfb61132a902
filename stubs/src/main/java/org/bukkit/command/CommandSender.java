/* Stand-in for Bukkit's command sender (not the real API): a name, permissions, and an Adventure audience. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);
}
