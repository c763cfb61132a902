/* Stand-in for a Bukkit scoreboard (not the real API): teams, objectives, and which objective shows in each slot. */
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

public final class Scoreboard {
    final Map<String, Team> teams = new LinkedHashMap<>();
    final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<DisplaySlot, Objective> slots = new EnumMap<>(DisplaySlot.class);

    public Collection<Team> getTeams() {
        return new ArrayList<>(teams.values());
    }

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " already exists");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    /** The team that holds the entry, or null. */
    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(team -> team.hasEntry(entry)).findFirst().orElse(null);
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Objective getObjective(DisplaySlot slot) {
        return slots.get(slot);
    }

    /**
     * The criteria argument is ignored and never stored on the objective, unlike Bukkit, which
     * records the criteria an objective was registered with.
     */
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("Objective " + name + " already exists");
        Objective objective = new Objective(this, name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    /** Every entry that has a score in some objective. */
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        for (Objective objective : objectives.values()) entries.addAll(objective.scores.keySet());
        return entries;
    }

    public void resetScores(String entry) {
        for (Objective objective : objectives.values()) objective.scores.remove(entry);
    }
}
