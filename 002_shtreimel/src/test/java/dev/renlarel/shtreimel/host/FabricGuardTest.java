package dev.renlarel.shtreimel.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Loader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The claim guard where the loader matters: the mod's Fabric entrypoint, commands and block-break callback. */
class FabricGuardTest {

    /**
     * One server for the class, started once. Tests share its state.
     */
    static ServerFixture server;

    @BeforeAll
    static void start() throws Exception {
        // Null passes no extra config text (compare the autotune test).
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
        // Same body as the NeoForge test, so both loaders must behave alike.
        GuardJobsTest.assertParkedShipGuarded(server);
    }
}
