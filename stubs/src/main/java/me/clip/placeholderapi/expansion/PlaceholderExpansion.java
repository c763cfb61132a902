/* Stand-in for PlaceholderAPI's PlaceholderExpansion (not the real API): answers the placeholders of one identifier. */
package me.clip.placeholderapi.expansion;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * Unlike PlaceholderAPI, this runs no canRegister check and fires no cancellable register
     * event, so it always returns true.
     */
    public boolean register() {
        PlaceholderAPI.expansions().put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }

    public void unregister() {
        PlaceholderAPI.expansions().remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }
}
