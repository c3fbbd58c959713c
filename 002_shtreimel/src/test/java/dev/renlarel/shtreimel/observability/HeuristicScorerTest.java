package dev.renlarel.shtreimel.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeuristicScorerTest {
    @TempDir
    Path world;
    private ServerLevel level;

    @BeforeEach
    void createWorld() {
        MinecraftServer server = new MinecraftServer(world);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        new ServerSubLevelContainer(level);
    }

    @AfterEach
    void reset() {
        ShtreimelConfig.SPEC.acceptConfig(null);
        SubLevelContainer.removeContainer(level);
    }

    /** A solid cube of stone with the given edge, assembled into a ship. */
    private ServerSubLevel ship(int x, int edge) {
        List<BlockPos> blocks = new ArrayList<>();
        for (int i = 0; i < edge * edge * edge; i++) {
            BlockPos pos = new BlockPos(x + i % edge, 64 + i / edge % edge, i / (edge * edge));
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            blocks.add(pos);
        }
        return SubLevelAssemblyHelper.assembleBlocks(level, blocks.get(0), blocks, null);
    }

    /** Every weight at 0, then the given weights. */
    private static void weights(Object... keyAndWeight) {
        Config config = Config.inMemory();
        for (var value : ShtreimelConfig.SPEC.getValues()) {
            if (value.getPath().contains("weights")) config.set(value.getPath(), 0.0);
        }
        for (int i = 0; i < keyAndWeight.length; i += 2) {
            config.set(List.of("shtreimel", "ranking", "weights", (String) keyAndWeight[i]), keyAndWeight[i + 1]);
        }
        ShtreimelConfig.SPEC.acceptConfig(config);
    }

    @Test
    void eachSignalIsDividedByItsSoftCapAndClamped() {
        assertEquals(0.5, HeuristicScorer.signal(5, 10, 1).normalized());
        assertEquals(1.0, HeuristicScorer.signal(25, 10, 1).normalized());
        assertEquals(0.0, HeuristicScorer.signal(-1, 10, 1).normalized());
        assertEquals(0.0, HeuristicScorer.signal(Double.NaN, 10, 1).normalized());
    }

    @Test
    void aZeroWeightLeavesTheSignalOutOfTheScore() {
        ServerSubLevel ship = ship(0, 4);
        ship.latestLinearVelocity.set(10, 0, 0); // half the default soft cap of 20
        weights("linearSpeed", 2.0);

        HeuristicScorer.Result result = HeuristicScorer.score(level, ship);
        assertEquals(0.5, result.loadIndex(), 1e-9);
        assertEquals(50, result.suspectScore());
        // Its value is not even read.
        assertEquals(0.0, result.signals().get("volume").raw());
    }

    @Test
    void bothScoresStayInRangeWhenSaturatedOrWeightless() {
        ServerSubLevel ship = ship(0, 2);
        ship.latestLinearVelocity.set(1e9, 0, 0);
        ship.latestAngularVelocity.set(0, 1e9, 0);
        weights("linearSpeed", 100.0, "angularSpeed", 100.0);
        HeuristicScorer.Result saturated = HeuristicScorer.score(level, ship);
        assertEquals(1.0, saturated.loadIndex());
        assertEquals(100, saturated.suspectScore());

        weights();
        HeuristicScorer.Result weightless = HeuristicScorer.score(level, ship);
        assertEquals(0.0, weightless.loadIndex());
        assertEquals(0, weightless.suspectScore());
    }

    @Test
    void aLargerBodyScoresAHigherLoadIndex() {
        double small = HeuristicScorer.score(level, ship(0, 2)).loadIndex();
        double large = HeuristicScorer.score(level, ship(20, 6)).loadIndex();
        assertTrue(large > small, large + " > " + small);
        assertTrue(Double.isFinite(large) && large <= 1.0);
    }
}
