package dev.renlarel.shtreimel.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renlarel.shtreimel.util.OpsAsync;

import host.Loader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.CrashReport;
import net.minecraft.ReportType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dump, snapshot diff, crash header, history and lag autotune on one NeoForge server.
 */
class ObservabilityJobsTest {

    static ServerFixture server;

    @BeforeAll
    static void start() throws Exception {
        // The autotuner samples every 5 seconds of wall time at the quickest.
        server = ServerFixture.start(Loader.NEOFORGE, "[shtreimel.lag.autotune]\nsampleIntervalSeconds = 5\n");
    }

    /** Runs {@code /shtreimel dump} and waits for the snapshot file it names. */
    static Path dump() throws Exception {
        String out = server.run("/shtreimel dump");
        assertTrue(out.contains("Snapshot queued: "), out);
        // 17 is the length of "Snapshot queued: ".
        Path file = Path.of(out.substring(out.indexOf("Snapshot queued: ") + 17).trim());
        // The file can exist before the write finishes, so this also waits for the snapshot write
        // to leave flight.
        server.await(() -> Files.exists(file) && !OpsAsync.isInFlight("snapshot.write"));
        return file;
    }

    @Test
    void dumpWritesTheShipsWithTheirScores() throws Exception {
        UUID raft = server.ship("raft", 100, 64, 100, 3);
        server.tick(2);
        Path file = dump();
        assertTrue(file.startsWith(server.world.resolve("shtreimel/snapshots")), file.toString());
        String json = Files.readString(file);
        assertTrue(json.contains("\"uuid\":\"" + raft + "\",\"name\":\"raft\""), json);
        assertTrue(json.contains("\"suspectScore\":"), json);
    }

    @Test
    void snapshotDiffReportsTheShipThatSpedOff() throws Exception {
        UUID skiff = server.ship("skiff", 200, 64, 200, 3);
        server.tick(2);
        Path before = dump();
        server.run("push skiff 40 0 0");
        // Ten ticks after the push, so the second snapshot shows the ship moved.
        server.tick(10);
        Path after = dump();
        String out = server.run("/shtreimel snapshot diff " + before.getFileName() + " " + after.getFileName() + " 1");
        assertTrue(out.contains("appeared=0  disappeared=0  changed=1"), out);
        assertTrue(out.contains("^ [minecraft:overworld] ") && out.contains(skiff.toString()), out);
    }

    @Test
    void crashHeaderShowsInTheCommandAndInACrashReport() throws Exception {
        UUID barge = server.ship("barge", 300, 64, 300, 3);
        server.tick(2);
        String out = server.run("/shtreimel debug crash-header");
        assertTrue(out.contains("-- Shtreimel snapshot --") && out.contains(barge.toString()), out);
        assertTrue(out.contains("synthesized friendly report contains '-- Shtreimel snapshot --': true"), out);
        // A crash report built directly shows the header is added to any report, not only to the
        // command's output.
        String report = CrashReport.forThrowable(new RuntimeException("test crash"), "Test")
                .getFriendlyReport(ReportType.CRASH);
        assertTrue(report.contains("-- Shtreimel snapshot --") && report.contains(barge.toString()), report);
    }

    @Test
    void historyShowsTheShipAddedAndRemoved() throws Exception {
        UUID dinghy = server.ship("dinghy", 400, 64, 400, 3);
        server.tick(2);
        String out = server.run("/shtreimel history " + dinghy);
        assertTrue(out.contains("ADDED") && out.contains("uuid=" + dinghy), out);
        server.run("/shtreimel delete uuid " + dinghy + " --confirm");
        server.tick(2);
        out = server.run("/shtreimel history " + dinghy);
        assertTrue(out.contains("REMOVED") && out.contains("reason=REMOVED"), out);
    }

    @Test
    void lagAutotuneRecommendsOnceItHasSamples() throws Exception {
        server.ship("tug", 500, 64, 500, 3);
        String out = "";
        // A 40-second budget leaves room for several 5-second samples.
        long end = System.currentTimeMillis() + 40_000;
        while (!out.contains("lag.ewmaThresholdMs") && System.currentTimeMillis() < end) {
            server.tick(1);
            // The sampler runs on wall time, so ticking alone would not advance it.
            Thread.sleep(50);
            out = server.run("/shtreimel lag autotune");
        }
        assertTrue(out.contains("\"minecraft:overworld\": { \"lag.ewmaThresholdMs\": "), out);
        assertTrue(out.contains("samples=") && out.contains("p95="), out);
    }
}
