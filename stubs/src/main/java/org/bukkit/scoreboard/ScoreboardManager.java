/* Stand-in for Bukkit's ScoreboardManager (not the real API): the main board and new empty boards. */
package org.bukkit.scoreboard;

public final class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() {
        return main;
    }

    public Scoreboard getNewScoreboard() {
        return new Scoreboard();
    }
}
