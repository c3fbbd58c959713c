/*
 * Immutable NeoForge bus event carrying the dimension key and the sub-level added to it; both
 * values are set once in the constructor and only read back through the getters.
 */
package dev.renlarel.shtreimel.neoforge.event;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Event for a sub-level being added to a dimension. */
public final class NeoForgeSubLevelAddedEvent extends Event {

    private final ResourceKey<Level> dimension;
    private final SubLevel subLevel;

    /**
     * Both arguments are stored as given, with no null checks.
     */
    public NeoForgeSubLevelAddedEvent(final ResourceKey<Level> dimension, final SubLevel subLevel) {
        this.dimension = dimension;
        this.subLevel = subLevel;
    }

    public ResourceKey<Level> getDimension() {
        return this.dimension;
    }

    public SubLevel getSubLevel() {
        return this.subLevel;
    }
}
