/* Stand-in for a Bukkit team (not the real API): prefix, suffix, name colour, options and entries. */
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public final class Team {
    public enum Option {
        NAME_TAG_VISIBILITY, COLLISION_RULE
    }

    public enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
    }

    private final Scoreboard board;
    private final String name;
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private final Set<String> entries = new LinkedHashSet<>();
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();
    private NamedTextColor color;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Component prefix() {
        return prefix;
    }

    public void prefix(Component prefix) {
        this.prefix = prefix;
    }

    public Component suffix() {
        return suffix;
    }

    public void suffix(Component suffix) {
        this.suffix = suffix;
    }

    public NamedTextColor color() {
        return color;
    }

    public void color(NamedTextColor color) {
        this.color = color;
    }

    public OptionStatus getOption(Option option) {
        return options.getOrDefault(option, OptionStatus.ALWAYS);
    }

    public void setOption(Option option, OptionStatus status) {
        options.put(option, status);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    /**
     * This leaves the entry in any other team it is already on, unlike Bukkit, which moves it.
     * Scoreboard.getEntryTeam then gives the first-registered team that holds it.
     */
    public void addEntry(String entry) {
        entries.add(entry);
    }

    public void unregister() {
        board.teams.remove(name, this);
    }
}
