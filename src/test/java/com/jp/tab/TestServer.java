/*
 * Starts the stand-in server in a temporary folder with JPTab loaded from target/classes, as the
 * console loads the jar, and runs console lines on it. Shared by every test.
 */
package com.jp.tab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import standin.Console;

final class TestServer implements AutoCloseable {
    final Path folder;
    final Console console;
    final JPTab plugin;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts with the stand-in plug-ins not named in without; files are a name and its text in turn, put in plugins/JPTab first. */
    private TestServer(List<String> without, String... files) throws Exception {
        folder = Files.createTempDirectory("jptab");
        for (int i = 0; i + 1 < files.length; i += 2) write(files[i], files[i + 1]);
        console = new Console(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (JPTab) console.start(new File("target/classes"), without);
        run("wait 1");
    }

    static TestServer start(String... files) throws Exception {
        return new TestServer(List.of(), files);
    }

    static TestServer without(List<String> plugins, String... files) throws Exception {
        return new TestServer(plugins, files);
    }

    /** Runs the lines as typed into the console (wait N runs N ticks) and returns what they printed. */
    String run(String... lines) {
        out.reset();
        for (String line : lines) {
            for (int tick = console.line(line); tick > 0; tick--) console.server.tick();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    Path file(String name) {
        return folder.resolve("plugins/JPTab").resolve(name);
    }

    String read(String name) throws IOException {
        return Files.readString(file(name));
    }

    void write(String name, String text) throws IOException {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    @Override
    public void close() {
        console.stop();
        try (Stream<Path> paths = Files.walk(folder)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
