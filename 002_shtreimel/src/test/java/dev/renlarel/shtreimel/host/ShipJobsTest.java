package dev.renlarel.shtreimel.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.Loader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Freeze, archive, force profiles, occupancy and the speed governor on ships of one server (NeoForge). */
class ShipJobsTest {

    /**
     * All tests share one server, so each places its ship at its own coordinate (1000, 2000, …) to
     * keep them apart.
     */
    static ServerFixture server;

    @BeforeAll
    static void start() throws Exception {
        // Sampling occupancy every tick lets "who" see alice after 3 ticks. maxPerUuid = 1 is what
        // prune cuts to. The speed cap of 5 is what the governor test expects.
        server = ServerFixture.start(Loader.NEOFORGE, """
                [shtreimel.occupancy]
                sampleIntervalTicks = 1
                [shtreimel.archive]
                maxPerUuid = 1
                [shtreimel.safety.speed]
                maxLinearSpeed = 5.0
                """);
    }

    @Test
    void frozenShipStaysPutAndMovesOnceUnfrozen() throws Exception {
        UUID ice = server.ship("ice", 1000, 64, 1000, 3);
        assertTrue(server.run("/shtreimel freeze " + ice).contains("Frozen " + ice));
        // A copy, so ticks after this line cannot change the value compared against.
        Vector3d pinned = new Vector3d(server.subLevel(ice).logicalPose().position());
        server.run("push ice 0 0 3");
        server.tick(20);
        assertEquals(pinned, server.subLevel(ice).logicalPose().position());
        assertTrue(server.run("/shtreimel freeze list").contains(ice.toString()));

        assertTrue(server.run("/shtreimel unfreeze " + ice).contains("Unfrozen " + ice));
        assertTrue(server.run("/shtreimel freeze list").contains("No sub-levels frozen."));
        server.run("push ice 0 0 3");
        server.tick(20);
        // Once unfrozen, the same push of 3 on z moves the ship exactly 3.
        assertEquals(pinned.z + 3, server.subLevel(ice).logicalPose().position().z, 1e-6);
    }

    @Test
    void archiveSavesListsVerifiesPrunesAndRestoresAtAPosition() throws Exception {
        UUID crate = server.ship("crate", 2000, 64, 2000, 3);
        // Each save waits for its meta.nbt, so both archives exist on disk before listing.
        String first = save(crate);
        String second = save(crate);
        String list = server.run("/shtreimel archive list " + crate);
        assertTrue(list.contains("Archives for " + crate + ": 2") && list.contains(first) && list.contains(second), list);
        String verify = server.run("/shtreimel archive verify " + crate + " " + second);
        assertTrue(verify.contains("Archive verified: " + second + " bytes="), verify);

        // maxPerUuid = 1: the older archive goes.
        assertTrue(server.run("/shtreimel archive prune").contains("Prune queued (perUuid=1"));
        Path archives = server.world.resolve("shtreimel/archives/" + crate);
        // Prune runs in the background, so wait for the older archive's directory to go.
        server.await(() -> !Files.exists(archives.resolve(first)));
        list = server.run("/shtreimel archive list " + crate);
        assertTrue(list.contains(": 1") && list.contains(second) && !list.contains(first), list);

        // The original is still loaded, so the restore takes a new UUID.
        assertTrue(server.run("/shtreimel archive restore " + crate + " " + second
                + " minecraft:overworld at 2100 70 2100").contains("Restore queued"));
        // The copy is told apart from the original by its name plus a different UUID.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(server.server.overworld());
        server.await(() -> container.getAllSubLevels().stream()
                .anyMatch(s -> "crate".equals(s.getName()) && !s.getUniqueId().equals(crate)));
        ServerSubLevel copy = container.getAllSubLevels().stream()
                .filter(s -> "crate".equals(s.getName()) && !s.getUniqueId().equals(crate)).findFirst().orElseThrow();
        BoundingBox3dc box = copy.boundingBox();
        // Restoring at block (2100, 70, 2100) centres the 3-block ship at 2100.5 and 70.5. A
        // half-extent of 1.5 gives a box from 2099 to 2102, and minY 69.
        assertEquals(new Vector3d(2100.5, 70.5, 2100.5), copy.logicalPose().position());
        assertEquals(2099, box.minX(), 1e-6);
        assertEquals(69, box.minY(), 1e-6);
        assertEquals(2102, box.maxZ(), 1e-6);
    }

    /** Saves an archive of the ship and waits until its files are written; returns its id. */
    private static String save(UUID ship) throws Exception {
        String out = server.run("/shtreimel archive save " + ship);
        assertTrue(out.startsWith("Queued archive: "), out);
        // The archive id is the first word after the prefix.
        String id = out.substring("Queued archive: ".length()).split("\\s+")[0];
        Path meta = server.world.resolve("shtreimel/archives/" + ship + "/" + id + "/meta.nbt");
        server.await(() -> Files.exists(meta));
        return id;
    }

    @Test
    void forceProfileSamplesAThrustingShip() throws Exception {
        UUID rocket = server.ship("rocket", 3000, 64, 3000, 3);
        // The thrust is constant, so after 10 ticks there are 10 samples and the average equals
        // the maximum, 27.
        server.run("thrust rocket 27 0 0");
        assertTrue(server.run("/shtreimel forces start " + rocket + " 30")
                .contains("Started force profile for " + rocket + " (30s)."));
        server.tick(10);
        String show = server.run("/shtreimel forces show " + rocket);
        assertTrue(show.contains("physicsSamples=10 groups=1 state=ACTIVE"), show);
        assertTrue(show.contains("sable:propulsion") && show.contains("samples=10")
                && show.contains("force(avg/max)=27.000/27.000"), show);

        assertTrue(server.run("/shtreimel forces stop " + rocket).contains("Stopped force profile for " + rocket));
        // Ticks after the stop must not add samples, so the count stays at 10.
        server.tick(5);
        show = server.run("/shtreimel forces show " + rocket);
        assertTrue(show.contains("physicsSamples=10 groups=1 state=STOPPED"), show);
    }

    @Test
    void whoShowsThePlayerAboardThenTheirHistory() throws Exception {
        UUID deck = server.ship("deck", 4000, 64, 4000, 3);
        // (4001.5, 65, 4001.5) lies within the ship spanning 4000 to 4003 on each axis.
        server.run("join alice 4001.5 65 4001.5");
        server.tick(3);
        String live = server.run("/shtreimel who " + deck);
        assertTrue(live.contains("inside bbox: 1 (alice)") && live.contains("tracking:    1 (alice)")
                && live.contains("last aboard: alice aboard now"), live);
        String recent = server.run("/shtreimel who recent " + deck);
        assertTrue(recent.contains("(newest first): 1") && recent.contains("alice  aboard now"), recent);

        // 4050 is far outside the box, so this closes alice's visit.
        server.run("move alice 4050 65 4050");
        server.tick(3);
        assertTrue(server.run("/shtreimel who " + deck).contains("inside bbox: 0 ()"));
        String visits = server.run("/shtreimel who player alice");
        assertTrue(visits.contains("Sub-levels alice has been on (newest first): 1")
                && visits.contains(deck.toString()) && visits.contains("\"deck\"") && visits.contains(" ago"), visits);
        assertFalse(visits.contains("aboard now"), visits);
    }

    @Test
    void safetyGovernorHoldsAShipAtTheSpeedLimit() throws Exception {
        UUID bullet = server.ship("bullet", 5000, 64, 5000, 3);
        // The push has magnitude sqrt(40² + 30²) = 50. The governor scales it down to 5 and keeps
        // the direction, so the z share stays 30 / 50 = 0.6.
        server.run("push bullet 40 0 30");
        server.tick(2);
        ServerSubLevel ship = server.subLevel(bullet);
        assertEquals(5.0, ship.latestLinearVelocity.length(), 1e-9);
        assertEquals(0.6, ship.latestLinearVelocity.z / ship.latestLinearVelocity.length(), 1e-9);
    }
}
