package dev.renlarel.shtreimel.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Loader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The claim guard where the loader matters: the mod's Fabric entrypoint, commands and block-break callback. */
class FabricGuardTest {

    static ServerFixture server;

    @BeforeAll
    static void start() throws Exception {
        server = ServerFixture.start(Loader.FABRIC, null);
        server.tick(5);
    }

    @Test
    void theCommandAnswersFromTheConsole() throws Exception {
        String out = server.run("/shtreimel guard status");
        assertTrue(out.startsWith("Shtreimel claim guard: ON"), out);
    }

    @Test
    void breakingAParkedShipIsDeniedToAStrangerAndAllowedToTheClaimOwner() throws Exception {
        server.ship("skiff", 100, 64, 100, 3);
        server.run("claim ftbchunks alice " + (100 >> 4) + " " + (100 >> 4));
        server.run("join alice 0 64 0");
        server.run("join bob 0 64 0");
        server.tick(1);

        String out = server.run("break bob 101 65 101");
        assertTrue(out.contains("[bob] Blocked: this ship is parked in alice's claim") && out.endsWith("break denied"), out);
        assertEquals("break allowed", server.run("break alice 101 65 101"));
    }
}
