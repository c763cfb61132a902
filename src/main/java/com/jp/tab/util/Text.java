/*
 * Turns the plugin's texts into components. One string may mix & codes, which Vault prefixes and
 * the YAML files use, with MiniMessage tags, which Hooks.shownName hands over. The & codes are read
 * first, by Adventure's legacy serializer, which keeps a colour left open at the end as a last
 * empty component in that colour, so TabService can read the colour a prefix leaves for the name.
 * The text of each piece then goes through MiniMessage under that piece's style.
 */
package com.jp.tab.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Parses the & codes (with &#rrggbb) and MiniMessage tags of one text. */
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    private Text() {
    }

    public static Component parse(String text) {
        return tags(LEGACY.deserialize(text));
    }

    /** The one MiniMessage instance the plugin uses. */
    public static MiniMessage mini() {
        return MINI;
    }

    private static Component tags(Component component) {
        List<Component> children = new ArrayList<>();
        for (Component child : component.children()) {
            children.add(tags(child));
        }
        // Only text that may hold a tag is handed to MiniMessage.
        if (component instanceof TextComponent text && text.content().indexOf('<') >= 0) {
            return Component.text().style(text.style())
                    .append(MINI.deserialize(text.content())).append(children).build();
        }
        return component.children(children);
    }
}
