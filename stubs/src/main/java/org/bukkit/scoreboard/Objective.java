/* Stand-in for a Bukkit objective (not the real API): a title, a display slot, a number format and scores by entry. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public final class Objective {
    private final Scoreboard board;
    private final String name;
    final Map<String, Score> scores = new LinkedHashMap<>();
    private Component displayName;
    private DisplaySlot slot;
    private NumberFormat numberFormat;

    Objective(Scoreboard board, String name, Component displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    /** Shows the objective in the slot, in place of the one that showed there. */
    public void setDisplaySlot(DisplaySlot slot) {
        if (this.slot != null) board.slots.remove(this.slot, this);
        this.slot = slot;
        if (slot != null) board.slots.put(slot, this);
    }

    public NumberFormat numberFormat() {
        return numberFormat;
    }

    public void numberFormat(NumberFormat format) {
        this.numberFormat = format;
    }

    /** The entry's score; a new one is kept only once setScore is called. */
    public Score getScore(String entry) {
        Score score = scores.get(entry);
        return score != null ? score : new Score(this, entry);
    }

    public void unregister() {
        board.objectives.remove(name, this);
        setDisplaySlot(null);
    }
}
