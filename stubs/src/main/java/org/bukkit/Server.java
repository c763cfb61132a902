/*
 * Stand-in for the Minecraft server (not Paper): players, worlds, plug-ins, services, scheduler and
 * scoreboards kept in memory. tick() runs one server tick and measures TPS and the tick time.
 */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Server {
    /** The server folder; plug-ins keep their files in plugins/NAME below it. */
    public final File root;
    /** Where the console prints, and where every message sent to someone is shown. */
    public final PrintStream out;
    /** Online players by name, in joining order. */
    public final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private double tps = 20;
    private double tickMillis;
    private long lastTick;

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Runs one tick; TPS and tick time are moving averages over about the last 20 ticks. */
    public void tick() {
        long start = System.nanoTime();
        if (lastTick != 0) tps = tps * 0.95 + Math.min(20, 1e9 / Math.max(1, start - lastTick)) * 0.05;
        lastTick = start;
        scheduler.tick();
        tickMillis = tickMillis * 0.95 + (System.nanoTime() - start) / 1e6 * 0.05;
    }

    public void tell(String who, Component message) {
        out.println("[to " + who + "] " + MiniMessage.miniMessage().serialize(message));
    }

    public World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public int getMaxPlayers() {
        return 20;
    }

    public double[] getTPS() {
        return new double[] {tps, tps, tps};
    }

    public double getAverageTickTime() {
        return tickMillis;
    }
}
