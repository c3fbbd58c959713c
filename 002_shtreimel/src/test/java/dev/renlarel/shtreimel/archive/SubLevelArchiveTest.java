package dev.renlarel.shtreimel.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubLevelArchiveTest {

    @TempDir
    Path world;

    private MinecraftServer server;
    private ServerLevel level;
    private ServerSubLevelContainer container;

    @BeforeEach
    void createWorld() {
        server = new MinecraftServer(world);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        container = new ServerSubLevelContainer(level);
    }

    @AfterEach
    void reset() {
        ShtreimelConfig.SPEC.acceptConfig(null);
        SubLevelContainer.removeContainer(level);
    }

    /** A cube of stone with one bedrock corner, side blocks long, assembled into a ship. */
    private ServerSubLevel ship(int x, int side) {
        List<BlockPos> blocks = new ArrayList<>();
        for (int i = 0; i < side * side * side; i++) {
            BlockPos pos = new BlockPos(x + i % side, 64 + i / side % side, i / (side * side));
            level.setBlock(pos, (i == 0 ? Blocks.BEDROCK : Blocks.STONE).defaultBlockState(), 3);
            blocks.add(pos);
        }
        return SubLevelAssemblyHelper.assembleBlocks(level, blocks.get(0), blocks, null);
    }

    /** Saves and waits for the write to finish; returns the archive id. */
    private String save(ServerSubLevel ship) {
        Path dir = SubLevelArchive.save(server, Level.OVERWORLD, ship, null);
        assertNotNull(dir);
        OpsAsync.shutdown();
        return dir.getFileName().toString();
    }

    private static Map<BlockPos, BlockState> plotBlocks(ServerSubLevel ship) {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        int bx = ship.getPlot().minBlockX(), bz = ship.getPlot().minBlockZ();
        ship.getPlot().getBlocks().forEach((pos, state) -> blocks.put(pos.offset(-bx, 0, -bz), state));
        return blocks;
    }

    @Test
    void saveThenReadGivesBackTheSameBlocksAndPose() {
        ServerSubLevel ship = ship(0, 2);
        ship.logicalPose().orientation().rotateY(0.7);
        ship.logicalPose().position().add(3, 1, -2);
        String id = save(ship);

        SubLevelArchive.LoadedArchive loaded = SubLevelArchive.read(server, ship.getUniqueId(), id).orElseThrow();
        assertEquals(ship.logicalPose().orientation().y, loaded.meta().orientY());
        ServerSubLevel restored = (ServerSubLevel) container.getSubLevel(
                SubLevelArchive.applyOnTickThread(server, loaded, null, null, false).orElseThrow());

        assertEquals(plotBlocks(ship), plotBlocks(restored));
        assertEquals(ship.logicalPose().position(), restored.logicalPose().position());
        assertEquals(ship.logicalPose().orientation(), restored.logicalPose().orientation());
        Vector3d shift = new Vector3d(restored.getPlot().minBlockX() - ship.getPlot().minBlockX(), 0,
                restored.getPlot().minBlockZ() - ship.getPlot().minBlockZ());
        assertEquals(new Vector3d(ship.logicalPose().rotationPoint()).add(shift), restored.logicalPose().rotationPoint());
    }

    @Test
    void restoreKeepsTheUuidOnlyWhenAsked() {
        ServerSubLevel ship = ship(0, 1);
        UUID uuid = ship.getUniqueId();
        SubLevelArchive.LoadedArchive loaded = SubLevelArchive.read(server, uuid, save(ship)).orElseThrow();
        container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);

        assertNotEquals(uuid, SubLevelArchive.applyOnTickThread(server, loaded, null, null, false).orElseThrow());
        assertEquals(uuid, SubLevelArchive.applyOnTickThread(server, loaded, null, null, true).orElseThrow());
        assertNotNull(container.getSubLevel(uuid));
    }

    @Test
    void verifyChecksThePlotAgainstItsRecordAndTheSizeLimit() throws IOException {
        ServerSubLevel ship = ship(0, 12);
        UUID uuid = ship.getUniqueId();
        String id = save(ship);
        Path plot = world.resolve("shtreimel/archives/" + uuid + "/" + id + "/plot.nbt");
        assertTrue(Files.size(plot) > 1024);
        assertTrue(SubLevelArchive.verify(server, uuid, id).valid());

        Config config = Config.inMemory();
        config.set("shtreimel.archive.maxCompressedBytes", 1024);
        ShtreimelConfig.SPEC.acceptConfig(config);
        assertFalse(SubLevelArchive.verify(server, uuid, id).valid());
        assertTrue(SubLevelArchive.read(server, uuid, id).isEmpty());
        ShtreimelConfig.SPEC.acceptConfig(null);

        byte[] bytes = Files.readAllBytes(plot);
        bytes[bytes.length / 2] ^= 1;
        Files.write(plot, bytes);
        assertFalse(SubLevelArchive.verify(server, uuid, id).valid());
    }

    @Test
    void pruneKeepsTheNewestWithinBothCaps() {
        ServerSubLevel a = ship(0, 1);
        ServerSubLevel b = ship(100, 1);
        String b1 = save(b), b2 = save(b), a1 = save(a), a2 = save(a), a3 = save(a);

        SubLevelArchive.prune(server, 2, 3);
        OpsAsync.shutdown();

        // a1 is a third archive of a; b1 then falls past the total.
        assertEquals(List.of(a3, a2, b2),
                SubLevelArchive.list(server, null, 100).stream().map(SubLevelArchive.ArchiveEntry::archiveId).toList());
    }

    @Test
    void archiveIdWithAPathIsRefused() {
        ServerSubLevel ship = ship(0, 1);
        String id = save(ship);
        UUID other = UUID.randomUUID();
        String escaping = "../" + ship.getUniqueId() + "/" + id;

        assertTrue(SubLevelArchive.read(server, ship.getUniqueId(), id).isPresent());
        assertTrue(SubLevelArchive.read(server, other, escaping).isEmpty());
        SubLevelArchive.Verification refused = SubLevelArchive.verify(server, other, escaping);
        assertFalse(refused.valid());
        assertTrue(refused.message().startsWith("Invalid file name"), refused.message());
    }
}
