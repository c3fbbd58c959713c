package dev.renlarel.shtreimel.dupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.guard.GuardAudit;
import dev.renlarel.shtreimel.guard.GuardSettings;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssemblyDropGuardTest {

    @TempDir
    Path world;

    private ServerLevel level;

    @BeforeEach
    void createWorld() {
        MinecraftServer server = new MinecraftServer(world);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        GuardAudit.clear();
    }

    @AfterEach
    void reset() {
        AssemblyDropGuard.clear();
        GuardAudit.clear();
        GuardSettings.disableAll();
        ShtreimelConfig.SPEC.acceptConfig(null);
    }

    private void suppressDrops(boolean on) {
        Config config = Config.inMemory();
        config.set("shtreimel.dupes.suppressAssemblyDrops", on);
        ShtreimelConfig.SPEC.acceptConfig(config);
        GuardSettings.refresh();
    }

    private ItemEntity drop() {
        return new ItemEntity(level, 0.5, 64.5, 0.5, new ItemStack("minecraft:chest", 1));
    }

    @Test
    void insideAnOpenScopeAnItemDropIsRefusedAndAMobIsNot() {
        suppressDrops(true);
        assertTrue(AssemblyDropGuard.open(level, new BlockPos(0, 64, 0)));
        try {
            assertTrue(AssemblyDropGuard.shouldSuppress(level, drop()));
            assertFalse(AssemblyDropGuard.shouldSuppress(level, new Entity(EntityType.ZOMBIE, level)));
        } finally {
            AssemblyDropGuard.close();
        }
        assertFalse(AssemblyDropGuard.shouldSuppress(level, drop()));
        assertEquals(1, GuardAudit.suppressedDropsTotal());
    }

    @Test
    void withTheSwitchOffNothingIsRefused() {
        suppressDrops(false);
        assertFalse(AssemblyDropGuard.open(level, new BlockPos(0, 64, 0)));
        assertFalse(AssemblyDropGuard.shouldSuppress(level, drop()));
    }
}
