package dev.renlarel.shtreimel.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.TestWorld;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeuristicScorerTest {
    private TestWorld world;

    @BeforeEach
    void createWorld(@TempDir Path folder) {
        world = new TestWorld(folder);
    }

    @AfterEach
    void reset() {
        world.close();
    }

    private ServerSubLevel ship(int x, int edge) {
        return world.ship(x, 64, 0, edge);
    }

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

        HeuristicScorer.Result result = HeuristicScorer.score(world.level, ship);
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
        HeuristicScorer.Result saturated = HeuristicScorer.score(world.level, ship);
        assertEquals(1.0, saturated.loadIndex());
        assertEquals(100, saturated.suspectScore());

        weights();
        HeuristicScorer.Result weightless = HeuristicScorer.score(world.level, ship);
        assertEquals(0.0, weightless.loadIndex());
        assertEquals(0, weightless.suspectScore());
    }

    @Test
    void aLargerBodyScoresAHigherLoadIndex() {
        double small = HeuristicScorer.score(world.level, ship(0, 2)).loadIndex();
        double large = HeuristicScorer.score(world.level, ship(20, 6)).loadIndex();
        assertTrue(large > small, large + " > " + small);
        assertTrue(Double.isFinite(large) && large <= 1.0);
    }
}
