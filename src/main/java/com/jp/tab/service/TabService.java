/*
 * Keeps each online player's tab list name, sort order, header and footer, nametag team,
 * below-name and tab-list scores, sidebar, boss bar and action bar in step with the settings,
 * driven by a repeating scheduler task. start decides whether per-player scoreboards are needed,
 * joins everyone online and schedules update, which re-resolves every text for each player and
 * pushes only what differs from the values cached in that player's PlayerState. All text passes
 * through resolve: animation frames first, then built-in brace placeholders, then the hook
 * placeholders. join and quit must run on player entry and exit so that every per-player board
 * gains and drops the other players' teams and scores, and stop undoes everything before a new
 * start.
 */
package com.jp.tab.service;

import com.jp.tab.JPTab;
import com.jp.tab.config.TabSettings;
import com.jp.tab.hook.Hooks;
import com.jp.tab.util.Text;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class TabService {
    /**
     * Group 1 is the animation name (letters, digits, underscore, hyphen); resolve lowercases it
     * before looking it up in the settings.
     */
    private static final Pattern ANIMATION = Pattern.compile("\\{animation:([a-zA-Z0-9_-]+)}");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String SIDEBAR_OBJECTIVE = "jptab_sidebar";
    private static final String BELOW_NAME_OBJECTIVE = "jptab_below";
    private static final String LIST_OBJECTIVE = "jptab_list";
    /**
     * Team names are this prefix plus 12 hex characters of the UUID, 15 characters in all, which
     * is how stop recognises the teams this class made.
     */
    private static final String TEAM_PREFIX = "jpt";
    /**
     * At 20 ticks per second this resends an unchanged action bar every two seconds at most.
     */
    private static final long ACTION_BAR_RESEND_TICKS = 40L;

    private final JPTab plugin;
    private final Hooks hooks;
    private final NamespacedKey sidebarHiddenKey;
    private final NamespacedKey bossBarHiddenKey;
    private final NamespacedKey actionBarHiddenKey;
    /**
     * An entry exists only between join and quit or stop; join relies on its presence to skip
     * players already set up.
     */
    private final Map<UUID, PlayerState> states = new HashMap<>();
    private BukkitTask task;
    /**
     * Advanced by updateIntervalTicks on each task run rather than once per server tick; it drives
     * animation frames, bar rotation, countdown progress and action bar resends, and stop never
     * resets it.
     */
    private long tick;
    /**
     * True when any feature needing objectives is on; then each player gets an own board and every
     * write goes to all of them, otherwise only teams on the main scoreboard are written.
     */
    private boolean perPlayerBoards;

    public TabService(JPTab plugin, Hooks hooks) {
        this.plugin = plugin;
        this.hooks = hooks;
        this.sidebarHiddenKey = new NamespacedKey(plugin, "sidebar_hidden");
        this.bossBarHiddenKey = new NamespacedKey(plugin, "boss_bar_hidden");
        this.actionBarHiddenKey = new NamespacedKey(plugin, "action_bar_hidden");
    }

    public void start() {
        // Calling stop first means a second start leaves no old timer or stale state behind.
        stop();
        TabSettings s = plugin.settings();
        // This must be set before the join loop, because join reads it to decide whether to create
        // a board.
        perPlayerBoards = s.sidebarEnabled() || s.belownameEnabled() || !s.tablistObjective().equals("NONE");
        for (Player player : Bukkit.getOnlinePlayers()) join(player);
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::update, 1L, s.updateIntervalTicks());
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // reset runs before states.clear because it reads each player's state to find the boss bar
        // and the personal board.
        for (Player player : Bukkit.getOnlinePlayers()) reset(player);
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Team team : new ArrayList<>(main.getTeams())) {
            // The exact length check keeps unrelated teams that merely begin with the same letters
            // from being removed.
            if (team.getName().startsWith(TEAM_PREFIX) && team.getName().length() == TEAM_PREFIX.length() + 12) {
                team.unregister();
            }
        }
        states.clear();
    }

    public void join(Player player) {
        // A repeated join, for instance from update's fallback and from an event, is ignored so no
        // second board is made.
        if (states.containsKey(player.getUniqueId())) return;
        PlayerState state = new PlayerState();
        state.lastActive = System.currentTimeMillis();
        if (perPlayerBoards) {
            // A new board starts empty, so the other players' teams and scores are copied onto it
            // below; later changes reach it through boards().
            state.board = Bukkit.getScoreboardManager().getNewScoreboard();
            player.setScoreboard(state.board);
            // Seed the fresh board with everyone who is already in the server.
            TabSettings s = plugin.settings();
            // The joining player is not yet in states, so this loop covers only others; its own
            // team and scores reach this board through the forced updatePlayer after the put.
            for (Map.Entry<UUID, PlayerState> online : states.entrySet()) {
                Player other = Bukkit.getPlayer(online.getKey());
                if (other == null) continue;
                PlayerState otherState = online.getValue();
                // A null tagPrefix or a MIN_VALUE score means that player has nothing computed
                // yet, so there is nothing to copy.
                if (s.nametagsEnabled() && otherState.tagPrefix != null) applyTeam(state.board, other, otherState);
                if (s.belownameEnabled() && otherState.belowValue != Integer.MIN_VALUE) {
                    objective(state.board, BELOW_NAME_OBJECTIVE, DisplaySlot.BELOW_NAME, Text.parse(s.belownameTitle()))
                        .getScore(other.getName()).setScore(otherState.belowValue);
                }
                if (!s.tablistObjective().equals("NONE") && otherState.listValue != Integer.MIN_VALUE) {
                    Score listScore = objective(state.board, LIST_OBJECTIVE, DisplaySlot.PLAYER_LIST, Component.text("JPTab")).getScore(other.getName());
                    listScore.setScore(otherState.listValue);
                    if (otherState.listFormat != null) listScore.numberFormat(NumberFormat.fixed(Text.parse(otherState.listFormat)));
                }
            }
        }
        // The state goes in before the forced update so that boards() already contains the new
        // board when this player's own data is written.
        states.put(player.getUniqueId(), state);
        updatePlayer(player, state, plugin.settings(), true);
    }

    public void quit(Player player) {
        // Removing the state first drops the leaver's own board from boards(), which is why its
        // team is unregistered separately below.
        PlayerState state = states.remove(player.getUniqueId());
        if (state != null && state.bossBar != null) player.hideBossBar(state.bossBar);
        String team = teamName(player);
        for (Scoreboard board : boards()) {
            Team t = board.getTeam(team);
            if (t != null) t.unregister();
            // Scores exist only in per-player mode, since objectives are written only when
            // perPlayerBoards is set.
            if (perPlayerBoards) board.resetScores(player.getName());
        }
        if (state != null && state.board != null) {
            Team t = state.board.getTeam(team);
            if (t != null) t.unregister();
        }
    }

    public void markActive(Player player) {
        PlayerState state = states.get(player.getUniqueId());
        // Players not joined are ignored; the time feeds the idle check in isAfk.
        if (state != null) state.lastActive = System.currentTimeMillis();
    }

    /** Flips the personal sidebar off/on. Returns the new hidden state. */
    public boolean toggleSidebar(Player player) {
        boolean hide = !isSidebarHidden(player);
        // Only the presence of the byte flag counts; it lives in the persistent data container, so
        // it survives relogs.
        if (hide) player.getPersistentDataContainer().set(sidebarHiddenKey, PersistentDataType.BYTE, (byte) 1);
        else player.getPersistentDataContainer().remove(sidebarHiddenKey);

        PlayerState state = states.get(player.getUniqueId());
        if (state != null && state.board != null) {
            // Dropping the objective and clearing the caches makes updateSidebar rebuild from
            // scratch when showing, and find nothing left to remove when hiding.
            Objective old = state.board.getObjective(SIDEBAR_OBJECTIVE);
            if (old != null) old.unregister();
            state.sidebarTitle = null;
            state.sidebarLines = new String[0];
            updateSidebar(player, state, plugin.settings());
        }
        return hide;
    }

    /** Flips the boss bar off/on for {@code player}. Returns the new hidden state. */
    public boolean toggleBossBar(Player player) {
        return toggle(player, bossBarHiddenKey);
    }

    /** Flips the action bar off/on for {@code player}. Returns the new hidden state. */
    public boolean toggleActionBar(Player player) {
        return toggle(player, actionBarHiddenKey);
    }

    /**
     * Nothing else changes here because currentMessage reads the flag on every update, so the new
     * state shows on the next task run.
     */
    private static boolean toggle(Player player, NamespacedKey key) {
        boolean hide = !player.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
        if (hide) player.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        else player.getPersistentDataContainer().remove(key);
        return hide;
    }

    /** The group, sort, tab name and sidebar board resolved for a player. */
    public Map<String, String> debug(Player player) {
        TabSettings s = plugin.settings();
        TabSettings.Group group = group(player, s);
        TabSettings.Board board = board(player, s);
        PlayerState state = states.get(player.getUniqueId());
        return Map.of(
            "group", group.name(),
            "sort", Integer.toString(group.sort()),
            "tabname", state == null || state.tabName == null ? "" : state.tabName,
            "board", board == null ? "none" : board.name()
        );
    }

    private void update() {
        // The counter moves before anything reads it, so on the first run tick equals the
        // interval.
        tick += plugin.settings().updateIntervalTicks();
        TabSettings settings = plugin.settings();
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerState state = states.get(player.getUniqueId());
            if (state == null) {
                // A player online without state gets a full join, whose forced update replaces the
                // normal one for this run.
                join(player);
                continue;
            }
            updatePlayer(player, state, settings, false);
        }
    }

    /**
     * With force set every part is pushed regardless of the cache; otherwise each part is sent
     * only when its resolved value differs from what PlayerState last recorded.
     */
    private void updatePlayer(Player player, PlayerState state, TabSettings settings, boolean force) {
        TabSettings.Group group = group(player, settings);
        state.group = group;
        String prefix = hooks.prefix(player);
        String suffix = hooks.suffix(player);

        boolean afk = isAfk(player, state, settings);
        // The rank template is prefix, the {player} placeholder, suffix and, while idle, the AFK
        // suffix, resolved together in one pass.
        String rank = prefix + "{player}" + suffix + (afk ? settings.afkSuffix() : "");
        String tabName = resolve(player, rank);
        if (settings.tablistNames() && (force || !tabName.equals(state.tabName))) {
            state.tabName = tabName;
            player.playerListName(Text.parse(tabName));
        }

        // sort starts at Integer.MIN_VALUE, so the first comparison always differs.
        if (settings.sorting() && (force || state.sort != group.sort())) {
            state.sort = group.sort();
            player.setPlayerListOrder(group.sort());
        }

        if (settings.headerFooterEnabled()) {
            TabSettings.Layout layout = layout(player, settings);
            // Header lines are joined with newlines before resolving, so placeholders are filled
            // once per update; with no matching layout both sides become empty.
            String header = layout == null ? "" : resolve(player, String.join("\n", layout.header()));
            String footer = layout == null ? "" : resolve(player, String.join("\n", layout.footer()));
            if (force || !header.equals(state.header) || !footer.equals(state.footer)) {
                state.header = header;
                state.footer = footer;
                player.sendPlayerListHeaderAndFooter(Text.parse(header), Text.parse(footer));
            }
        }

        if (settings.nametagsEnabled()) {
            String tagPrefix = resolve(player, prefix);
            String tagSuffix = resolve(player, suffix);
            NamedTextColor nameColor = nameColor(player, tagPrefix);
            if (force || !tagPrefix.equals(state.tagPrefix) || !tagSuffix.equals(state.tagSuffix) || state.nameColor != nameColor) {
                state.tagPrefix = tagPrefix;
                state.tagSuffix = tagSuffix;
                state.nameColor = nameColor;
                // The team is written to every board so each viewer sees the same nametag for this
                // player.
                for (Scoreboard board : boards()) applyTeam(board, player, state);
            }
        }

        if (perPlayerBoards) {
            updateObjectives(player, state, settings);
            updateSidebar(player, state, settings);
        }

        // Bars are independent of the scoreboard mode and always run.
        updateBossBar(player, state, settings.bossBar());
        updateActionBar(player, state, settings.actionBar());
    }

    /** The message this bar would show right now, or null when it is off, hidden or no message fits. */
    private TabSettings.BarMessage currentMessage(Player player, TabSettings.Bar bar, NamespacedKey hiddenKey) {
        // The bar flag and the player's hidden flag are checked before any message is matched.
        if (!bar.enabled() || player.getPersistentDataContainer().has(hiddenKey, PersistentDataType.BYTE)) return null;
        List<TabSettings.BarMessage> shown = new ArrayList<>();
        for (TabSettings.BarMessage m : bar.messages()) {
            if (m.matches(player)) shown.add(m);
        }
        if (shown.isEmpty()) return null;
        // The period is seconds times 20 ticks: with 5 seconds and three matching messages, tick
        // 250 gives 250/100 = 2, index 2, and tick 300 gives 3 % 3 = 0; because the matching list
        // is rebuilt on each call, a change in who matches can shift the chosen message.
        return shown.get((int) ((tick / (bar.seconds() * 20L)) % shown.size()));
    }

    private void updateBossBar(Player player, PlayerState state, TabSettings.Bar bar) {
        TabSettings.BarMessage message = currentMessage(player, bar, bossBarHiddenKey);
        if (message == null) {
            if (state.bossBar != null) {
                player.hideBossBar(state.bossBar);
                state.bossBar = null;
                state.bossBarText = null;
            }
            return;
        }
        String text = resolve(player, message.text());
        long interval = bar.seconds() * 20L;
        // A countdown starts each period at 1 and falls toward 0: with a 100 tick interval, tick
        // 250 gives 50 % into the period, so progress 0.5; it moves in steps of the update
        // interval.
        float progress = message.countdown()
            ? Math.max(0f, 1f - (float) (tick % interval) / interval)
            : 1f;

        // The first showing builds the bar with every property and returns; later calls change the
        // same bar object so the client updates it in place.
        if (state.bossBar == null) {
            state.bossBar = BossBar.bossBar(Text.parse(text), progress, message.color(), message.overlay());
            state.bossBarText = text;
            player.showBossBar(state.bossBar);
            return;
        }
        // Only the name is re-parsed on change; progress, color and overlay are set on every run
        // because the message may have rotated.
        if (!text.equals(state.bossBarText)) {
            state.bossBarText = text;
            state.bossBar.name(Text.parse(text));
        }
        state.bossBar.progress(progress);
        state.bossBar.color(message.color());
        state.bossBar.overlay(message.overlay());
    }

    /** The action bar disappears on its own, so it is sent on change and also resent after a fixed number of ticks. */
    private void updateActionBar(Player player, PlayerState state, TabSettings.Bar bar) {
        TabSettings.BarMessage message = currentMessage(player, bar, actionBarHiddenKey);
        if (message == null) {
            // The clear is sent once, after which actionBarText is null and nothing more is sent
            // while no message applies.
            if (state.actionBarText != null) {
                state.actionBarText = null;
                player.sendActionBar(Component.empty());
            }
            return;
        }
        String text = resolve(player, message.text());
        // With sends at tick 100 and a 20 tick interval, unchanged text is skipped at 120 and
        // resent at 140, when 40 ticks have passed.
        if (text.equals(state.actionBarText) && tick - state.actionBarSentAt < ACTION_BAR_RESEND_TICKS) return;
        state.actionBarText = text;
        state.actionBarSentAt = tick;
        player.sendActionBar(Text.parse(text));
    }

    private void updateObjectives(Player player, PlayerState state, TabSettings settings) {
        if (settings.belownameEnabled()) {
            // Health is rounded up, so 0.5 shows as 1; the cached value keeps every board from
            // being rewritten each update.
            int health = (int) Math.ceil(player.getHealth());
            if (health != state.belowValue) {
                state.belowValue = health;
                for (Scoreboard board : boards()) {
                    Objective below = objective(board, BELOW_NAME_OBJECTIVE, DisplaySlot.BELOW_NAME,
                        Text.parse(settings.belownameTitle()));
                    below.getScore(player.getName()).setScore(health);
                }
            }
        }

        if (!settings.tablistObjective().equals("NONE")) {
            // PING_BARS keeps the ping as the numeric score but shows the rendered bars through a
            // fixed number format; unknown names give 0.
            int value = switch (settings.tablistObjective()) {
                case "PING", "PING_BARS" -> player.getPing();
                case "HEALTH" -> (int) Math.ceil(player.getHealth());
                case "LEVEL" -> player.getLevel();
                default -> 0;
            };
            String format = settings.tablistObjective().equals("PING_BARS") ? pingBars(player) : null;
            if (value != state.listValue || !Objects.equals(format, state.listFormat)) {
                state.listValue = value;
                state.listFormat = format;
                for (Scoreboard board : boards()) {
                    Objective list = objective(board, LIST_OBJECTIVE, DisplaySlot.PLAYER_LIST, Component.text("JPTab"));
                    Score score = list.getScore(player.getName());
                    score.setScore(value);
                    // A null format drops any fixed format left over from an earlier PING_BARS
                    // setting.
                    score.numberFormat(format == null ? null : NumberFormat.fixed(Text.parse(format)));
                }
            }
        }
    }

    private void updateSidebar(Player player, PlayerState state, TabSettings settings) {
        // Only per-player boards carry a sidebar.
        if (state.board == null) return;
        TabSettings.Board board = settings.sidebarEnabled() && !isSidebarHidden(player) ? board(player, settings) : null;
        if (board == null) {
            Objective old = state.board.getObjective(SIDEBAR_OBJECTIVE);
            if (old != null) {
                old.unregister();
                state.sidebarTitle = null;
                state.sidebarLines = new String[0];
            }
            return;
        }
        Objective sidebar = state.board.getObjective(SIDEBAR_OBJECTIVE);
        // A different matching board recreates the objective, so no lines from the old board
        // linger; the blank number format hides the score numbers.
        if (sidebar == null || !board.name().equals(state.boardName)) {
            if (sidebar != null) sidebar.unregister();
            sidebar = state.board.registerNewObjective(SIDEBAR_OBJECTIVE, Criteria.DUMMY, Component.empty());
            sidebar.setDisplaySlot(DisplaySlot.SIDEBAR);
            sidebar.numberFormat(NumberFormat.blank());
            state.boardName = board.name();
            state.sidebarTitle = null;
            state.sidebarLines = new String[0];
        }
        String title = resolve(player, board.title());
        if (!title.equals(state.sidebarTitle)) {
            state.sidebarTitle = title;
            sidebar.displayName(Text.parse(title));
        }
        List<String> lines = board.lines();
        String[] previous = state.sidebarLines;
        String[] current = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            current[i] = resolve(player, lines.get(i));
            // Entries are named by line index and the text is shown through customName, so two
            // lines with equal text never collide as one entry.
            String entry = "jptab_line_" + i;
            // Only new or changed lines are rewritten.
            if (i >= previous.length || !current[i].equals(previous[i])) {
                Score score = sidebar.getScore(entry);
                score.setScore(lines.size() - i);
                score.customName(Text.parse(current[i]));
            }
        }
        // When the board shrinks, the extra entries are removed: from five lines to three resets
        // entries 3 and 4.
        for (int i = lines.size(); i < previous.length; i++) {
            state.board.resetScores("jptab_line_" + i);
        }
        state.sidebarLines = current;
    }

    /**
     * Get-or-create: title and slot are applied only when the objective is first registered, so a
     * later title change does not touch an existing objective.
     */
    private Objective objective(Scoreboard board, String name, DisplaySlot slot, Component title) {
        Objective objective = board.getObjective(name);
        if (objective == null) {
            objective = board.registerNewObjective(name, Criteria.DUMMY, title);
            objective.setDisplaySlot(slot);
        }
        return objective;
    }

    /**
     * One team per player, with the same name on every board; the options are re-applied on each
     * call and the entry is added only once.
     */
    private void applyTeam(Scoreboard board, Player player, PlayerState state) {
        String name = teamName(player);
        Team team = board.getTeam(name);
        if (team == null) team = board.registerNewTeam(name);
        TabSettings s = plugin.settings();
        team.prefix(Text.parse(state.tagPrefix));
        team.suffix(Text.parse(state.tagSuffix));
        team.color(state.nameColor);
        team.setOption(Team.Option.NAME_TAG_VISIBILITY, s.nametagVisibility());
        team.setOption(Team.Option.COLLISION_RULE, s.collision() ? Team.OptionStatus.ALWAYS : Team.OptionStatus.NEVER);
        if (!team.hasEntry(player.getName())) team.addEntry(player.getName());
    }

    /** The scoreboards the module writes to: one shared board, or every per-player board. */
    private List<Scoreboard> boards() {
        List<Scoreboard> boards = new ArrayList<>();
        if (!perPlayerBoards) {
            boards.add(Bukkit.getScoreboardManager().getMainScoreboard());
            return boards;
        }
        for (PlayerState state : states.values()) if (state.board != null) boards.add(state.board);
        return boards;
    }

    /**
     * Restores the player's defaults; the main scoreboard is set only if the player still views
     * the personal board, and the state itself is left for stop to clear.
     */
    private void reset(Player player) {
        PlayerState state = states.get(player.getUniqueId());
        if (state != null && state.bossBar != null) {
            player.hideBossBar(state.bossBar);
            state.bossBar = null;
        }
        if (state != null && state.actionBarText != null) player.sendActionBar(Component.empty());
        if (state != null && state.board != null && player.getScoreboard() == state.board) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
        player.playerListName(null);
        player.setPlayerListOrder(0);
        player.sendPlayerListHeaderAndFooter(Component.empty(), Component.empty());
    }

    private boolean isSidebarHidden(Player player) {
        return player.getPersistentDataContainer().has(sidebarHiddenKey, PersistentDataType.BYTE);
    }

    /**
     * The first group that is a fallback or that the hook reports the player in wins, so a
     * fallback group ends the search at its own position; with no match the last group is used.
     */
    private TabSettings.Group group(Player player, TabSettings settings) {
        for (TabSettings.Group group : settings.groups()) {
            if (group.fallback() || hooks.inGroup(player, group.name())) return group;
        }
        return settings.groups().get(settings.groups().size() - 1);
    }

    /** The name-color meta overrides; otherwise the last color left open in the rank prefix. */
    private NamedTextColor nameColor(Player player, String prefix) {
        // The meta value is looked up as a named color ignoring case and surrounding spaces; a
        // blank or unknown value falls back to the prefix color, then to white, and other colors
        // are mapped to the nearest named one.
        String override = hooks.meta(player, "name-color");
        if (!override.isBlank()) {
            NamedTextColor named = NamedTextColor.NAMES.value(override.trim().toLowerCase(Locale.ROOT));
            if (named != null) return named;
        }
        TextColor color = lastColor(Text.parse(prefix), null);
        return color == null ? NamedTextColor.WHITE : NamedTextColor.nearestTo(color);
    }

    /** The color that the text after the component would inherit, depth-first. */
    private static TextColor lastColor(Component component, TextColor inherited) {
        // A non-empty text component offers its own or inherited color, later children override
        // earlier ones so the last visible text wins, and a leaf with no text still returns its
        // color so a color left open at the end of the prefix counts.
        TextColor current = component.color() != null ? component.color() : inherited;
        TextColor result = component instanceof TextComponent text && !text.content().isEmpty() ? current : null;
        for (Component child : component.children()) {
            TextColor found = lastColor(child, current);
            if (found != null) result = found;
        }
        return result == null && component.children().isEmpty() ? current : result;
    }

    private TabSettings.Layout layout(Player player, TabSettings settings) {
        // The first matching layout wins; null means none applies.
        for (TabSettings.Layout layout : settings.layouts()) if (layout.matches(player)) return layout;
        return null;
    }

    private TabSettings.Board board(Player player, TabSettings settings) {
        // The first matching board wins; null means no sidebar for this player.
        for (TabSettings.Board board : settings.boards()) if (board.matches(player)) return board;
        return null;
    }

    public String pingBars(Player player) {
        return plugin.settings().pingBars().render(player.getPing());
    }

    public boolean isAfk(Player player) {
        return isAfk(player, states.get(player.getUniqueId()), plugin.settings());
    }

    /**
     * A non-null Essentials answer takes precedence; otherwise the player is idle once the time
     * since lastActive exceeds afkMillis, a limit of zero or less disables it, and a missing state
     * means not idle.
     */
    private boolean isAfk(Player player, PlayerState state, TabSettings settings) {
        Boolean essentials = hooks.essentialsAfk(player);
        if (essentials != null) return essentials;
        long limit = settings.afkMillis();
        return state != null && limit > 0 && System.currentTimeMillis() - state.lastActive > limit;
    }

    public String rank(Player player) {
        PlayerState state = states.get(player.getUniqueId());
        // Uses the group cached by the last update and resolves afresh only before the first one.
        return state == null || state.group == null ? group(player, plugin.settings()).name() : state.group.name();
    }

    /**
     * Animations are expanded first so frames may themselves contain built-in placeholders, then
     * hook placeholders run last; null or empty input gives an empty string.
     */
    public String resolve(Player player, String input) {
        if (input == null || input.isEmpty()) return "";
        TabSettings settings = plugin.settings();
        String text = input;
        if (text.contains("{animation:")) {
            Matcher matcher = ANIMATION.matcher(text);
            StringBuilder out = new StringBuilder();
            while (matcher.find()) {
                TabSettings.Animation animation = settings.animations().get(matcher.group(1).toLowerCase(Locale.ROOT));
                // quoteReplacement keeps dollar signs and backslashes in a frame literal, and an
                // unknown animation name is removed.
                matcher.appendReplacement(out, Matcher.quoteReplacement(animation == null ? "" : animation.frame(tick)));
            }
            matcher.appendTail(out);
            text = out.toString();
        }
        // Text without any brace skips the built-in pass entirely.
        if (text.indexOf('{') >= 0) text = builtIns(player, text, settings);
        return hooks.placeholders(player, text);
    }

    private String builtIns(Player player, String input, TabSettings settings) {
        PlayerState state = states.get(player.getUniqueId());
        // The cheap placeholders are always replaced in this fixed order; the costlier ones below
        // run only when their token is present.
        String output = input
            .replace("{player}", Hooks.shownName(player))
            .replace("{max}", Integer.toString(Bukkit.getMaxPlayers()))
            .replace("{world}", player.getWorld().getName())
            .replace("{ping}", Integer.toString(player.getPing()))
            .replace("{ping_bars}", pingBars(player))
            .replace("{health}", Integer.toString((int) Math.ceil(player.getHealth())))
            .replace("{food}", Integer.toString(player.getFoodLevel()))
            .replace("{level}", Integer.toString(player.getLevel()))
            .replace("{x}", Integer.toString(player.getLocation().getBlockX()))
            .replace("{y}", Integer.toString(player.getLocation().getBlockY()))
            .replace("{z}", Integer.toString(player.getLocation().getBlockZ()));

        if (output.contains("{displayname}")) {
            output = output.replace("{displayname}", Text.mini().serialize(player.displayName()));
        }

        if (output.contains("{online}") || output.contains("{world_online}") || output.contains("{staff_online}")) {
            int online = 0;
            int world = 0;
            int staff = 0;
            // Counts include only players the viewer can see, split into all, same world and those
            // with the staff permission.
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!player.canSee(other)) continue;
                online++;
                if (other.getWorld().equals(player.getWorld())) world++;
                if (other.hasPermission("jptab.staff")) staff++;
            }
            output = output
                .replace("{online}", Integer.toString(online))
                .replace("{world_online}", Integer.toString(world))
                .replace("{staff_online}", Integer.toString(staff));
        }

        if (output.contains("{tps}")) {
            // TPS is capped at 20 and gets one of three color codes at thresholds 18 and 15; 19.97
            // prints as "20.0" with one decimal.
            double tps = Math.min(20.0, Bukkit.getTPS()[0]);
            String color = tps >= 18.0 ? "&a" : tps >= 15.0 ? "&e" : "&c";
            output = output.replace("{tps}", color + String.format(Locale.US, "%.1f", tps));
        }

        if (output.contains("{mspt}")) {
            output = output.replace("{mspt}", String.format(Locale.US, "%.1f", Bukkit.getAverageTickTime()));
        }

        if (output.contains("{time}")) output = output.replace("{time}", worldTime(player.getWorld()));

        if (output.contains("{date}")) output = output.replace("{date}", LocalDate.now().format(DATE));

        if (output.contains("{group}") || output.contains("{prefix}") || output.contains("{suffix}")) {
            TabSettings.Group group = state != null && state.group != null ? state.group : group(player, settings);
            output = output
                .replace("{group}", group.name())
                .replace("{prefix}", hooks.prefix(player))
                .replace("{suffix}", hooks.suffix(player));
        }
        return output;
    }

    private static String worldTime(World world) {
        long time = world.getTime();
        // World time 0 is shown as 06:00: time 13500 gives (13 + 6) % 24 = 19 hours and 500 * 60 /
        // 1000 = 30 minutes, "19:30", and 18000 gives "00:00".
        int hours = (int) ((time / 1000 + 6) % 24);
        int minutes = (int) ((time % 1000) * 60 / 1000);
        return String.format(Locale.US, "%02d:%02d", hours, minutes);
    }

    private static String teamName(Player player) {
        // The first 12 hex characters of the dashless UUID follow the prefix, giving the 15
        // character name stop checks for.
        return TEAM_PREFIX + player.getUniqueId().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Holds the last values sent to each player; null and Integer.MIN_VALUE mean nothing was sent
     * yet, so the first comparison always differs.
     */
    private static final class PlayerState {
        Scoreboard board;
        TabSettings.Group group;
        String tabName;
        int sort = Integer.MIN_VALUE;
        String header, footer;
        String tagPrefix, tagSuffix;
        NamedTextColor nameColor;
        int belowValue = Integer.MIN_VALUE;
        int listValue = Integer.MIN_VALUE;
        String listFormat;
        String boardName;
        String sidebarTitle;
        /**
         * Resolved line texts as last written, indexed like the jptab_line_ entries.
         */
        String[] sidebarLines = new String[0];
        long lastActive;
        BossBar bossBar;
        String bossBarText;
        String actionBarText;
        /**
         * The tick of the last action bar send, compared against the resend interval.
         */
        long actionBarSentAt;
    }
}
