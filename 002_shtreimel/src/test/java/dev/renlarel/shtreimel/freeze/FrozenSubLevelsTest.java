package dev.renlarel.shtreimel.freeze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrozenSubLevelsTest {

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
        FrozenSubLevels.unbind();
        ShtreimelConfig.SPEC.acceptConfig(null);
        SubLevelContainer.removeContainer(level);
    }

    private ServerSubLevel ship(int x) {
        BlockPos pos = new BlockPos(x, 64, 0);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        return SubLevelAssemblyHelper.assembleBlocks(level, pos, List.of(pos), null);
    }

    @Test
    void frozenShipHoldsItsPinnedPoseThroughAPhysicsStep() {
        ServerSubLevel ship = ship(0);
        Vector3d pinned = new Vector3d(ship.logicalPose().position());
        assertTrue(FrozenSubLevels.freeze(ship, Level.OVERWORLD));
        ship.latestLinearVelocity.set(5, 0, 0);

        FrozenSubLevels.onPrePhysicsTick(container.physicsSystem());
        container.physicsSystem().tick(container);

        assertEquals(pinned, ship.logicalPose().position());
    }

    @Test
    void freezeRefusesPastTheCapOfADimension() {
        Config config = Config.inMemory();
        config.set("shtreimel.freeze.maxConcurrent", 2);
        ShtreimelConfig.SPEC.acceptConfig(config);

        assertTrue(FrozenSubLevels.freeze(ship(0), Level.OVERWORLD));
        assertTrue(FrozenSubLevels.freeze(ship(2), Level.OVERWORLD));
        assertFalse(FrozenSubLevels.freeze(ship(4), Level.OVERWORLD));
    }

    @Test
    void stateFileEndsWithTheLastStateAndIsReadBackOnTheNextServer() throws IOException {
        FrozenSubLevels.bind(server);
        ServerSubLevel a = ship(0);
        ServerSubLevel b = ship(2);
        ServerSubLevel c = ship(4);
        FrozenSubLevels.freeze(a, Level.OVERWORLD);
        FrozenSubLevels.freeze(b, Level.OVERWORLD);
        FrozenSubLevels.freeze(c, Level.OVERWORLD);
        FrozenSubLevels.unfreeze(a.getUniqueId());
        FrozenSubLevels.onPermanentRemoval(c.getUniqueId());
        // Waits for the queued writes.
        OpsAsync.shutdown();

        String onDisk = Files.readString(world.resolve("shtreimel/state/frozen.json"));
        assertEquals(Set.of(b.getUniqueId()), FrozenStateJson.fromJson(onDisk).keySet());

        FrozenSubLevels.unbind();
        FrozenSubLevels.bind(new MinecraftServer(world));
        assertEquals(Set.of(b.getUniqueId()), FrozenSubLevels.snapshot().keySet());
    }
}
