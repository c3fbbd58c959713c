package dev.renlarel.shtreimel.freeze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renlarel.shtreimel.TestWorld;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class FrozenSubLevelsTest {

    @RegisterExtension
    final TestWorld world = new TestWorld();

    @AfterEach
    void unbind() {
        // Binding to a server is static and is cleared so the next test's bind starts fresh.
        FrozenSubLevels.unbind();
    }

    private ServerSubLevel ship(int x) {
        // One-block ships. Callers step x by 2 so neighbours don't touch.
        return world.ship(x, 64, 0, 1);
    }

    @Test
    void frozenShipHoldsItsPinnedPoseThroughAPhysicsStep() {
        ServerSubLevel ship = ship(0);
        Vector3d pinned = new Vector3d(ship.logicalPose().position());
        assertTrue(FrozenSubLevels.freeze(ship, Level.OVERWORLD));
        // The velocity is set after freezing. Without the pin, a step would carry the ship along
        // x.
        ship.latestLinearVelocity.set(5, 0, 0);

        // The pre-physics hook runs before the step so the pin applies to it.
        FrozenSubLevels.onPrePhysicsTick(world.container.physicsSystem());
        world.container.physicsSystem().tick(world.container);

        assertEquals(pinned, ship.logicalPose().position());
    }

    @Test
    void freezeRefusesPastTheCapOfADimension() {
        // A cap of 2 per dimension, so the third freeze is refused.
        TestWorld.config("shtreimel.freeze.maxConcurrent", 2);

        assertTrue(FrozenSubLevels.freeze(ship(0), Level.OVERWORLD));
        assertTrue(FrozenSubLevels.freeze(ship(2), Level.OVERWORLD));
        assertFalse(FrozenSubLevels.freeze(ship(4), Level.OVERWORLD));
    }

    @Test
    void stateFileEndsWithTheLastStateAndIsReadBackOnTheNextServer() throws IOException {
        // Bound before freezing so every change is written to the state file.
        FrozenSubLevels.bind(world.server);
        ServerSubLevel a = ship(0);
        ServerSubLevel b = ship(2);
        ServerSubLevel c = ship(4);
        FrozenSubLevels.freeze(a, Level.OVERWORLD);
        FrozenSubLevels.freeze(b, Level.OVERWORLD);
        FrozenSubLevels.freeze(c, Level.OVERWORLD);
        FrozenSubLevels.unfreeze(a.getUniqueId());
        // Permanent removal drops c from the state just as unfreeze drops a.
        FrozenSubLevels.onPermanentRemoval(c.getUniqueId());
        // Waits for the queued writes.
        OpsAsync.shutdown();

        String onDisk = Files.readString(world.folder.resolve("shtreimel/state/frozen.json"));
        assertEquals(Set.of(b.getUniqueId()), FrozenStateJson.fromJson(onDisk).keySet());

        FrozenSubLevels.unbind();
        // A new server on the same folder stands for a restart. Unbinding first makes bind read
        // the file again.
        FrozenSubLevels.bind(new MinecraftServer(world.folder));
        assertEquals(Set.of(b.getUniqueId()), FrozenSubLevels.snapshot().keySet());
    }
}
