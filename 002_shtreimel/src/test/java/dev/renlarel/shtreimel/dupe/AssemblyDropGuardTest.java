package dev.renlarel.shtreimel.dupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renlarel.shtreimel.TestWorld;
import dev.renlarel.shtreimel.guard.GuardAudit;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class AssemblyDropGuardTest {

    @RegisterExtension
    final TestWorld world = new TestWorld();

    @BeforeEach
    void clearAudit() {
        // The audit counter is static, so it is cleared before each test for the count of 1 below
        // to hold.
        GuardAudit.clear();
    }

    @AfterEach
    void reset() {
        // Guard scope, audit and settings are static. They are reset so later tests start with
        // every switch off.
        AssemblyDropGuard.clear();
        GuardAudit.clear();
        GuardSettings.disableAll();
    }

    private void suppressDrops(boolean on) {
        TestWorld.config("shtreimel.dupes.suppressAssemblyDrops", on);
        // The config alone is not enough: GuardSettings picks up the new value on refresh.
        GuardSettings.refresh();
    }

    private ItemEntity drop() {
        return new ItemEntity(world.level, 0.5, 64.5, 0.5, new ItemStack("minecraft:chest", 1));
    }

    @Test
    void insideAnOpenScopeAnItemDropIsRefusedAndAMobIsNot() {
        suppressDrops(true);
        // open reports true only with the switch on (compare the switch-off test).
        assertTrue(AssemblyDropGuard.open(world.level, new BlockPos(0, 64, 0)));
        try {
            assertTrue(AssemblyDropGuard.shouldSuppress(world.level, drop()));
            assertFalse(AssemblyDropGuard.shouldSuppress(world.level, new Entity(EntityType.ZOMBIE, world.level)));
        } finally {
            // Closed in finally so a failed assertion doesn't leave the scope open for later
            // tests.
            AssemblyDropGuard.close();
        }
        assertFalse(AssemblyDropGuard.shouldSuppress(world.level, drop()));
        // Only the refused item counts. The mob and the drop after close do not.
        assertEquals(1, GuardAudit.suppressedDropsTotal());
    }

    @Test
    void withTheSwitchOffNothingIsRefused() {
        suppressDrops(false);
        assertFalse(AssemblyDropGuard.open(world.level, new BlockPos(0, 64, 0)));
        assertFalse(AssemblyDropGuard.shouldSuppress(world.level, drop()));
    }
}
