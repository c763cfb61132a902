/*
 * Checks the jptab placeholders through PlaceholderAPI, their filling per viewer inside the
 * header, and what remains of names and placeholders when Vault and PlaceholderAPI are absent.
 */
package com.jp.tab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlaceholderTest {

    @Test
    void jptabPlaceholdersAnswer() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.run("group Alice admin", "join Alice", "set Alice ping 150", "wait 10");
            String answer = server.run("papi Alice %jptab_rank% %jptab_ping% %jptab_afk% %jptab_ping_bars% [%jptab_afk_tag%] %jptab_nope%");
            // A ping of 150 lights three of five bars in yellow with the last two in dark grey,
            // afk_tag is empty for an active player, and an unknown placeholder stays as typed.
            assertEquals("admin 150 false &e▁▃▄&8▆█ [] %jptab_nope%\n", answer);
        }
    }

    @Test
    void headerPlaceholdersAreFilledForEachViewer() throws Exception {
        try (TestServer server = TestServer.start("tablist.yml", "header: [\"Rank %jptab_rank%\"]\n")) {
            String shown = server.run("group Alice admin", "group Bob vip", "join Alice", "join Bob", "wait 10",
                    "show Alice", "show Bob");
            // Each viewer's header shows that viewer's own rank, admin for Alice and vip for Bob.
            assertTrue(shown.contains("== what Alice sees ==") && shown.contains("header: Rank admin\n"), shown);
            assertTrue(shown.contains("header: Rank vip\n"), shown);
        }
    }

    @Test
    void withoutVaultAndPlaceholderApiNamesArePlainAndPlaceholdersStay() throws Exception {
        try (TestServer server = TestServer.without(List.of("Vault", "PlaceholderAPI"),
                "tablist.yml", "header: [\"%jptab_rank% {group}\"]\n")) {
            String shown = server.run("group Alice admin", "prefix Alice &c[Admin] ", "join Alice", "wait 10", "show Alice");
            // Without Vault the group and prefix are not seen, so the name is plain and {group}
            // gives default, while %jptab_rank% stays literal without PlaceholderAPI.
            assertTrue(shown.contains("tab list:\n  Alice\nheader: %jptab_rank% default\n"), shown);
        }
    }
}
