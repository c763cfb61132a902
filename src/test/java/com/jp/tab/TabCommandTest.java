/*
 * Checks /jptab from the sender's side: the sidebar, boss bar and action bar toggles and whether
 * they last, reload from the console, debug output, refusals and usage, and completion by
 * permission. "cmd <name>" lines run as that player, whose replies are printed after "[to <name>]
 * ".
 */
package com.jp.tab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TabCommandTest {

    @Test
    void sidebarToggleIsKeptAcrossRejoin() throws Exception {
        try (TestServer server = TestServer.start()) {
            // The reply is addressed to Alice, and her view no longer holds a sidebar section.
            String hidden = server.run("join Alice", "wait 10", "cmd Alice jptab sidebar", "show Alice");
            assertTrue(hidden.contains("[to Alice] ") && hidden.contains("Your sidebar is now hidden."), hidden);
            assertFalse(hidden.contains("sidebar:"), hidden);
            // The hidden state survives a quit and a rejoin.
            assertFalse(server.run("quit Alice", "join Alice", "wait 10", "show Alice").contains("sidebar:"));
            String shown = server.run("cmd Alice jptab sidebar", "show Alice");
            assertTrue(shown.contains("Your sidebar is now shown.") && shown.contains("sidebar:"), shown);
        }
    }

    @Test
    void bossBarAndActionBarTogglesHideThemForThatPlayer() throws Exception {
        try (TestServer server = TestServer.start("config.yml", "features:\n  boss-bar: true\n  action-bar: true\n")) {
            // Bob joins as a second viewer so the test can show the toggles hide the bars only for
            // Alice.
            String hidden = server.run("join Alice", "join Bob", "wait 10", "cmd Alice jptab bossbar",
                    "cmd Alice jptab actionbar", "wait 10", "show Alice", "show Bob");
            assertTrue(hidden.contains("boss bar is now hidden.") && hidden.contains("action bar is now hidden."), hidden);
            // Everything before Bob's section is what Alice sees.
            String alice = hidden.substring(0, hidden.indexOf("== what Bob"));
            // The action bar is matched with its opening tag, so other text containing "action
            // bar:" cannot cause a false failure.
            assertFalse(alice.contains("boss bar:") || alice.contains("action bar: <gray>"), alice);
            assertTrue(hidden.contains("boss bar: <aqua>Welcome to the server, </aqua><white>Bob"), hidden);
            String shown = server.run("cmd Alice jptab bossbar", "wait 10", "show Alice");
            assertTrue(shown.contains("boss bar is now shown.") && shown.contains("boss bar: <aqua>"), shown);
        }
    }

    @Test
    void reloadFromTheConsoleRereadsTheFiles() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.run("join Alice", "wait 10");
            // The file is rewritten while the server runs, so only the reload can bring in the new
            // header.
            server.write("tablist.yml", "header: [\"&eEdited\"]\n");
            String shown = server.run("/jptab reload", "wait 10", "show Alice");
            assertTrue(shown.contains("[to CONSOLE] ") && shown.contains("JPTab reloaded."), shown);
            // The edited &e header arrives as yellow after the reload and 10 ticks.
            assertTrue(shown.contains("header: <yellow>Edited\n"), shown);
        }
    }

    @Test
    void debugShowsAPlayersGroupSortTabNameAndBoard() throws Exception {
        try (TestServer server = TestServer.start()) {
            String shown = server.run("group Alice admin", "prefix Alice &c[Admin] ", "join Alice", "wait 10",
                    "/jptab debug Alice");
            // The &c prefix leaves red open, so the tab name is red, and the admin group reports
            // sort 3 and the default board.
            assertTrue(shown.contains("Alice: group </gray><white>admin</white><gray>, sort </gray><white>3</white>"
                    + "<gray>, tab name </gray><red>[Admin] Alice</red><gray>, board </gray><white>default"), shown);
            // A name that is not online gives player-not-found, and the console with no name gets
            // players-only.
            assertTrue(server.run("/jptab debug Nobody").contains("No player named Nobody is online."));
            assertTrue(server.run("/jptab debug").contains("Only players can do that."));
        }
    }

    @Test
    void refusalsAndUsage() throws Exception {
        try (TestServer server = TestServer.start()) {
            // Alice is not yet an operator, so reload is refused; once she is made one, the same
            // line reloads.
            assertTrue(server.run("join Alice", "cmd Alice jptab reload").contains("You don't have permission to do that."));
            assertTrue(server.run("/jptab sidebar").contains("Only players can do that."));
            // An unknown sub-command falls through to the usage message.
            assertTrue(server.run("cmd Alice jptab what").contains("Usage: /jptab"));
            assertTrue(server.run("op Alice", "cmd Alice jptab reload").contains("JPTab reloaded."));
        }
    }

    @Test
    void completionOffersWhatTheSenderMayUse() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.run("join Alice", "join Bob");
            // The trailing space makes the last argument empty, so every allowed option is listed,
            // and the player toggles appear without the admin ones.
            assertEquals("completions: sidebar, bossbar, actionbar\n", server.run("complete Alice jptab "));
            // Without permission nothing is offered after debug.
            assertEquals("completions: \n", server.run("complete Alice jptab debug "));
            assertEquals("completions: debug\n", server.run("op Alice", "complete Alice jptab d"));
            // Case is ignored, so "b" matches Bob.
            assertEquals("completions: Bob\n", server.run("complete Alice jptab debug b"));
        }
    }
}
