/*
 * The stand-in server's console (not a real Minecraft server). Started as
 *   java -jar jptab-stubs-1.0.0-server.jar [--without Vault,PlaceholderAPI,JPEssentials] PLUGIN.jar
 * it runs a server in the current folder with the stand-in Vault (and its permissions plug-in),
 * PlaceholderAPI and JPEssentials, unless left out, loads and enables the plug-in, ticks 20 times a
 * second and reads one line at a time from standard input until stop or the end of input. Every
 * line is run on the server thread between ticks; the README lists the lines.
 */
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.milkbowl.vault.chat.Chat;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class Console implements CommandSender {
    public final Server server;
    private final Permissions permissions = new Permissions();
    private final Essentials essentials = new Essentials();
    /** Each player's persistent data, kept across quit and join. */
    private final Map<String, PersistentDataContainer> saved = new HashMap<>();

    public Console(File root, PrintStream out) {
        server = new Server(root, out);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        List<String> without = args.length > 1 && args[0].equals("--without") ? List.of(args[1].split(",")) : List.of();
        if (args.length != (without.isEmpty() ? 1 : 3)) {
            System.err.println("Usage: java -jar jptab-stubs-1.0.0-server.jar [--without Vault,PlaceholderAPI,JPEssentials] PLUGIN.jar");
            System.exit(2);
        }
        Console console = new Console(new File("."), System.out);
        console.start(new File(args[args.length - 1]), without);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long waiting = 0;
        long next = System.nanoTime();
        while (true) {
            console.server.tick();
            if (waiting > 0) waiting--;
            for (String line; waiting == 0 && (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    console.stop();
                    System.exit(0);
                }
                try {
                    waiting = console.line(line);
                } catch (RuntimeException exception) {
                    System.out.println("Could not run \"" + line + "\": " + exception);
                }
            }
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    /** Enables the stand-in plug-ins not left out, then loads and enables the plug-in from its jar or class folder. */
    public JavaPlugin start(File plugin, Collection<String> without) throws Exception {
        if (!without.contains("Vault")) {
            standIn(new JavaPlugin(), "Vault");
            server.getServicesManager().register(Chat.class, permissions);
        }
        if (!without.contains("PlaceholderAPI")) standIn(new JavaPlugin(), "PlaceholderAPI");
        if (!without.contains("JPEssentials")) standIn(essentials, "JPEssentials");
        JavaPlugin loaded = server.getPluginManager().load(plugin);
        server.getPluginManager().enable(loaded);
        return loaded;
    }

    private void standIn(JavaPlugin plugin, String name) {
        plugin.init(server, new PluginMeta(name, "stand-in"), null, List.of());
        server.getPluginManager().enable(plugin);
    }

    /** Disables the plug-ins, then prints what each online player's client shows. */
    public void stop() {
        server.getPluginManager().disableAll();
        for (Player player : server.getOnlinePlayers()) server.out.print(show(player));
    }

    /** Runs one console line; returns the ticks to wait before the next one (wait N), else 0. */
    public int line(String line) {
        if (line.startsWith("/")) {
            dispatch(this, line.substring(1));
            return 0;
        }
        String[] word = line.split(" ", 3);
        String rest = word.length > 2 ? word[2] : "";
        if (word[0].isBlank()) return 0;
        if (word.length < 2) {
            server.out.println("Unknown line: " + line);
            return 0;
        }
        String name = word[1];
        switch (word[0]) {
            case "wait" -> {
                return Integer.parseInt(name.trim());
            }
            case "time" -> server.world(name).setTime(Long.parseLong(rest.trim()));
            case "join" -> join(name, rest.isBlank() ? "world" : rest.trim());
            case "group" -> permissions.groups.put(name, List.of(rest.trim().split("\\s+")));
            case "prefix" -> permissions.prefixes.put(name, rest);
            case "suffix" -> permissions.suffixes.put(name, rest);
            case "meta" -> {
                String[] meta = rest.split(" ", 2);
                permissions.meta.computeIfAbsent(name, key -> new HashMap<>()).put(meta[0], meta.length > 1 ? meta[1] : "");
            }
            case "afk" -> essentials.afk.put(name, rest.trim().equals("on"));
            default -> {
                Player player = server.online.get(name);
                if (player == null) server.out.println("No player named " + name + " is online.");
                else playerLine(word[0], player, rest);
            }
        }
        return 0;
    }

    private void playerLine(String verb, Player player, String rest) {
        switch (verb) {
            case "quit" -> {
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                server.online.remove(player.getName());
                server.out.println(player.getName() + " left the game");
            }
            case "move" -> {
                Location from = player.location;
                World world = rest.isBlank() ? from.world() : server.world(rest.trim());
                Location to = new Location(world, from.x() + 1, from.y(), from.z(), from.yaw(), from.pitch());
                // The player always steps one block along x, into the named world if one is given.
                // The player takes that location whatever the handlers did with the event, unlike
                // Bukkit, where a cancelled move leaves the player where they were.
                server.getPluginManager().callEvent(new PlayerMoveEvent(player, from, to));
                player.location = to;
            }
            case "chat" -> {
                // The chat event is fired on the console's thread and is not given the text, and
                // the line prints regardless of the event. This differs from Paper, which fires
                // AsyncChatEvent off the main thread for player chat and drops cancelled messages.
                server.getPluginManager().callEvent(new AsyncChatEvent(player));
                server.out.println("<" + player.getName() + "> " + rest);
            }
            case "cmd" -> {
                // The preprocess event is not given the command text, and the command runs however
                // the handlers treat the event, unlike Bukkit, where cancelling it stops the
                // command.
                server.getPluginManager().callEvent(new PlayerCommandPreprocessEvent(player));
                dispatch(player, rest.startsWith("/") ? rest.substring(1) : rest);
            }
            case "complete" -> {
                String[] parts = rest.split(" ", -1);
                PluginCommand command = command(parts[0]);
                List<String> found = command == null ? List.of()
                        : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                server.out.println("completions: " + String.join(", ", found));
            }
            case "op" -> player.op = true;
            case "perm" -> player.permissions.add(rest.trim());
            case "set" -> {
                String[] value = rest.trim().split("\\s+");
                switch (value[0]) {
                    case "ping" -> player.ping = Integer.parseInt(value[1]);
                    case "health" -> player.health = Double.parseDouble(value[1]);
                    case "food" -> player.food = Integer.parseInt(value[1]);
                    case "level" -> player.level = Integer.parseInt(value[1]);
                    default -> server.out.println("set takes ping, health, food or level");
                }
            }
            case "papi" -> server.out.println(server.getPluginManager().isPluginEnabled("PlaceholderAPI")
                    ? PlaceholderAPI.setPlaceholders(player, rest) : "PlaceholderAPI is not running");
            case "show" -> server.out.print(show(player));
            default -> server.out.println("Unknown line: " + verb);
        }
    }

    private void join(String name, String world) {
        if (server.online.containsKey(name)) return;
        // A joining player always starts at 0, 64, 0 with yaw and pitch 0 in the named world. The
        // player gets back the same persistent data container as in earlier sessions under that
        // name.
        Player player = new Player(server, name, new Location(server.world(world), 0, 64, 0, 0, 0),
                saved.computeIfAbsent(name, key -> new PersistentDataContainer()));
        server.online.put(name, player);
        server.out.println(name + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ");
        PluginCommand command = command(parts[0]);
        if (command == null) sender.sendMessage(Component.text("Unknown command: " + parts[0]));
        else command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private PluginCommand command(String label) {
        return server.getPluginManager().getPlugins().stream().filter(JavaPlugin::isEnabled)
                .map(plugin -> plugin.getCommand(label.toLowerCase(Locale.ROOT))).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    /** What the player's client shows, texts as MiniMessage. */
    public String show(Player viewer) {
        StringBuilder out = new StringBuilder("== what " + viewer.getName() + " sees ==\ntab list:\n");
        Scoreboard board = viewer.getScoreboard();
        Objective list = board.getObjective(DisplaySlot.PLAYER_LIST);
        List<Player> players = new ArrayList<>(server.getOnlinePlayers());
        players.sort(Comparator.comparingInt(Player::getPlayerListOrder).reversed().thenComparing(Player::getName));
        for (Player player : players) {
            out.append("  ").append(mini(player.playerListName() == null
                    ? Component.text(player.getName()) : player.playerListName()));
            Score score = list == null ? null : list.getScore(player.getName());
            if (score != null && score.isScoreSet()) {
                out.append("  ").append(score.numberFormat() == null
                        ? String.valueOf(score.getScore()) : mini(score.numberFormat().text()));
            }
            out.append('\n');
        }
        out.append("header: ").append(mini(viewer.header()).replace("\n", "\n        "));
        out.append("\nfooter: ").append(mini(viewer.footer()).replace("\n", "\n        ")).append('\n');
        Objective sidebar = board.getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            out.append("sidebar: ").append(mini(sidebar.displayName())).append('\n');
            board.getEntries().stream().map(sidebar::getScore).filter(Score::isScoreSet)
                    .sorted(Comparator.comparingInt(Score::getScore).reversed())
                    .forEach(line -> out.append("  ").append(line.customName() == null
                            ? line.getEntry() : mini(line.customName())).append('\n'));
        }
        Objective below = board.getObjective(DisplaySlot.BELOW_NAME);
        for (Player other : players) {
            if (other == viewer) continue;
            Team team = board.getEntryTeam(other.getName());
            Component name = Component.text(other.getName(), team == null ? null : team.color());
            out.append("nametag: ").append(mini(team == null ? name
                    : Component.text().append(team.prefix(), name, team.suffix()).build()));
            if (team != null) {
                out.append(" (visibility ").append(team.getOption(Team.Option.NAME_TAG_VISIBILITY))
                        .append(", collision ").append(team.getOption(Team.Option.COLLISION_RULE)).append(')');
            }
            Score score = below == null ? null : below.getScore(other.getName());
            if (score != null && score.isScoreSet()) {
                out.append(" below: ").append(score.getScore()).append(' ').append(mini(below.displayName()));
            }
            out.append('\n');
        }
        for (BossBar bar : viewer.bossBars()) {
            out.append(String.format(Locale.ROOT, "boss bar: %s (progress %.2f, %s, %s)%n",
                    mini(bar.name()), bar.progress(), bar.color(), bar.overlay()));
        }
        if (viewer.actionBar() != null) out.append("action bar: ").append(mini(viewer.actionBar())).append('\n');
        return out.toString();
    }

    private static String mini(Component text) {
        return MiniMessage.miniMessage().serialize(text);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        server.tell(getName(), message);
    }
}
