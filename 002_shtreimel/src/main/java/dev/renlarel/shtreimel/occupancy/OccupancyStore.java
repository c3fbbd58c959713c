package dev.renlarel.shtreimel.occupancy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory occupancy store: an ongoing {@link Visit} per online player plus bounded last-visit
 * history per player and per sub-level.
 *
 * <p>All public methods are {@code synchronized} on the store, so mutations and queries from
 * different threads never see torn reads.
 *
 * <p>All accessors return snapshots/copies, never live collections, so callers can iterate without
 * holding the store's lock.
 */
public final class OccupancyStore {
	/** Bounds on how much history is retained. */
	public record Limits(int maxVisitsPerPlayer, int maxPlayersPerSubLevel, int maxTrackedPlayers, int maxTrackedSubLevels) {
		/**
		 * Defaults: 16 visits per player, 16 players per sub-level, 500 tracked players, 1000
		 * tracked sub-levels.
		 */
		public static final Limits DEFAULT = new Limits(16, 16, 500, 1000);

		/**
		 * Every limit is raised to at least 1, so a zero or negative cap never empties a deque on
		 * insert.
		 */
		public Limits {
			maxVisitsPerPlayer = Math.max(1, maxVisitsPerPlayer);
			maxPlayersPerSubLevel = Math.max(1, maxPlayersPerSubLevel);
			maxTrackedPlayers = Math.max(1, maxTrackedPlayers);
			maxTrackedSubLevels = Math.max(1, maxTrackedSubLevels);
		}
	}

	/** playerId -> the one ongoing visit, if any. */
	private final Map<UUID, Visit> open = new HashMap<>();

	/** playerId -> that player's visits, oldest first; an ongoing one is the same instance as in {@link #open}. */
	private final LinkedHashMap<UUID, ArrayDeque<Visit>> byPlayer = new LinkedHashMap<>();
	/** subLevelId -> visits there, oldest first; ongoing visits mirror their {@link #open} instance. */
	private final LinkedHashMap<UUID, ArrayDeque<Visit>> bySubLevel = new LinkedHashMap<>();

	private Limits limits = Limits.DEFAULT;
	private boolean dirty;

	public synchronized void setLimits(Limits limits) {
		// A null argument restores the defaults. New limits apply only on the next index call;
		// existing history is not trimmed here.
		this.limits = limits == null ? Limits.DEFAULT : limits;
	}

	/**
	 * Record that {@code playerId} is on {@code subLevelId} at {@code nowMs}.
	 *
	 * <p>If the player already has an ongoing visit on this same sub-level, only the last-seen
	 * timestamp, position and names are updated ("still here" heartbeat) — it does NOT make a new
	 * visit, so continuously feeding the store never spams duplicates. Moving sub-levels closes the
	 * old visit and opens a new one.
	 */
	public synchronized void observe(UUID playerId, String playerName, UUID subLevelId, @Nullable String subLevelName, String dimension, double x, double y, double z, long nowMs) {
		Visit current = this.open.get(playerId);
		// Only the sub-level id decides a heartbeat: a changed dimension on the same sub-level
		// keeps the old visit and its dimension.
		if (current != null && current.subLevelId.equals(subLevelId)) {
			current.playerName = playerName;
			current.subLevelName = subLevelName;
			current.lastSeenMs = nowMs;
			current.x = x;
			current.y = y;
			current.z = z;
			this.dirty = true;
			return;
		}
		if (current != null) {
			close(current);
		}
		// Closing the old visit leaves it in both histories; the new one is appended after it, so
		// it becomes the newest entry.
		Visit visit = new Visit(playerId, playerName, subLevelId, subLevelName, dimension, nowMs, nowMs, x, y, z, true);
		this.open.put(playerId, visit);
		index(visit);
		this.dirty = true;
	}

	/** Close {@code playerId}'s ongoing visit (if any), leaving the current sub-level. */
	public synchronized void leave(UUID playerId) {
		Visit current = this.open.remove(playerId);
		if (current == null) {
			return;
		}
		close(current);
		this.dirty = true;
	}

	/** Close any ongoing visits whose player is not in {@code onlinePlayerIds}. */
	public synchronized void retainOnly(Set<UUID> onlinePlayerIds) {
		// Players with no ongoing visit are unaffected, and only closing a visit sets dirty.
		if (this.open.isEmpty()) {
			return;
		}
		Iterator<Map.Entry<UUID, Visit>> iterator = this.open.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Visit> entry = iterator.next();
			if (!onlinePlayerIds.contains(entry.getKey())) {
				close(entry.getValue());
				// Removal goes through the iterator so the map is not modified while iterating.
				iterator.remove();
				this.dirty = true;
			}
		}
	}

	/** A bounded snapshot of players who've been on this sub-level, newest first. */
	public synchronized List<Visit> occupantsOf(UUID subLevelId, int limit) {
		return newestFirst(this.bySubLevel.get(subLevelId), limit);
	}

	/** A bounded snapshot of this player's sub-levels, newest first. The ongoing visit, being the
	 *  last one added, comes first. */
	public synchronized List<Visit> visitsOf(UUID playerId, int limit) {
		return newestFirst(this.byPlayer.get(playerId), limit);
	}

	/** The last known occupant of {@code subLevelId} (the most recently added visit there). */
	public synchronized Optional<Visit> lastOccupantOf(UUID subLevelId) {
		ArrayDeque<Visit> deque = this.bySubLevel.get(subLevelId);
		// peekLast is the tail, the most recently indexed visit, since index always appends there.
		return deque == null || deque.isEmpty() ? Optional.empty() : Optional.of(deque.peekLast());
	}

	/**
	 * Resolve a player by name (case-insensitive, exact) to their id — online or coming from history.
	 * If multiple players share a name (rare), the most recently seen wins, so the lookup is
	 * deterministic.
	 */
	public synchronized Optional<UUID> resolvePlayerName(String name) {
		if (name == null || name.isBlank()) {
			return Optional.empty();
		}
		String needle = name.toLowerCase(Locale.ROOT);
		UUID best = null;
		long bestSeen = Long.MIN_VALUE;
		// Only each player's newest visit is compared, so an older name from before a rename never
		// matches. Ties on lastSeenMs keep the first player in map order.
		for (ArrayDeque<Visit> deque : this.byPlayer.values()) {
			Visit newest = deque.peekLast();
			if (newest != null && newest.playerName != null
					&& newest.playerName.toLowerCase(Locale.ROOT).equals(needle)
					&& newest.lastSeenMs > bestSeen) {
				bestSeen = newest.lastSeenMs;
				best = newest.playerId;
			}
		}
		return Optional.ofNullable(best);
	}

	/** All known player names (online + historical), sorted. Bounded by the per-player tracking cap. */
	public synchronized List<String> knownPlayerNames() {
		TreeSet<String> names = new TreeSet<>();
		for (ArrayDeque<Visit> deque : this.byPlayer.values()) {
			Visit newest = deque.peekLast();
			if (newest != null && newest.playerName != null && !newest.playerName.isBlank()) {
				names.add(newest.playerName);
			}
		}
		return List.copyOf(names);
	}

	/** All known sub-level UUID strings. */
	public synchronized List<String> knownSubLevelIds() {
		ArrayList<String> ids = new ArrayList<>(this.bySubLevel.size());
		for (UUID id : this.bySubLevel.keySet()) {
			ids.add(id.toString());
		}
		return List.copyOf(ids);
	}

	/** Every retained visit across all players, sorted by first-seen. */
	public synchronized List<Visit> allVisits() {
		// A visit may appear in both byPlayer and bySubLevel, so de-dupe by instance identity.
		Set<Visit> distinct = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ArrayDeque<Visit> deque : this.byPlayer.values()) {
			distinct.addAll(deque);
		}
		for (ArrayDeque<Visit> deque : this.bySubLevel.values()) {
			distinct.addAll(deque);
		}
		// Identity dedup works because index stores the same instance in both maps and Visit
		// equality is not relied on.
		ArrayList<Visit> sorted = new ArrayList<>(distinct);
		sorted.sort((a, b) -> Long.compare(a.firstSeenMs, b.firstSeenMs));
		return sorted;
	}

	/** Bulk-load visits. Forces every loaded visit closed and indexes everything, enforcing the
	 *  limits. Leaves dirty false. */
	public synchronized void replaceAll(Collection<Visit> visits) {
		this.open.clear();
		this.byPlayer.clear();
		this.bySubLevel.clear();
		for (Visit visit : visits) {
			// A loaded visit is never ongoing and open stays empty, so the next observe for that
			// player always starts a new visit.
			visit.ongoing = false;
			// Indexing in input order means the last visits given count as the most recent, and
			// the limits in force now trim the load.
			index(visit);
		}
		this.dirty = false;
	}

	/** Close every ongoing visit. */
	public synchronized void closeAll() {
		if (this.open.isEmpty()) {
			return;
		}
		// Closed visits stay in history; only the open map is emptied.
		this.open.values().forEach(OccupancyStore::close);
		this.open.clear();
		this.dirty = true;
	}

	public synchronized void clear() {
		this.open.clear();
		this.byPlayer.clear();
		this.bySubLevel.clear();
		this.dirty = false;
	}

	public synchronized boolean isDirty() {
		return this.dirty;
	}

	public synchronized void clearDirty() {
		this.dirty = false;
	}

	public synchronized int trackedPlayers() {
		return this.byPlayer.size();
	}

	public synchronized int trackedSubLevels() {
		return this.bySubLevel.size();
	}

	private static void close(Visit visit) {
		visit.ongoing = false;
	}

	/** Add a visit to both indexes, enforcing per-key and total limits. The deques hold the same
	 *  instance as {@link #open}, so closing it later mutates history in place. */
	private void index(Visit visit) {
		ArrayDeque<Visit> playerVisits = touch(this.byPlayer, visit.playerId);
		playerVisits.addLast(visit);
		while (playerVisits.size() > this.limits.maxVisitsPerPlayer()) {
			playerVisits.removeFirst();
		}
		ArrayDeque<Visit> occupants = touch(this.bySubLevel, visit.subLevelId);
		// One record per player per sub-level: drop any earlier entry for the same player.
		occupants.removeIf(existing -> existing.playerId.equals(visit.playerId));
		occupants.addLast(visit);
		// Trimming from the head drops the oldest; a just-added visit is never dropped because
		// every cap is at least 1.
		while (occupants.size() > this.limits.maxPlayersPerSubLevel()) {
			occupants.removeFirst();
		}
		// Evicting a player's or sub-level's deque does not touch the other index, so its visits
		// may linger there.
		evictEldest(this.byPlayer, this.limits.maxTrackedPlayers());
		evictEldest(this.bySubLevel, this.limits.maxTrackedSubLevels());
	}

	/** Re-insert {@code key} at the tail (refreshing its recency) and return its deque. */
	private static ArrayDeque<Visit> touch(LinkedHashMap<UUID, ArrayDeque<Visit>> map, UUID key) {
		// Removing and re-putting moves the key to the tail of insertion order, which makes the
		// map act as LRU for evictEldest.
		ArrayDeque<Visit> existing = map.remove(key);
		ArrayDeque<Visit> deque = existing == null ? new ArrayDeque<>() : existing;
		map.put(key, deque);
		return deque;
	}

	/** Drop the least-recently-used (head) entries until the map is within {@code cap}. */
	private static void evictEldest(LinkedHashMap<UUID, ArrayDeque<Visit>> map, int cap) {
		while (map.size() > cap) {
			Iterator<UUID> iterator = map.keySet().iterator();
			if (!iterator.hasNext()) {
				break;
			}
			iterator.next();
			iterator.remove();
		}
	}

	/** A defensive snapshot of {@code deque} in most-recent-first order, capped at {@code limit}. */
	private static List<Visit> newestFirst(@Nullable ArrayDeque<Visit> deque, int limit) {
		// A limit of zero or below yields an empty list instead of throwing.
		if (deque == null || deque.isEmpty() || limit <= 0) {
			return List.of();
		}
		ArrayList<Visit> result = new ArrayList<>(Math.min(limit, deque.size()));
		Iterator<Visit> iterator = deque.descendingIterator();
		while (iterator.hasNext() && result.size() < limit) {
			result.add(iterator.next());
		}
		// The returned list cannot be changed, but the Visit objects in it are the stored
		// instances, not copies.
		return List.copyOf(result);
	}
}
