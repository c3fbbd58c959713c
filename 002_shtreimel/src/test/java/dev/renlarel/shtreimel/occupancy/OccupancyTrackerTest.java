package dev.renlarel.shtreimel.occupancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.renlarel.shtreimel.TestWorld;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OccupancyTrackerTest {
	private TestWorld world;
	private final OccupancyTracker tracker = new OccupancyTracker();

	@BeforeEach
	void setUp(@TempDir Path folder) {
		this.world = new TestWorld(folder);
		this.tracker.bind(this.world.server);
	}

	@AfterEach
	void tearDown() {
		OpsAsync.shutdown();
		this.world.close();
	}

	@Test
	void aPlayerWhoStepsAboardAndOffLeavesOneClosedVisit() throws InterruptedException {
		ServerSubLevel ship = ship(0);
		ServerPlayer ann = join("Ann", 0.5, 65, 0.5);
		sample();
		Thread.sleep(20);
		sample();
		Visit aboard = this.tracker.store().visitsOf(ann.getUUID(), 10).get(0);
		assertTrue(aboard.ongoing);
		assertEquals(ship.getUniqueId(), aboard.subLevelId);

		ann.setPos(50, 64, 50);
		sample();
		List<Visit> visits = this.tracker.store().visitsOf(ann.getUUID(), 10);
		assertEquals(1, visits.size());
		assertFalse(visits.get(0).ongoing);
		assertTrue(visits.get(0).durationMs() >= 20);
	}

	@Test
	void theLastWriteAtStopOutlivesAnOlderWriteInFlightAndComesBackAtStart() {
		ServerSubLevel first = ship(0);
		ServerSubLevel second = ship(10);
		ServerPlayer ann = join("Ann", 0.5, 65, 0.5);
		// Holds the single background worker, so the periodic write of the first visit waits in flight.
		CountDownLatch release = new CountDownLatch(1);
		OpsAsync.submit("test.hold", () -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		sample();
		ann.setPos(10.5, 65, 0.5);
		sample();

		this.tracker.flushAndUnbind();
		release.countDown();
		OpsAsync.shutdown();
		this.tracker.bind(this.world.server);

		List<Visit> visits = this.tracker.store().visitsOf(ann.getUUID(), 10);
		assertEquals(Set.of(first.getUniqueId(), second.getUniqueId()), visits.stream().map(v -> v.subLevelId).collect(Collectors.toSet()));
	}

	/** Runs one sample interval of server ticks (the default interval is 10 ticks). */
	private void sample() {
		for (int i = 0; i < 10; i++) {
			this.world.server.tickServer();
			this.tracker.onServerTick(this.world.server);
		}
	}

	private ServerSubLevel ship(int x) {
		return this.world.ship(x, 64, 0, 1);
	}

	private ServerPlayer join(String name, double x, double y, double z) {
		ServerPlayer player = new ServerPlayer(this.world.server, this.world.level, new GameProfile(UUID.randomUUID(), name));
		player.setPos(x, y, z);
		this.world.server.getPlayerList().placeNewPlayer(player);
		return player;
	}
}
