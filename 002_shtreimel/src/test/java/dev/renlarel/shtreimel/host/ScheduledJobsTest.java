package dev.renlarel.shtreimel.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renlarel.shtreimel.TestWorld;

import host.Loader;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Only the override test carries an order. Unannotated tests get Order.DEFAULT, so DEFAULT + 1
 * runs after them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScheduledJobsTest {

    static ServerFixture server;
    /** What the server logged: the console logger writes to standard error. */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        // Output still reaches the real standard error while a copy is kept for loggedLine. Each
        // write goes to both streams under one lock.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                err.write(b);
                log.write(b);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                log.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
        // One-second intervals and a tiny EWMA threshold make the snapshot writer and the lag scan
        // fire well inside await's 10 seconds.
        server = ServerFixture.start(Loader.NEOFORGE, """
                [shtreimel.snapshots]
                intervalSeconds = 1
                [shtreimel.lag]
                ewmaThresholdMs = 0.1
                scanCooldownSeconds = 1
                """);
    }

    /** The first logged line holding every part, or null. */
    static String loggedLine(String... parts) {
        return log.toString(StandardCharsets.UTF_8).lines()
                .filter(line -> Stream.of(parts).allMatch(line::contains)).findFirst().orElse(null);
    }

    @Test
    void snapshotsAreWrittenOnTheConfiguredInterval() throws Exception {
        UUID hulk = server.ship("hulk", 100, 64, 100, 3);
        Path dir = server.world.resolve("shtreimel/snapshots");
        // A snapshot file can be read while it is still being written. A read that fails counts as
        // "not yet" and keeps await polling.
        server.await(() -> snapshots(dir).stream().anyMatch(file -> {
            try {
                return Files.readString(file).contains(hulk.toString());
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    void lagDetectorNamesTheSuspectOfAHotDimension() throws Exception {
        UUID ferry = server.ship("ferry", 200, 64, 200, 3);
        server.await(() -> loggedLine("lag suspect", "uuid=" + ferry) != null);
        // await has already seen this line, so it is not null here.
        String line = loggedLine("lag suspect", "uuid=" + ferry);
        assertTrue(line.contains("shtreimel.lag") && line.contains("dim=minecraft:overworld")
                && line.contains("name=\"ferry\""), line);
    }

    /**
     * Runs last and turns the global switch off for good: the overworld's test above needs the physics time of the
     * first ticks. The override is for the End, so the overworld still runs on the config alone.
     */
    @Test
    @Order(Order.DEFAULT + 1)
    void aDimensionOverrideTurnsTheDetectorOnWhenTheGlobalSwitchIsOff() throws Exception {
        Files.createDirectories(server.world.resolve("shtreimel"));
        Files.writeString(server.world.resolve("shtreimel/dimension-overrides.json"),
                "{\"minecraft:the_end\": {\"lag.enabled\": true, \"lag.ewmaThresholdMs\": 0.001}}");
        // The override file is written before the global switch goes off. With lag disabled
        // everywhere, only the End can report a suspect.
        TestWorld.config("shtreimel.lag.enabled", false, "shtreimel.lag.scanCooldownSeconds", 1);
        String out = server.run("ship yawl 300 64 300 3 3 3 minecraft:the_end");
        // The new ship's UUID is the last word of the command's output, as in ServerFixture.ship.
        String yawl = out.substring(out.lastIndexOf(' ') + 1).trim();
        server.await(() -> loggedLine("lag suspect", "dim=minecraft:the_end", "uuid=" + yawl) != null);
    }

    /**
     * A missing directory or a failed listing gives an empty list, so callers keep waiting instead
     * of failing.
     */
    static List<Path> snapshots(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.getFileName().toString().startsWith("snapshot-")).toList();
        } catch (Exception e) {
            return List.of();
        }
    }
}
