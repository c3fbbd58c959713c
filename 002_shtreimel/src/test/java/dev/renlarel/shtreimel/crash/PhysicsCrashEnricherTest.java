package dev.renlarel.shtreimel.crash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.CrashReportCategory;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhysicsCrashEnricherTest {

    @TempDir
    Path world;

    @Test
    void writesTheSystemsDimensionStepStateAndSubLevels() {
        MinecraftServer server = new MinecraftServer(world);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        ServerSubLevelContainer container = new ServerSubLevelContainer(level);
        try {
            BlockPos pos = new BlockPos(0, 64, 0);
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(level, pos, List.of(pos), null);

            CrashReportCategory category = new CrashReportCategory("Sable physics system");
            PhysicsCrashEnricher.enrich(category, container.physicsSystem());

            Map<String, String> details = category.getDetails();
            assertEquals("minecraft:overworld", details.get("Shtreimel dimension"));
            assertTrue(details.get("Shtreimel step").startsWith("paused=false"), details.get("Shtreimel step"));
            assertEquals("1", details.get("Shtreimel sub-levels"));
            assertTrue(details.get("Shtreimel sub-level 0").startsWith("uuid=" + ship.getUniqueId()), details.get("Shtreimel sub-level 0"));
        } finally {
            SubLevelContainer.removeContainer(level);
        }
    }
}
