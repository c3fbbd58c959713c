package dev.renlarel.shtreimel.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renlarel.shtreimel.guard.ShipOwnership;

import host.StandInHost;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The claim guard on NeoForge: its runbook commands, parked-ship protection and adoption of ownerless ships. */
class GuardJobsTest {

    /**
     * Shared server: each test uses its own coordinates and player names so their ships and claims
     * don't overlap.
     */
    static ServerFixture server;

    @BeforeAll
    static void start() throws Exception {
        server = ServerFixture.neoForge();
        server.tick(5);
    }

    @Test
    void statusShowsTheSwitchAndTheClaimMods() throws Exception {
        String out = server.run("/shtreimel guard status");
        assertTrue(out.contains("Shtreimel claim guard: ON"), out);
        assertTrue(out.contains("FTB Chunks: active"), out);
        assertTrue(out.contains("parked ships on"), out);
    }

    @Test
    void hooksReportThatNoMixinIsApplied() throws Exception {
        String out = server.run("/shtreimel guard hooks");
        assertTrue(out.startsWith("Claim guard hooks: 0 active, "), out);
        assertTrue(out.contains("missing  machine block changes (setBlock)"), out);
        // No line starts with "  active  ", so no hook is listed as active.
        assertFalse(out.contains("\n  active  "), out);
    }

    @Test
    void breakingAParkedShipIsDeniedToAStrangerAndListedInDenials() throws Exception {
        assertParkedShipGuarded(server);
        String out = server.run("/shtreimel guard denials");
        assertTrue(out.contains("guard.deny") && out.contains("bob") && out.contains("alice"), out);
    }

    /** Parks a ship in alice's claim: bob may not break its blocks, alice may. The Fabric test runs it too. */
    static void assertParkedShipGuarded(ServerFixture server) throws Exception {
        // A 3-edge cube spans 100..102 on each axis, so block 101, 65, 101 is part of the ship.
        server.ship("skiff", 100, 64, 100, 3);
        // Chunk coordinates: 100 >> 4 = 6.
        server.run("claim ftbchunks alice " + (100 >> 4) + " " + (100 >> 4));
        // Both players join at the origin, away from the claim. Breaks are issued by name.
        server.run("join alice 0 64 0");
        server.run("join bob 0 64 0");
        server.tick(1);

        String out = server.run("break bob 101 65 101");
        assertTrue(out.contains("[bob] Blocked: this ship is parked in alice's claim") && out.endsWith("break denied"), out);
        assertEquals("break allowed", server.run("break alice 101 65 101"));
    }

    @Test
    void checkDescribesTheShipAndTheClaimUnderIt() throws Exception {
        UUID ship = server.ship("barge", 400, 64, 400, 3);
        // 400 >> 4 = 25.
        server.run("claim ftbchunks gina " + (400 >> 4) + " " + (400 >> 4));
        server.tick(1);

        String out = server.run("/shtreimel guard check " + ship);
        // Fixture ships start with no owner.
        assertTrue(out.contains("owner: none recorded"), out);
        assertTrue(out.contains("aboard: nobody"), out);
        assertTrue(out.contains("under it (ftb): claim of gina") && out.contains("NOT trusted"), out);
    }

    @Test
    void testNamesTheClaimAndWhetherThePlayerIsTrusted() throws Exception {
        // Chunk 31 covers blocks 496..511, so 500 is inside the claim, and 600 (chunk 37) is
        // wilderness.
        server.run("claim ftbchunks hank 31 31");
        server.run("join ivan 500 64 500 op 2");
        server.tick(1);

        String out = server.run("as ivan /shtreimel guard test 500 64 500");
        assertTrue(out.contains("ftb: claim of hank") && out.contains("you are NOT trusted"), out);
        out = server.run("/shtreimel guard test 500 64 500");
        // The console is not a player, so no trust line is printed.
        assertTrue(out.contains("ftb: claim of hank") && !out.contains("trusted"), out);
        assertTrue(server.run("/shtreimel guard test 600 64 600").contains("ftb: wilderness"));
    }

    @Test
    void ownerSetAndClearRewriteTheShipsRecord() throws Exception {
        UUID id = server.ship("dinghy", 700, 64, 700, 3);
        server.run("join jane 0 64 0");

        String out = server.run("/shtreimel guard owner " + id + " set jane");
        assertTrue(out.contains("is now jane"), out);
        ShipOwnership.Owner owner = ShipOwnership.read(server.subLevel(id));
        assertEquals(StandInHost.uuidOf("jane"), owner.owner());
        // "admin" marks an owner set by command. The adoption test expects "adopted".
        assertTrue(server.run("/shtreimel guard owner " + id).contains(": jane (admin"));

        out = server.run("/shtreimel guard owner " + id + " clear");
        assertTrue(out.contains("Cleared the owner of " + id), out);
        assertNull(ShipOwnership.read(server.subLevel(id)));
    }

    @Test
    void theFirstPlayerToBoardAnOwnerlessShipAdoptsIt() throws Exception {
        UUID id = server.ship("stray", 800, 64, 800, 3);
        assertNull(ShipOwnership.read(server.subLevel(id)));

        // Joins standing on top of the cube (800..802, top face at y 67), near its centre.
        server.run("join kate 801.5 67 801.5");
        server.tick(20);

        assertTrue(server.run("/shtreimel guard owner " + id).contains(": kate (adopted"));
        assertEquals(StandInHost.uuidOf("kate"), ShipOwnership.read(server.subLevel(id)).owner());
    }
}
