package dev.renlarel.shtreimel.crash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renlarel.shtreimel.TestWorld;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;

import net.minecraft.CrashReportCategory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class PhysicsCrashEnricherTest {

    @RegisterExtension
    final TestWorld world = new TestWorld();

    @Test
    void writesTheSystemsDimensionStepStateAndSubLevels() {
        // Exactly one ship, so the count is "1" and its entry is numbered 0.
        ServerSubLevel ship = world.ship(0, 64, 0, 1);

        CrashReportCategory category = new CrashReportCategory("Sable physics system");
        PhysicsCrashEnricher.enrich(category, world.container.physicsSystem());

        Map<String, String> details = category.getDetails();
        assertEquals("minecraft:overworld", details.get("Shtreimel dimension"));
        // Only the prefix is fixed. The rest of the step line is not asserted.
        assertTrue(details.get("Shtreimel step").startsWith("paused=false"), details.get("Shtreimel step"));
        assertEquals("1", details.get("Shtreimel sub-levels"));
        assertTrue(details.get("Shtreimel sub-level 0").startsWith("uuid=" + ship.getUniqueId()), details.get("Shtreimel sub-level 0"));
    }
}
