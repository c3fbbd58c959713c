package dev.renlarel.shtreimel.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Frozen ships and occupancy history outlive a restart: the host's main run twice on one world, as two processes. */
class RestartTest {

    /**
     * The second run gets no join and no freeze, so the frozen ship and bob's visit can only come
     * from what the first run left in the world.
     */
    @Test
    void frozenShipsAndOccupancyHistoryAreBackAfterARestart() throws Exception {
        Path world = Files.createTempDirectory("shtreimel-restart");
        String first = runServer(world, """
                join bob 11.5 65 11.5 op 4
                ship keel 10 64 10 3 3 3
                wait 1
                as bob /shtreimel freeze nearest
                wait 1
                stop
                """);
        Matcher assembled = Pattern.compile("Assembled ship keel (\\S+)").matcher(first);
        assertTrue(assembled.find(), first);
        String keel = assembled.group(1);
        assertTrue(first.contains("[bob] Frozen " + keel), first);

        // A push of 5 on z must not move the ship, because the freeze still holds after the
        // restart.
        String second = runServer(world, "/shtreimel freeze list\n"
                + "push keel 0 0 5\n"
                + "wait 1\n"
                + "/shtreimel info " + keel + "\n"
                + "/shtreimel who player bob\n"
                + "stop\n");
        assertTrue(second.contains("Frozen sub-levels: 1") && second.contains(keel), second);
        // The ship is 3 blocks from corner (10, 64, 10), so its centre is (11.5, 65.5, 11.5), the
        // spot where it was frozen.
        assertTrue(second.contains("pos=(11.5000, 65.5000, 11.5000)"), second);
        assertTrue(second.contains("Sub-levels bob has been on (newest first): 1") && second.contains("\"keel\""),
                second);
    }

    /** Starts the host on the world, feeds it the console lines, and returns its output once it has stopped. */
    private static String runServer(Path world, String console) throws Exception {
        // Each run starts a new JVM on the same class path. Nothing held in memory carries over,
        // only the world directory. Both output streams go to a log file beside that directory.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.StandInHost", "neoforge", world.toString())
                .redirectErrorStream(true)
                .redirectOutput(world.resolveSibling(world.getFileName() + ".log").toFile())
                .start();
        // Closing the stream ends console input once every line is written. The final "stop" line
        // shuts the server down.
        try (OutputStream in = process.getOutputStream()) {
            in.write(console.getBytes(StandardCharsets.UTF_8));
        }
        // A server that hangs is killed so it cannot outlive the test. Its log is still read, so
        // the failure message shows it.
        boolean exited = process.waitFor(60, TimeUnit.SECONDS);
        if (!exited) {
            process.destroyForcibly();
        }
        String out = Files.readString(world.resolveSibling(world.getFileName() + ".log"));
        assertTrue(exited, "the server did not stop:\n" + out);
        assertEquals(0, process.exitValue(), out);
        assertTrue(out.contains("Server stopped"), out);
        return out;
    }
}
