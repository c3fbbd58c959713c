/*
 * Immutable NeoForge bus event describing a sub-level removed from a dimension. The dimension key,
 * the sub-level and the removal reason are fixed at construction and exposed only through getters.
 */
package dev.renlarel.shtreimel.neoforge.event;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Event for a sub-level being removed from a dimension, with the reason for the removal. */
public final class NeoForgeSubLevelRemovedEvent extends Event {

    private final ResourceKey<Level> dimension;
    private final SubLevel subLevel;
    /**
     * Stored unchanged from the constructor argument, so listeners can tell apart the different
     * kinds of removal.
     */
    private final SubLevelRemovalReason reason;

    /**
     * All three arguments are stored as given, with no null checks.
     */
    public NeoForgeSubLevelRemovedEvent(final ResourceKey<Level> dimension,
                                        final SubLevel subLevel,
                                        final SubLevelRemovalReason reason) {
        this.dimension = dimension;
        this.subLevel = subLevel;
        this.reason = reason;
    }

    public ResourceKey<Level> getDimension() {
        return this.dimension;
    }

    public SubLevel getSubLevel() {
        return this.subLevel;
    }

    public SubLevelRemovalReason getReason() {
        return this.reason;
    }
}
