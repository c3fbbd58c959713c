package dev.renlarel.shtreimel.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Delete, audit queries, teleports and watches, as operators and players run them. */
class ManageJobsTest {

    /**
     * Shared server with nothing ticked at start. Each test uses its own area and names, and ticks
     * after its setup.
     */
    static ServerFixture server;

    @BeforeAll
    static void start() throws Exception {
        server = ServerFixture.neoForge();
    }

    private static ServerPlayer player(String name) {
        return server.server.getPlayerList().getPlayerByName(name);
    }

    @Test
    void deleteNeedsConfirmThenRemovesTheShip() throws Exception {
        // Level 3 may delete but not skip the confirm step (that takes level 4, as the console has).
        server.run("join Dana 1000 64 1000 op 3");
        UUID byUuid = server.ship("del_uuid", 1000, 64, 1200, 3);
        UUID byPos = server.ship("del_at", 1000, 64, 1400, 3);
        // Three blocks from Dana. The other two ships are 200 and 400 blocks away and gone by
        // then, so only this one is within 16.
        UUID nearest = server.ship("del_near", 1003, 64, 1003, 3);
        server.tick(2);

        String refused = server.run("as Dana /shtreimel delete uuid " + byUuid);
        assertTrue(refused.contains("requires --confirm"), refused);
        assertNotNull(server.subLevel(byUuid));

        String done = server.run("as Dana /shtreimel delete uuid " + byUuid + " --confirm");
        assertTrue(done.contains("Deleted sub-level uuid=" + byUuid), done);
        assertNull(server.subLevel(byUuid));

        // `at` takes a block of the ship where it lives, in its plot.
        LevelPlot plot = server.subLevel(byPos).getPlot();
        // Offsetting min X and Z by 1 lands inside the 3-wide footprint. y 64 is the bottom layer.
        assertTrue(server.run("as Dana /shtreimel delete at " + (plot.minBlockX() + 1) + " 64 " + (plot.minBlockZ() + 1)
                + " --confirm").contains("Deleted sub-level uuid=" + byPos));
        assertNull(server.subLevel(byPos));

        assertTrue(server.run("as Dana /shtreimel delete nearest 16 --confirm")
                .contains("Deleted sub-level uuid=" + nearest));
        assertNull(server.subLevel(nearest));
    }

    @Test
    void aPlayerWithoutThePermissionIsRefusedDelete() throws Exception {
        server.run("join Guest 2000 64 2000");
        UUID ship = server.ship("guarded", 2000, 64, 2010, 3);
        server.tick(2);

        String out = server.run("as Guest /shtreimel delete uuid " + ship + " --confirm");
        // Without the permission the command node is hidden, so Brigadier answers either as for an
        // unknown command or as for a bad argument.
        assertTrue(out.startsWith("[Guest] ") && (out.contains("Unknown or incomplete command")
                || out.contains("Incorrect argument")), out);
        assertNotNull(server.subLevel(ship));
    }

    @Test
    void auditQueriesFindTheDelete() throws Exception {
        server.run("join Audra 3000 64 3000 op 3");
        UUID ship = server.ship("audited", 3000, 64, 3010, 3);
        server.tick(2);
        server.run("as Audra /shtreimel delete uuid " + ship + " --confirm");

        // Matched up to the opening bracket only, since what follows the name isn't asserted.
        String line = "AUDIT delete result=ok issuer=Audra(";
        String tail = server.run("/shtreimel audit tail 20");
        assertTrue(tail.contains("Audit hits:") && tail.contains(line) && tail.contains(ship.toString()), tail);
        String since = server.run("/shtreimel audit since 1h");
        assertTrue(since.contains(line), since);
        String by = server.run("/shtreimel audit by Audra");
        // Only Audra's command line names her, hence exactly one hit.
        assertTrue(by.contains("Audit hits: 1") && by.contains(line), by);
        String byUuid = server.run("/shtreimel audit uuid " + ship);
        // The command's own line and the lifecycle removal line.
        assertTrue(byUuid.contains("Audit hits: 2") && byUuid.contains(line)
                && byUuid.contains("lifecycle.remove:removed"), byUuid);
        assertTrue(server.run("/shtreimel audit by Nobody").contains("No matching audit lines."));
    }

    @Test
    void tpToAShipForSelfAndAnotherPlayerThenBack() throws Exception {
        server.run("join Tess 4000 70 4000 op 2");
        server.run("join Tom 4005 70 4005");
        UUID ship = server.ship("destination", 4100, 64, 4100, 3);
        server.tick(2);
        var box = server.subLevel(ship).boundingBox();
        // Expected landing spot: the centre of the box in X and Z, two blocks above its top.
        Vec3 above = new Vec3((box.minX() + box.maxX()) / 2, box.maxY() + 2, (box.minZ() + box.maxZ()) / 2);

        String out = server.run("as Tess /shtreimel tp " + ship);
        assertTrue(out.contains("Teleported Tess to"), out);
        assertEquals(above, player("Tess").position());

        assertTrue(server.run("as Tess /shtreimel tp back").contains("Teleported back."));
        assertEquals(new Vec3(4000, 70, 4000), player("Tess").position());
        // Back is used up after one return.
        assertTrue(server.run("as Tess /shtreimel tp back").contains("No previous teleport recorded for you."));

        out = server.run("as Tess /shtreimel tp player Tom " + ship);
        assertTrue(out.contains("Teleported Tom to"), out);
        assertEquals(above, player("Tom").position());
        // Sending Tom leaves Tess where she was.
        assertEquals(new Vec3(4000, 70, 4000), player("Tess").position());
    }

    @Test
    void watchReportsAMovingShipUntilUnwatched() throws Exception {
        server.run("join Walt 5000 64 5000 op 2");
        UUID ship = server.ship("drifter", 5010, 64, 5010, 3);
        server.tick(2);
        ServerPlayer walt = player("Walt");

        String out = server.run("as Walt /shtreimel watch " + ship + " 60");
        assertTrue(out.contains("Watching") && out.contains(ship.toString()), out);
        server.run("push drifter 20 0 0");
        // Counts from here so earlier messages aren't taken as updates.
        int before = walt.receivedMessages().size();
        server.tick(10);
        long updates = walt.receivedMessages().subList(before, walt.receivedMessages().size()).stream()
                .filter(m -> m.getString().startsWith("[watch] uuid=" + ship)).count();
        assertTrue(updates >= 2, walt.receivedMessages().toString());

        assertTrue(server.run("as Walt /shtreimel unwatch " + ship).contains("Unwatched"));
        int after = walt.receivedMessages().size();
        server.tick(10);
        // The ship is still moving, so the silence below comes from unwatching, not from a ship at
        // rest.
        assertTrue(server.subLevel(ship).logicalPose().position().x > 5020, "the ship kept moving");
        assertEquals(after, walt.receivedMessages().size(), walt.receivedMessages().toString());
    }
}
