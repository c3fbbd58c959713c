package dev.renlarel.shtreimel.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.observability.LifecycleJournal.Action;
import dev.renlarel.shtreimel.observability.LifecycleJournal.Entry;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleJournalTest {
    @TempDir
    Path world;
    private ServerLevel level;
    private final LifecycleJournal journal = new LifecycleJournal();

    @BeforeEach
    void createWorld() {
        MinecraftServer server = new MinecraftServer(world);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        new ServerSubLevelContainer(level);
    }

    @AfterEach
    void reset() {
        ShtreimelConfig.SPEC.acceptConfig(null);
        SubLevelContainer.removeContainer(level);
    }

    private ServerSubLevel ship(int x) {
        BlockPos pos = new BlockPos(x, 64, 0);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        return SubLevelAssemblyHelper.assembleBlocks(level, pos, List.of(pos), null);
    }

    private static void config(String path, Object value) {
        Config config = Config.inMemory();
        config.set(path, value);
        ShtreimelConfig.SPEC.acceptConfig(config);
    }

    @Test
    void theRingDropsItsOldestEntryPastItsSize() {
        config("shtreimel.observability.historySize", 32);
        ServerSubLevel first = ship(0);
        ServerSubLevel other = ship(2);
        journal.recordAdded(Level.OVERWORLD, first);
        for (int i = 0; i < 32; i++) journal.recordAdded(Level.OVERWORLD, other);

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
        assertEquals(List.of(Action.REMOVED, Action.ADDED), ofA.stream().map(Entry::action).toList());
        assertEquals(SubLevelRemovalReason.REMOVED, ofA.get(0).reason());
        assertEquals(a.getUniqueId(), ofA.get(1).snapshot().uuid());
        List<Entry> newest = journal.recent(null, 2);
        assertEquals(List.of(a.getUniqueId(), b.getUniqueId()), newest.stream().map(e -> e.snapshot().uuid()).toList());
    }

    @Test
    void theCallerIsRecordedOnlyWithItsSwitchOn() {
        ServerSubLevel ship = ship(0);
        assertNull(journal.recordRemoved(Level.OVERWORLD, ship, SubLevelRemovalReason.REMOVED).caller());

        config("shtreimel.mixins.removalReasonContextEnabled", true);
        String caller = journal.recordRemoved(Level.OVERWORLD, ship, SubLevelRemovalReason.REMOVED).caller();
        assertNotNull(caller);
        assertFalse(caller.startsWith("dev.renlarel.shtreimel."), caller);
    }
}
