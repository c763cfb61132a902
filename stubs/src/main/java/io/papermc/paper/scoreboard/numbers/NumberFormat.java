/* Stand-in for Paper's NumberFormat (not the real API): the text shown in place of a score's number; blank shows nothing. */
package io.papermc.paper.scoreboard.numbers;

import net.kyori.adventure.text.Component;

public record NumberFormat(Component text) {
    public static NumberFormat blank() {
        return new NumberFormat(Component.empty());
    }

    public static NumberFormat fixed(Component text) {
        return new NumberFormat(text);
    }
}
