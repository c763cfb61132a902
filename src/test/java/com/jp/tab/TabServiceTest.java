/*
 * Checks what TabService shows each viewer. It covers rank order with Vault prefixes in the tab
 * list and nametags, name colour, mixed MiniMessage and & codes, per-world layouts and boards,
 * health and ping display, and the rotating boss and action bars. It also covers team and score
 * clean-up on quit, and AFK marking by idle time or by Essentials.
 */
package com.jp.tab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;

class TabServiceTest {
    /**
     * Both bars are off unless the config turns them on, so the bar tests start with this text.
     */
    private static final String BARS_ON = "features:\n  boss-bar: true\n  action-bar: true\n";

    @Test
    void ranksOrderTheListAndPrefixesShowInTabAndNametags() throws Exception {
        try (TestServer server = TestServer.start("ranks.yml", "order: \"admin,vip\"\n")) {
            String shown = server.run("group Bob vip", "prefix Bob &a[VIP] ", "group Alice admin",
                    "prefix Alice &c[Admin] ", "join Bob", "join Alice", "wait 10", "show Bob", "show Alice");
            assertTrue(shown.contains("tab list:\n  <red>[Admin] Alice\n  <green>[VIP] Bob\n"), shown);
            // The name in a nametag takes the colour the prefix leaves open, here red after
            // &c[Admin].
            assertTrue(shown.contains("nametag: <red>[Admin] </red><red>Alice"), shown);
            assertTrue(shown.contains("nametag: <green>[VIP] </green><green>Bob"), shown);
        }
    }

    @Test
    void nameColourComesFromTheMetaElseTheColourThePrefixLeavesOpen() throws Exception {
        try (TestServer server = TestServer.start()) {
            // Bob's prefix ends on &f and Carol's on &c, so their names are white and red; Dan's
            // prefix leaves red, but his name-color meta makes it gold.
            String shown = server.run("prefix Bob &7[Member] &f", "prefix Carol &8[&cAdmin&8] &c",
                    "prefix Dan &c[Admin] ", "meta Dan name-color gold", "join Alice", "join Bob", "join Carol",
                    "join Dan", "wait 10", "show Alice");
            assertTrue(shown.contains("<white>Bob ("), shown);
            assertTrue(shown.contains("<red>Carol ("), shown);
            assertTrue(shown.contains("<gold>Dan ("), shown);
        }
    }

    @Test
    void headerMixesMiniMessageTagsAndAmpersandCodes() throws Exception {
        try (TestServer server = TestServer.start("tablist.yml", "header: [\"<gold>Hello &aworld\"]\nfooter: []\n")) {
            String shown = server.run("join Alice", "wait 10", "show Alice");
            // The & codes are read first and MiniMessage runs inside each piece, so <gold> and &a
            // both take effect.
            assertTrue(shown.contains("header: <gold>Hello </gold><green>world\n"), shown);
        }
    }

    @Test
    void specialLayoutAndBoardWinInTheirWorldOnly() throws Exception {
        // The tablist entry names World_Nether with capitals, and the test still expects it to
        // apply in world_nether.
        try (TestServer server = TestServer.start(
                "tablist.yml", "special:\n  nether:\n    worlds: [World_Nether]\n    header: [\"&cNether {player}\"]\n",
                "scoreboard.yml", "special:\n  nether:\n    worlds: [world_nether]\n    title: Hot\n    lines: [\"&7HP {health}\"]\n")) {
            String nether = server.run("join Alice world_nether", "wait 10", "show Alice");
            // The special layout sets no footer, so it is empty, and {health} shows the full 20.
            assertTrue(nether.contains("header: <red>Nether Alice\nfooter: \nsidebar: Hot\n  <gray>HP 20\n"), nether);
            // After moving to world the default header and rank return and the special board is
            // gone.
            String overworld = server.run("move Alice world", "wait 10", "show Alice");
            assertTrue(overworld.contains("Welcome, </gray><white>Alice"), overworld);
            assertTrue(overworld.contains("<gray>Rank: </gray><white>default"), overworld);
            assertFalse(overworld.contains("Hot"), overworld);
        }
    }

    @Test
    void healthShowsBelowNamesAndTheListNumberFollowsTheSetting() throws Exception {
        try (TestServer server = TestServer.start("config.yml",
                "features:\n  health-below-name: true\ntablist-number: PING_BARS\n")) {
            String bars = server.run("join Alice", "join Bob", "set Bob ping 150", "set Bob health 7.5", "wait 10", "show Alice");
            // A ping of 150 is shown as three lit bars, the same as the ping_bars placeholder.
            assertTrue(bars.contains("  Bob  <yellow>▁▃▄</yellow><dark_gray>▆█\n"), bars);
            // A health of 7.5 is shown under the name as 8.
            assertTrue(bars.contains("below: 8 <red>❤"), bars);
            // The rewritten config sets HEALTH and lacks health-below-name, so after reload the
            // list shows 8 and the line under names is gone.
            server.write("config.yml", "tablist-number: HEALTH\n");
            String health = server.run("/jptab reload", "wait 10", "show Alice");
            assertTrue(health.contains("  Bob  8\n"), health);
            assertFalse(health.contains("below:"), health);
        }
    }

    @Test
    void bossAndActionBarsRotateAndTheCountdownFalls() throws Exception {
        try (TestServer server = TestServer.start("config.yml", BARS_ON)) {
            String first = server.run("join Alice", "wait 20", "show Alice");
            // After 20 ticks the first boss bar message shows full progress in blue.
            assertTrue(first.contains("boss bar: <aqua>Welcome to the server, </aqua><white>Alice</white><aqua>! (progress 1.00, BLUE, PROGRESS)"), first);
            assertTrue(first.contains("action bar: <gray>Ping: "), first);
            // 100 ticks later the action bar has moved from ping to the online count.
            assertTrue(server.run("wait 100", "show Alice").contains("action bar: <gray>Online: "));
            String countdown = server.run("wait 100", "show Alice");
            String later = server.run("wait 40", "show Alice");
            // Later the boss bar shows a countdown whose progress drops over 40 ticks, drawn
            // yellow with ten notches.
            assertTrue(countdown.contains("boss bar: <yellow>Next message in a moment (progress"), countdown);
            assertTrue(progress(later) < progress(countdown), later);
            assertTrue(later.contains("YELLOW, NOTCHED_10)"), later);
        }
    }

    /**
     * Reads the first "progress N" number from the output.
     */
    private static double progress(String shown) {
        Matcher matcher = Pattern.compile("progress ([0-9.]+)").matcher(shown);
        assertTrue(matcher.find(), shown);
        return Double.parseDouble(matcher.group(1));
    }

    @Test
    void joinAndQuitReachTheOtherPlayersBoards() throws Exception {
        try (TestServer server = TestServer.start()) {
            // Bob's prefix is set after Alice joined, so it can reach her board only through Bob's
            // join.
            String joined = server.run("join Alice", "wait 10", "prefix Bob &a[VIP] ", "join Bob", "show Alice");
            assertTrue(joined.contains("nametag: <green>[VIP] </green><green>Bob (visibility ALWAYS"), joined);
            // Alice's board is kept so it can be inspected after Bob has gone.
            Scoreboard alices = server.console.server.online.get("Alice").getScoreboard();
            server.run("quit Bob");
            // Bob's quit removes both his team entry and his score entry from the other player's
            // board.
            assertNull(alices.getEntryTeam("Bob"));
            assertFalse(alices.getEntries().contains("Bob"));
        }
    }

    @Test
    void afkTagAfterIdleTimeIsClearedByMovingChattingOrACommand() throws Exception {
        // With a 1-second limit, each check sleeps 1100 ms in real time, just past the limit,
        // before looking for the tag.
        try (TestServer server = TestServer.start("config.yml", "afk:\n  after-seconds: 1\n")) {
            server.run("join Alice");
            for (String activity : List.of("move Alice", "chat Alice hello", "cmd Alice jptab")) {
                Thread.sleep(1100);
                assertTrue(server.run("wait 10", "show Alice").contains("  Alice <dark_gray>[</dark_gray><gray>AFK"));
                String back = server.run(activity, "wait 10", "show Alice");
                // Each of moving, chatting and a command clears the tag again.
                assertTrue(back.contains("tab list:\n  Alice\n"), activity + back);
            }
        }
    }

    @Test
    void essentialsAfkAnswerWinsOverTheIdleTime() throws Exception {
        try (TestServer server = TestServer.start()) {
            // Essentials reporting AFK shows the tag after only 10 ticks, well short of the idle
            // limit, and sets %jptab_afk% to true.
            String shown = server.run("join Alice", "afk Alice on", "wait 10", "show Alice", "papi Alice %jptab_afk%");
            assertTrue(shown.contains("  Alice <dark_gray>[</dark_gray><gray>AFK"), shown);
            assertTrue(shown.endsWith("true\n"), shown);
            // Turning Essentials AFK off makes the placeholder false again at once.
            assertEquals("false\n", server.run("afk Alice off", "papi Alice %jptab_afk%"));
        }
    }
}
