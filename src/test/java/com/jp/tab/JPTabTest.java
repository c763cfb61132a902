/*
 * Checks a full start and stop: the files written into plugins/JPTab on first start, the default
 * header, footer and rank a joined player sees, the header animation moving on, and the jptab
 * PlaceholderAPI expansion. Stopping the server must then clear the names, header, footer and
 * sidebar and remove the expansion.
 */
package com.jp.tab;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.Test;

class JPTabTest {

    @Test
    void enableWritesTheFilesAndShowsTheBundledTab() throws Exception {
        try (TestServer server = TestServer.start()) {
            for (String file : new String[] {"config.yml", "tablist.yml", "ranks.yml", "scoreboard.yml",
                    "animations.yml", "bars.yml", "messages.yml", "lang/es.yml", "lang/de.yml"}) {
                assertTrue(Files.isRegularFile(server.file(file)), file);
            }
            // Twenty ticks pass before the first look, so the view has been refreshed at least
            // once.
            String first = server.run("join Alice", "wait 20", "show Alice");
            assertTrue(first.contains("tab list:\n  Alice\n"), first);
            assertTrue(first.contains("Welcome, </gray><white>Alice"), first);
            assertTrue(first.contains("footer: <gray>Online: </gray><white>1"), first);
            assertTrue(first.contains("<gray>Rank: </gray><white>default"), first);
            // The header's animation has moved on to its other frame a second later.
            String later = server.run("wait 20", "show Alice");
            // Only the text before the first "JPTab\n" is compared, which is the part the
            // animation changes.
            assertNotEquals(first.substring(0, first.indexOf("JPTab\n")), later.substring(0, later.indexOf("JPTab\n")));
            assertTrue(PlaceholderAPI.expansions().containsKey("jptab"));
        }
    }

    @Test
    void disableResetsNamesHeaderFooterAndTheExpansion() throws Exception {
        TestServer server = TestServer.start();
        server.run("group Alice admin", "prefix Alice &c[Admin] ", "join Alice", "wait 20");
        // The server is stopped before show, so the output is what remains after the plugin's
        // disable.
        server.close();
        String shown = server.run("show Alice");
        assertTrue(shown.contains("tab list:\n  Alice\nheader: \nfooter: \n"), shown);
        assertFalse(shown.contains("sidebar"), shown);
        assertFalse(PlaceholderAPI.expansions().containsKey("jptab"));
    }
}
