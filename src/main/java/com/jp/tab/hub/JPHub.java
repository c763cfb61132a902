/*
 * The hub's start, run before anything is loaded: installs the bundled message files and keeps them
 * in step with the jar through StyleUpdater, English first, then each bundled language.
 */
package com.jp.tab.hub;

import com.jp.tab.util.Lang;
import com.jp.tab.util.StyleUpdater;

import org.bukkit.plugin.java.JavaPlugin;

/** Installs and refreshes messages.yml and lang/&lt;code&gt;.yml for every bundled language. */
public final class JPHub {

    private JPHub() {
    }

    public static void install(JavaPlugin plugin) {
        StyleUpdater.refresh(plugin, "messages.yml");
        for (String code : Lang.BUNDLED) {
            StyleUpdater.refresh(plugin, "lang/" + code + ".yml");
        }
    }
}
