package dev.renlarel.shtreimel.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.electronwill.nightconfig.core.Config;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.guard.GuardAudit;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.List;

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

class ShipSafetyGovernorTest {

    @TempDir
    Path world;

    private ServerLevel level;
    private ServerSubLevelContainer container;

    @BeforeEach
    void createWorld() {
        MinecraftServer server = new MinecraftServer(world);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        container = new ServerSubLevelContainer(level);
        // Defaults: speed limit 150 b/s, border margin 16, report cooldown 30 s.
        ShtreimelConfig.SPEC.acceptConfig(Config.inMemory());
        GuardSettings.refresh();
        GuardAudit.clear();
    }

    @AfterEach
    void reset() {
        ShipSafetyGovernor.clear();
        GuardAudit.clear();
        GuardSettings.disableAll();
        ShtreimelConfig.SPEC.acceptConfig(null);
        SubLevelContainer.removeContainer(level);
    }

    private ServerSubLevel ship(int x) {
        BlockPos pos = new BlockPos(x, 64, 0);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        return SubLevelAssemblyHelper.assembleBlocks(level, pos, List.of(pos), null);
    }

    @Test
    void shipOverTheSpeedLimitIsSlowedToItAndOneAtTheLimitIsLeftAlone() {
        ServerSubLevel fast = ship(0);
        ServerSubLevel atLimit = ship(4);
        fast.latestLinearVelocity.set(0, 300, 400);
        atLimit.latestLinearVelocity.set(150, 0, 0);

        ShipSafetyGovernor.onPrePhysicsTick(container.physicsSystem());

        assertEquals(new Vector3d(0, 90, 120), fast.latestLinearVelocity);
        assertEquals(new Vector3d(150, 0, 0), atLimit.latestLinearVelocity);
        assertEquals(1, GuardAudit.governorTotal());
    }

    @Test
    void shipPastTheBorderMarginIsBroughtInside() {
        level.getWorldBorder().setSize(200);
        ServerSubLevel ship = ship(95);

        ShipSafetyGovernor.onPrePhysicsTick(container.physicsSystem());

        assertEquals(100 - 16, ship.boundingBox().maxX(), 1e-9);
    }

    @Test
    void secondCorrectionWithinTheCooldownIsNotReportedAgain() {
        ServerSubLevel ship = ship(0);
        ship.latestLinearVelocity.set(500, 0, 0);
        ShipSafetyGovernor.onPrePhysicsTick(container.physicsSystem());
        ship.latestLinearVelocity.set(500, 0, 0);
        ShipSafetyGovernor.onPrePhysicsTick(container.physicsSystem());

        assertEquals(150, ship.latestLinearVelocity.length(), 1e-9);
        assertEquals(1, GuardAudit.governorTotal());
    }
}
