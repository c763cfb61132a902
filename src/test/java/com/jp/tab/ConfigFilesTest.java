/*
 * Checks how the plugin upgrades and falls back on its files when it starts. It covers an old
 * single config.yml split into config, ranks, tablist, scoreboard and animations files, an old
 * ranks.yml reduced to an order, missing keys added to an older config, a language file layered
 * over the jar copy and English, an unknown language code, and an older message style. Each test
 * writes its files into plugins/JPTab before the server starts and then reads back what the plugin
 * wrote or shows.
 */
package com.jp.tab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigFilesTest {
    /**
     * Version 1 layout with everything in one file: afk.seconds, groups with sort values, layouts,
     * boards and animations with an interval.
     */
    private static final String LEGACY = """
            config-version: 1
            afk:
              seconds: 42
            groups:
              vip: {sort: 10}
              admin: {sort: 100}
              mod: {sort: 50}
            header-footer:
              layouts:
                main: {header: ["Old header"], footer: ["Old footer"]}
                nether: {worlds: [world_nether], header: ["Hot"], footer: []}
            sidebar:
              boards:
                staff: {permission: jptab.staff, title: Staff, lines: ["x"]}
                main: {title: Old board, lines: ["one", "two"]}
            animations:
              wave: {interval: 5, frames: ["a", "b"]}
            """;

    @Test
    void oldSingleConfigIsSplitIntoTheNewFiles() throws Exception {
        try (TestServer server = TestServer.start("config.yml", LEGACY)) {
            // The replaced file is kept whole as config.old-v1.yml beside the new files.
            assertTrue(server.read("config.old-v1.yml").contains("groups:"));
            YamlConfiguration config = YamlConfiguration.loadConfiguration(server.file("config.yml").toFile());
            assertEquals(2, config.getInt("config-version", 0));
            // afk.seconds moves to afk.after-seconds with its value of 42.
            assertEquals(42, config.getInt("afk.after-seconds", 0));
            // Groups become one order string sorted by sort from high to low: admin 100, mod 50,
            // vip 10 gives "admin,mod,vip".
            assertEquals("admin,mod,vip", YamlConfiguration.loadConfiguration(server.file("ranks.yml").toFile()).getString("order"));
            YamlConfiguration tablist = YamlConfiguration.loadConfiguration(server.file("tablist.yml").toFile());
            // A layout that names worlds becomes a special entry under the same name in
            // tablist.yml.
            assertEquals(List.of("world_nether"), tablist.getStringList("special.nether.worlds"));
            assertFalse(tablist.contains("migrated-default"));
            YamlConfiguration board = YamlConfiguration.loadConfiguration(server.file("scoreboard.yml").toFile());
            assertEquals("Staff", board.getString("special.staff.title"));
            // The animation's old interval of 5 becomes speed 5.
            assertEquals(5, YamlConfiguration.loadConfiguration(server.file("animations.yml").toFile()).getInt("wave.speed", 0));
            // The layout and board named main become what a joined player sees by default, so the
            // old header, footer and board lines show after 10 ticks.
            String shown = server.run("join Alice", "wait 10", "show Alice");
            assertTrue(shown.contains("header: Old header\nfooter: Old footer\nsidebar: Old board\n  one\n  two\n"), shown);
        }
    }

    @Test
    void oldGroupBasedRanksFileIsReducedToAnOrder() throws Exception {
        // The old per-group order values 9 and 1 put admin before vip, and the prefix is dropped,
        // surviving only in the backup.
        try (TestServer server = TestServer.start("ranks.yml", "ranks:\n  vip: {order: 1}\n  admin: {order: 9, prefix: '&c'}\n")) {
            assertTrue(server.read("ranks.old-v1.yml").contains("prefix"));
            YamlConfiguration ranks = YamlConfiguration.loadConfiguration(server.file("ranks.yml").toFile());
            assertEquals("admin,vip", ranks.getString("order"));
            assertFalse(ranks.contains("ranks"));
        }
    }

    @Test
    void lowerConfigVersionGainsTheNewKeysAndKeepsUserValues() throws Exception {
        try (TestServer server = TestServer.start("config.yml", "config-version: 1\nrefresh-every-ticks: 5\n")) {
            // The backup is the old text byte for byte, not a re-serialised copy.
            assertEquals("config-version: 1\nrefresh-every-ticks: 5\n", server.read("config.old-v1.yml"));
            YamlConfiguration config = YamlConfiguration.loadConfiguration(server.file("config.yml").toFile());
            assertEquals(2, config.getInt("config-version", 0));
            // A user value present in the old file is kept and is what settings() reports as the
            // update interval, while the new nametags.visibility key is added with ALWAYS.
            assertEquals(5, config.getInt("refresh-every-ticks", 0));
            assertEquals("ALWAYS", config.getString("nametags.visibility"));
            assertEquals(5, server.plugin.settings().updateIntervalTicks());
        }
    }

    @Test
    void languageFileWithTheJarCopyAndEnglishUnderneath() throws Exception {
        // The user's es.yml holds only a prefix, so "Uso" comes from the jar's Spanish copy while
        // "[ES] " comes from the user's file.
        try (TestServer server = TestServer.start("config.yml", "language: es\n",
                "lang/es.yml", "style-version: 1\nprefix: \"[ES] \"\n")) {
            server.run("join Alice");
            assertTrue(server.run("cmd Alice jptab").startsWith("[to Alice] [ES] Uso: /jptab"));
        }
    }

    @Test
    void unknownLanguageWarnsOnceAndFallsBackToEnglish() throws Exception {
        List<LogRecord> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only warnings that mention the language are collected from the JPTab logger.
                if (record.getLevel() == Level.WARNING && record.getMessage().contains("language")) warnings.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("JPTab");
        logger.addHandler(handler);
        try (TestServer server = TestServer.start("config.yml", "language: xx\n")) {
            // The code is read at start and again on reload, yet exactly one warning is expected,
            // and the usage text falls back to English.
            assertTrue(server.run("/jptab reload", "/jptab").contains("Usage: /jptab"));
            assertEquals(1, warnings.size());
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    void newerMessageStyleReplacesTheFileUnlessTurnedOff() throws Exception {
        // style-version 0 is below the jar's style, so the file is backed up as
        // messages.old-v0.yml and replaced, and the custom usage "Mine" is lost.
        String old = "style-version: 0\nusage: Mine\n";
        try (TestServer server = TestServer.start("messages.yml", old)) {
            assertEquals(old, server.read("messages.old-v0.yml"));
            assertTrue(server.run("/jptab").contains("Usage: /jptab"));
        }
        // With auto-update-style off the file stays as written, no backup is made and "Mine" is
        // still the answer.
        try (TestServer server = TestServer.start("messages.yml", old, "config.yml", "auto-update-style: false\n")) {
            assertEquals(old, server.read("messages.yml"));
            assertFalse(Files.exists(server.file("messages.old-v0.yml")));
            assertTrue(server.run("/jptab").contains("Mine"));
        }
    }
}
