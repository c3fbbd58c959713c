package dev.renlarel.shtreimel.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.renlarel.shtreimel.TestWorld;
import dev.renlarel.shtreimel.guard.GuardAudit;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class ShipSafetyGovernorTest {

    @RegisterExtension
    final TestWorld world = new TestWorld();

    @BeforeEach
    void loadDefaults() {
        // Defaults: speed limit 150 b/s, border margin 16, report cooldown 30 s.
        TestWorld.config();
        GuardSettings.refresh();
        GuardAudit.clear();
    }

    @AfterEach
    void reset() {
        ShipSafetyGovernor.clear();
        GuardAudit.clear();
        GuardSettings.disableAll();
    }

    private ServerSubLevel ship(int x) {
        return world.ship(x, 64, 0, 1);
    }

    @Test
    void shipOverTheSpeedLimitIsSlowedToItAndOneAtTheLimitIsLeftAlone() {
        ServerSubLevel fast = ship(0);
        ServerSubLevel atLimit = ship(4);
        // Speed 500, a 3-4-5 triangle; scaled by 150/500 = 0.3 it becomes (0, 90, 120), same
        // direction.
        fast.latestLinearVelocity.set(0, 300, 400);
        // Exactly at the limit, which is not over it, so left untouched.
        atLimit.latestLinearVelocity.set(150, 0, 0);

        ShipSafetyGovernor.onPrePhysicsTick(world.container.physicsSystem());

        assertEquals(new Vector3d(0, 90, 120), fast.latestLinearVelocity);
        assertEquals(new Vector3d(150, 0, 0), atLimit.latestLinearVelocity);
        // Only the fast ship was corrected, so one report.
        assertEquals(1, GuardAudit.governorTotal());
    }

    @Test
    void shipPastTheBorderMarginIsBroughtInside() {
        // Size 200 puts the edge 100 from the centre; the 16-block margin leaves 84 for the box's
        // max x.
        world.level.getWorldBorder().setSize(200);
        ServerSubLevel ship = ship(95);

        ShipSafetyGovernor.onPrePhysicsTick(world.container.physicsSystem());

        assertEquals(100 - 16, ship.boundingBox().maxX(), 1e-9);
    }

    @Test
    void secondCorrectionWithinTheCooldownIsNotReportedAgain() {
        ServerSubLevel ship = ship(0);
        ship.latestLinearVelocity.set(500, 0, 0);
        ShipSafetyGovernor.onPrePhysicsTick(world.container.physicsSystem());
        // Set again so the second tick has something to correct, inside the 30 s report cooldown.
        ship.latestLinearVelocity.set(500, 0, 0);
        ShipSafetyGovernor.onPrePhysicsTick(world.container.physicsSystem());

        // The correction still applies; only its report is held back.
        assertEquals(150, ship.latestLinearVelocity.length(), 1e-9);
        assertEquals(1, GuardAudit.governorTotal());
    }
}
