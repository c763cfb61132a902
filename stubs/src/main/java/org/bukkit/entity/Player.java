/*
 * Stand-in for a Paper player (not the real API). The console sets the public fields; the rest is
 * what this player's client would show, recorded so that the console's show can print it.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.scoreboard.Scoreboard;

public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final PersistentDataContainer data;
    public Location location;
    public int ping;
    public double health = 20;
    public int food = 20;
    public int level;
    public boolean op;
    /** Granted permissions; an op has every permission. */
    public final Set<String> permissions = new HashSet<>();
    private Scoreboard scoreboard;
    private Component listName;
    private int listOrder;
    private Component header = Component.empty();
    private Component footer = Component.empty();
    private Component actionBar;
    private final Set<BossBar> bossBars = new LinkedHashSet<>();

    public Player(Server server, String name, Location location, PersistentDataContainer data) {
        this.server = server;
        this.name = name;
        this.location = location;
        this.data = data;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public String getName() {
        return name;
    }

    /** The offline-mode id: the same name always gets the same id. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op here passes every check, even for a permission whose default is false, which a
        // Bukkit op lacks unless it is granted.
        return op || permissions.contains(permission);
    }

    /**
     * Always true here, whereas in Paper this is false for a player hidden with hidePlayer.
     */
    public boolean canSee(Player other) {
        return true;
    }

    /**
     * Always the plain name here, whereas Paper returns whatever displayName(Component) last set,
     * which is the name by default.
     */
    public Component displayName() {
        return Component.text(name);
    }

    public World getWorld() {
        return location.world();
    }

    public Location getLocation() {
        return location;
    }

    public int getPing() {
        return ping;
    }

    public double getHealth() {
        return health;
    }

    public int getFoodLevel() {
        return food;
    }

    public int getLevel() {
        return level;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /** The name in the tab list; null shows the plain name. */
    public Component playerListName() {
        return listName;
    }

    public void playerListName(Component name) {
        this.listName = name;
    }

    public int getPlayerListOrder() {
        return listOrder;
    }

    public void setPlayerListOrder(int order) {
        this.listOrder = order;
    }

    public Component header() {
        return header;
    }

    public Component footer() {
        return footer;
    }

    public Component actionBar() {
        return actionBar;
    }

    public Set<BossBar> bossBars() {
        return bossBars;
    }

    @Override
    public void sendMessage(Component message) {
        server.tell(name, message);
    }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void sendActionBar(Component message) {
        this.actionBar = message;
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }
}
