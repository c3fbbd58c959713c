package dev.renlarel.shtreimel.occupancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.renlarel.shtreimel.TestWorld;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class OccupancyTrackerTest {

	@RegisterExtension
	final TestWorld world = new TestWorld();
	private final OccupancyTracker tracker = new OccupancyTracker();

	@AfterEach
	void tearDown() {
		// OpsAsync is shared across tests. Shutting it down after each test stops held or queued
		// jobs from reaching the next one.
		OpsAsync.shutdown();
	}

	@Test
	void aPlayerWhoStepsAboardAndOffLeavesOneClosedVisitAndNothingIsSampledWhileDisabled() throws InterruptedException {
		TestWorld.config("shtreimel.occupancy.enabled", false);
		this.tracker.bind(this.world.server);
		ServerSubLevel ship = this.world.ship(0, 64, 0, 1);
		ServerPlayer ann = new ServerPlayer(this.world.server, this.world.level, new GameProfile(UUID.randomUUID(), "Ann"));
		ann.setPos(0.5, 65, 0.5);
		this.world.server.getPlayerList().placeNewPlayer(ann);
		// Sampling is disabled, so ann on board leaves no visit.
		sample();
		assertTrue(this.tracker.store().visitsOf(ann.getUUID(), 10).isEmpty());

		TestWorld.config();
		sample();
		// The sleep sits between two samples, so the visit lasts at least the 20 ms checked below.
		Thread.sleep(20);
		sample();
		assertTrue(this.tracker.store().visitsOf(ann.getUUID(), 10).get(0).ongoing);
		// Off the ship, so the next sample closes the visit.
		ann.setPos(50, 64, 50);
		sample();
		List<Visit> visits = this.tracker.store().visitsOf(ann.getUUID(), 10);
		assertEquals(1, visits.size());
		assertEquals(ship.getUniqueId(), visits.get(0).subLevelId);
		assertFalse(visits.get(0).ongoing);
		assertTrue(visits.get(0).durationMs() >= 20);
	}

	@Test
	void theLastWriteAtStopOutlivesAnOlderWriteInFlightAndComesBackAtStart() {
		this.tracker.bind(this.world.server);
		ServerSubLevel first = this.world.ship(0, 64, 0, 1);
		ServerSubLevel second = this.world.ship(10, 64, 0, 1);
		ServerPlayer ann = new ServerPlayer(this.world.server, this.world.level, new GameProfile(UUID.randomUUID(), "Ann"));
		ann.setPos(0.5, 65, 0.5);
		this.world.server.getPlayerList().placeNewPlayer(ann);
		// Holds the single background worker, so the periodic write of the first visit waits in flight.
		CountDownLatch release = new CountDownLatch(1);
		// Jobs submitted after this wait behind it until the latch is released.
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

		// The stop-time write is made while the older periodic write is still held. After the
		// release, that older write must not replace it.
		this.tracker.flushAndUnbind();
		release.countDown();
		OpsAsync.shutdown();
		this.tracker.bind(this.world.server);

		List<Visit> visits = this.tracker.store().visitsOf(ann.getUUID(), 10);
		// Both ships read back means the stop-time write, holding both visits, is what survived.
		assertEquals(Set.of(first.getUniqueId(), second.getUniqueId()), visits.stream().map(v -> v.subLevelId).collect(Collectors.toSet()));
	}

	/** Runs one sample interval of server ticks (the default interval is 10 ticks). */
	private void sample() {
		// Ten ticks match the default interval of 10, so each call yields exactly one sample.
		for (int i = 0; i < 10; i++) {
			this.world.server.tickServer();
			this.tracker.onServerTick(this.world.server);
		}
	}
}
