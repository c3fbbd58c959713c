package dev.renlarel.shtreimel.occupancy;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One continuous stay of one player on one sub-level. The store updates an ongoing visit in place
 * and tells visits apart by identity, not equality.
 */
public final class Visit {
	public final UUID playerId;
	public String playerName;
	public final UUID subLevelId;
	@Nullable
	public String subLevelName;
	/** The dimension id, e.g. {@code minecraft:overworld}. */
	public final String dimension;
	public final long firstSeenMs;
	public long lastSeenMs;
	public double x;
	public double y;
	public double z;
	public boolean ongoing;

	public Visit(UUID playerId, String playerName, UUID subLevelId, @Nullable String subLevelName, String dimension, long firstSeenMs, long lastSeenMs, double x, double y, double z, boolean ongoing) {
		this.playerId = playerId;
		this.playerName = playerName;
		this.subLevelId = subLevelId;
		this.subLevelName = subLevelName;
		this.dimension = dimension;
		this.firstSeenMs = firstSeenMs;
		this.lastSeenMs = lastSeenMs;
		this.x = x;
		this.y = y;
		this.z = z;
		this.ongoing = ongoing;
	}

	/** Time from the first to the last sample of this stay; never negative. */
	public long durationMs() {
		return Math.max(0L, this.lastSeenMs - this.firstSeenMs);
	}
}
