/* Stand-in for a Bukkit score (not the real API): a value, and an optional text and number format shown for it; it is kept once set. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import net.kyori.adventure.text.Component;

public final class Score {
    private final Objective objective;
    private final String entry;
    private int value;
    private Component customName;
    private NumberFormat numberFormat;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }

    public int getScore() {
        return value;
    }

    public void setScore(int value) {
        this.value = value;
        objective.scores.put(entry, this);
    }

    /** True while this score is the entry's score in its objective: set, and not reset since. */
    public boolean isScoreSet() {
        return objective.scores.get(entry) == this;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }

    public NumberFormat numberFormat() {
        return numberFormat;
    }

    public void numberFormat(NumberFormat format) {
        this.numberFormat = format;
    }
}
