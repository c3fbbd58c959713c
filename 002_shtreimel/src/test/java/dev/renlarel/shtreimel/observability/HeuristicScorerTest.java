package dev.renlarel.shtreimel.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.TestWorld;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class HeuristicScorerTest {

    @RegisterExtension
    final TestWorld world = new TestWorld();

    /** Every weight at 0, then the given weights. */
    private static void weights(Object... keyAndWeight) {
        List<Object> config = new ArrayList<>();
        for (var value : ShtreimelConfig.SPEC.getValues()) {
            if (value.getPath().contains("weights")) config.addAll(List.of(String.join(".", value.getPath()), 0.0));
        }
        for (int i = 0; i < keyAndWeight.length; i += 2) {
            config.addAll(List.of("shtreimel.ranking.weights." + keyAndWeight[i], keyAndWeight[i + 1]));
        }
        TestWorld.config(config.toArray());
    }

    @Test
    void eachSignalIsDividedByItsSoftCapAndClamped() {
        // 5 over a cap of 10 gives 0.5. 25 clamps to 1. Negative values and NaN give 0.
        assertEquals(0.5, HeuristicScorer.signal(5, 10, 1).normalized());
        assertEquals(1.0, HeuristicScorer.signal(25, 10, 1).normalized());
        assertEquals(0.0, HeuristicScorer.signal(-1, 10, 1).normalized());
        assertEquals(0.0, HeuristicScorer.signal(Double.NaN, 10, 1).normalized());
    }

    @Test
    void aZeroWeightLeavesTheSignalOutOfTheScoreAndNoWeightScoresZero() {
        ServerSubLevel ship = world.ship(0, 64, 0, 4);
        ship.latestLinearVelocity.set(10, 0, 0); // half the default soft cap of 20
        weights("linearSpeed", 2.0);

        HeuristicScorer.Result result = HeuristicScorer.score(world.level, ship);
        // Speed is the only weighted signal, so the weight of 2 cancels out. 10 / 20 gives 0.5,
        // and the suspect score is 0.5 × 100 = 50.
        assertEquals(0.5, result.loadIndex(), 1e-9);
        assertEquals(50, result.suspectScore());
        // Its value is not even read.
        assertEquals(0.0, result.signals().get("volume").raw());

        // No weights at all must give 0, not a NaN from dividing by a zero total.
        weights();
        HeuristicScorer.Result weightless = HeuristicScorer.score(world.level, ship);
        assertEquals(0.0, weightless.loadIndex());
        assertEquals(0, weightless.suspectScore());
    }

    @Test
    void bothScoresTopOutWhenSaturatedAndALargerBodyScoresHigher() {
        ServerSubLevel small = world.ship(0, 64, 0, 2);
        // 1e9 is far past the soft cap, so the signal clamps to 1.
        small.latestLinearVelocity.set(1e9, 0, 0);
        weights("linearSpeed", 100.0);
        HeuristicScorer.Result saturated = HeuristicScorer.score(world.level, small);
        assertEquals(1.0, saturated.loadIndex());
        assertEquals(100, saturated.suspectScore());

        // Back to the configured weights, with speed zeroed, so only the ships' sizes differ: 2
        // blocks against 6.
        TestWorld.config();
        small.latestLinearVelocity.set(0, 0, 0);
        double smallIndex = HeuristicScorer.score(world.level, small).loadIndex();
        double largeIndex = HeuristicScorer.score(world.level, world.ship(20, 64, 0, 6)).loadIndex();
        assertTrue(largeIndex > smallIndex, largeIndex + " > " + smallIndex);
    }
}
