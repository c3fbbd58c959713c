package dev.renlarel.shtreimel.observability;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory ring of the most recent sub-level additions and removals, each with a diagnostic
 * snapshot taken while the sub-level was still reachable. Sized by the configured history size;
 * the oldest entry is dropped first. Readable from any thread, including a crashing one.
 */
public final class LifecycleJournal {

    public enum Action { ADDED, REMOVED }

    /** reason is null for an addition; caller is null unless removal context capture is on. */
    public record Entry(Action action, long serverTick, SubLevelDiagnostics.Snapshot snapshot,
                        @Nullable SubLevelRemovalReason reason, @Nullable String caller, Instant timestamp) {}

    /**
     * Oldest entry at the head, newest at the tail. Every access synchronizes on this deque.
     */
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();

    public void recordAdded(ResourceKey<Level> dimension, ServerSubLevel subLevel) {
        record(new Entry(Action.ADDED, tick(subLevel), snapshot(dimension, subLevel), null, null, Instant.now()));
    }

    public Entry recordRemoved(ResourceKey<Level> dimension, ServerSubLevel subLevel, SubLevelRemovalReason reason) {
        // The config is read on each removal; walking the stack is paid only while capture is on.
        String caller = ShtreimelConfig.MIXIN_REMOVAL_REASON_ENABLED.get() ? caller() : null;
        return record(new Entry(Action.REMOVED, tick(subLevel), snapshot(dimension, subLevel), reason, caller, Instant.now()));
    }

    /** Newest first, at most limit entries; a null sub-level matches every entry. */
    public List<Entry> recent(@Nullable UUID subLevel, int limit) {
        List<Entry> out = new ArrayList<>();
        synchronized (entries) {
            // Walks from the tail, so results come newest first. A limit of 0 or less returns an
            // empty list.
            for (Iterator<Entry> it = entries.descendingIterator(); it.hasNext() && out.size() < limit; ) {
                Entry entry = it.next();
                if (subLevel == null || subLevel.equals(entry.snapshot().uuid())) out.add(entry);
            }
        }
        return out;
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    private Entry record(Entry entry) {
        // Read on each record, so a smaller history size trims the oldest entries at the next
        // record. With a size of 0, the entry is still returned but not kept.
        int size = ShtreimelConfig.LIFECYCLE_HISTORY_SIZE.get();
        synchronized (entries) {
            entries.addLast(entry);
            while (entries.size() > size) entries.removeFirst();
        }
        return entry;
    }

    private static long tick(ServerSubLevel subLevel) {
        return subLevel.getLevel().getServer().getTickCount();
    }

    /** Topology counts are skipped (-1) to keep Sable's lifecycle callbacks cheap. */
    private static SubLevelDiagnostics.Snapshot snapshot(ResourceKey<Level> dimension, ServerSubLevel subLevel) {
        // Passing false skips the topology counts.
        return SubLevelDiagnostics.capture(dimension, SubLevelContainer.getContainer(subLevel.getLevel()), subLevel, false);
    }

    /**
     * The first stack frame outside this mod, Sable's container code and the JDK: the code that
     * asked for the removal.
     */
    @Nullable
    private static String caller() {
        // The walk is lazy and findFirst stops at the first match. The result is null when every
        // frame belongs to the excluded packages.
        return StackWalker.getInstance().walk(frames -> frames
            .filter(frame -> !frame.getClassName().startsWith("dev.renlarel.shtreimel.")
                && !frame.getClassName().startsWith("dev.ryanhcode.sable.api.sublevel.")
                && !frame.getClassName().startsWith("java.")
                && !frame.getClassName().startsWith("jdk."))
            .findFirst().map(Object::toString).orElse(null));
    }
}
