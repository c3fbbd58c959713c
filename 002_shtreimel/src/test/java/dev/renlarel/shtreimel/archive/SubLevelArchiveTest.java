package dev.renlarel.shtreimel.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.TestWorld;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Covers save, read, restore, verify, prune and path refusal on a fresh TestWorld for each test.
 */
class SubLevelArchiveTest {

    @RegisterExtension
    final TestWorld world = new TestWorld();

    /** A cube of stone with one bedrock corner, side blocks long, assembled into a ship. */
    private ServerSubLevel ship(int x, int side) {
        // All ships sit at y 64 and z 0, so callers keep them apart by x (0 and 100 below).
        ServerSubLevel ship = world.ship(x, 64, 0, side);
        // The plot's centre block at y 64 becomes bedrock, so the block map isn't uniform stone
        // and a misplaced state would show in the comparison.
        ship.getPlot().setBlockState(ship.getPlot().getCenterBlock(64), Blocks.BEDROCK.defaultBlockState());
        return ship;
    }

    /** Saves and waits for the write to finish; returns the archive id. */
    private String save(ServerSubLevel ship) {
        Path dir = SubLevelArchive.save(world.server, Level.OVERWORLD, ship, null);
        assertNotNull(dir);
        // Waits for the queued write, so read, verify and list see the files.
        OpsAsync.shutdown();
        // The archive id is the last component of the returned directory, as in
        // shtreimel/archives/<uuid>/<id>.
        return dir.getFileName().toString();
    }

    private static Map<BlockPos, BlockState> plotBlocks(ServerSubLevel ship) {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        int bx = ship.getPlot().minBlockX(), bz = ship.getPlot().minBlockZ();
        // Positions are rebased by the plot's min X and Z so plots placed elsewhere compare equal.
        // Y is not shifted.
        ship.getPlot().getBlocks().forEach((pos, state) -> blocks.put(pos.offset(-bx, 0, -bz), state));
        return blocks;
    }

    @Test
    void saveThenReadGivesBackTheSameBlocksAndPose() {
        ServerSubLevel ship = ship(0, 2);
        // A non-trivial rotation and offset, so a pose field that isn't saved or restored fails
        // the test.
        ship.logicalPose().orientation().rotateY(0.7);
        ship.logicalPose().position().add(3, 1, -2);
        String id = save(ship);

        SubLevelArchive.LoadedArchive loaded = SubLevelArchive.read(world.server, ship.getUniqueId(), id).orElseThrow();
        assertEquals(ship.logicalPose().orientation().y, loaded.meta().orientY());
        ServerSubLevel restored = (ServerSubLevel) world.container.getSubLevel(
                SubLevelArchive.applyOnTickThread(world.server, loaded, null, null, false).orElseThrow());

        assertEquals(plotBlocks(ship), plotBlocks(restored));
        assertEquals(ship.logicalPose().position(), restored.logicalPose().position());
        assertEquals(ship.logicalPose().orientation(), restored.logicalPose().orientation());
        // The rotation point lives in plot coordinates, so it moves with the plot in X and Z. If
        // the restored plot's minBlockX is 64 higher, its x grows by 64.
        Vector3d shift = new Vector3d(restored.getPlot().minBlockX() - ship.getPlot().minBlockX(), 0,
                restored.getPlot().minBlockZ() - ship.getPlot().minBlockZ());
        assertEquals(new Vector3d(ship.logicalPose().rotationPoint()).add(shift), restored.logicalPose().rotationPoint());
    }

    @Test
    void restoreKeepsTheUuidOnlyWhenAsked() {
        ServerSubLevel ship = ship(0, 1);
        UUID uuid = ship.getUniqueId();
        SubLevelArchive.LoadedArchive loaded = SubLevelArchive.read(world.server, uuid, save(ship)).orElseThrow();
        // Keeping the UUID is refused while the original still exists.
        assertTrue(SubLevelArchive.applyOnTickThread(world.server, loaded, null, null, true).isEmpty());
        world.container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);

        // Order matters here: the restore under a fresh UUID doesn't block the later restore that
        // keeps the original one.
        assertNotEquals(uuid, SubLevelArchive.applyOnTickThread(world.server, loaded, null, null, false).orElseThrow());
        assertEquals(uuid, SubLevelArchive.applyOnTickThread(world.server, loaded, null, null, true).orElseThrow());
        assertNotNull(world.container.getSubLevel(uuid));
    }

    @Test
    void verifyChecksThePlotAgainstItsRecordAndTheSizeLimit() throws IOException {
        // An edge of 12 gives 1728 blocks, enough for a compressed plot over 1024 bytes (checked
        // below), so the 1024-byte limit rejects it.
        ServerSubLevel ship = ship(0, 12);
        UUID uuid = ship.getUniqueId();
        String id = save(ship);
        Path plot = world.folder.resolve("shtreimel/archives/" + uuid + "/" + id + "/plot.nbt");
        assertTrue(Files.size(plot) > 1024);
        assertTrue(SubLevelArchive.verify(world.server, uuid, id).valid());

        TestWorld.config("shtreimel.archive.maxCompressedBytes", 1024);
        assertFalse(SubLevelArchive.verify(world.server, uuid, id).valid());
        assertTrue(SubLevelArchive.read(world.server, uuid, id).isEmpty());
        // The default limit is restored so the check after the bit flip fails only on the record.
        ShtreimelConfig.SPEC.acceptConfig(null);

        byte[] bytes = Files.readAllBytes(plot);
        // Flips one bit mid-file. The size stays the same, so only the check against the plot's
        // record can catch it.
        bytes[bytes.length / 2] ^= 1;
        Files.write(plot, bytes);
        assertFalse(SubLevelArchive.verify(world.server, uuid, id).valid());
    }

    @Test
    void pruneKeepsTheNewestWithinBothCaps() {
        ServerSubLevel a = ship(0, 1);
        ServerSubLevel b = ship(100, 1);
        // The save order makes the newest first: a3, a2, a1, b2, b1.
        String b1 = save(b), b2 = save(b), a1 = save(a), a2 = save(a), a3 = save(a);

        // The per-ship cap of 2 drops a1, and the total cap of 3 then drops b1. Swapping the
        // arguments would leave only two entries.
        SubLevelArchive.prune(world.server, 2, 3);
        // Prune runs asynchronously, so this waits before listing.
        OpsAsync.shutdown();

        // a1 is a third archive of a; b1 then falls past the total.
        assertEquals(List.of(a3, a2, b2),
                SubLevelArchive.list(world.server, null, 100).stream().map(SubLevelArchive.ArchiveEntry::archiveId).toList());
    }

    @Test
    void archiveIdWithAPathIsRefused() {
        ServerSubLevel ship = ship(0, 1);
        String id = save(ship);
        UUID other = UUID.randomUUID();
        // Under an unrelated UUID, this relative path would reach the real archive.
        String escaping = "../" + ship.getUniqueId() + "/" + id;

        // The real id reads, so an empty result below comes from the refusal and not from a
        // missing archive.
        assertTrue(SubLevelArchive.read(world.server, ship.getUniqueId(), id).isPresent());
        assertTrue(SubLevelArchive.read(world.server, other, escaping).isEmpty());
        SubLevelArchive.Verification refused = SubLevelArchive.verify(world.server, other, escaping);
        assertFalse(refused.valid());
        assertTrue(refused.message().startsWith("Invalid file name"), refused.message());
    }
}
