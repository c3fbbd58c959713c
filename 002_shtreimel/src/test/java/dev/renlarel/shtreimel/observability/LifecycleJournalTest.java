package dev.renlarel.shtreimel.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renlarel.shtreimel.TestWorld;
import dev.renlarel.shtreimel.observability.LifecycleJournal.Action;
import dev.renlarel.shtreimel.observability.LifecycleJournal.Entry;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class LifecycleJournalTest {

    @RegisterExtension
    final TestWorld world = new TestWorld();
    private final LifecycleJournal journal = new LifecycleJournal();

    private ServerSubLevel ship(int x) {
        return world.ship(x, 64, 0, 1);
    }

    @Test
    void theRingDropsItsOldestEntryPastItsSize() {
        // The first entry is followed by 32 more, which is one past the ring size of 32, so the
        // first entry is dropped.
        TestWorld.config("shtreimel.observability.historySize", 32);
        ServerSubLevel first = ship(0);
        ServerSubLevel other = ship(2);
        journal.recordAdded(Level.OVERWORLD, first);
        for (int i = 0; i < 32; i++) journal.recordAdded(Level.OVERWORLD, other);

        // A limit of 1000 is above the ring size, so every entry kept is returned.
        assertEquals(32, journal.recent(null, 1000).size());
        assertTrue(journal.recent(first.getUniqueId(), 1000).isEmpty());
    }

    @Test
    void recentFiltersBySubLevelNewestFirst() {
        ServerSubLevel a = ship(0);
        ServerSubLevel b = ship(2);
        journal.recordAdded(Level.OVERWORLD, a);
        journal.recordAdded(Level.OVERWORLD, b);
        journal.recordRemoved(Level.OVERWORLD, a, SubLevelRemovalReason.REMOVED);

        List<Entry> ofA = journal.recent(a.getUniqueId(), 10);
        // Newest first: a's removal comes before its addition.
        assertEquals(List.of(Action.REMOVED, Action.ADDED), ofA.stream().map(Entry::action).toList());
        assertEquals(SubLevelRemovalReason.REMOVED, ofA.get(0).reason());
        assertEquals(a.getUniqueId(), ofA.get(1).snapshot().uuid());
        // A limit of 2 takes the last two records: a's removal, then b's addition.
        List<Entry> newest = journal.recent(null, 2);
        assertEquals(List.of(a.getUniqueId(), b.getUniqueId()), newest.stream().map(e -> e.snapshot().uuid()).toList());
    }

    @Test
    void theCallerIsRecordedOnlyWithItsSwitchOn() {
        ServerSubLevel ship = ship(0);
        // The caller switch is off by default, so no caller is recorded.
        assertNull(journal.recordRemoved(Level.OVERWORLD, ship, SubLevelRemovalReason.REMOVED).caller());

        TestWorld.config("shtreimel.mixins.removalReasonContextEnabled", true);
        String caller = journal.recordRemoved(Level.OVERWORLD, ship, SubLevelRemovalReason.REMOVED).caller();
        assertNotNull(caller);
        // The recorded caller is not a frame of the mod's own package.
        assertFalse(caller.startsWith("dev.renlarel.shtreimel."), caller);
    }
}
