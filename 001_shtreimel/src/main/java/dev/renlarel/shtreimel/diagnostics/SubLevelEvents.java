/*
 * Defines two event types that carry a dimension key and the affected sub-level, plus the removal
 * reason for removals. Their fields are set once in the constructor and exposed only through
 * getters. LifecycleObserver posts them when its log budget allows.
 */
package dev.renlarel.shtreimel.diagnostics;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/**
 * Shtreimel-internal lifecycle events. Posted from LifecycleObserver onto NeoForge.EVENT_BUS.
 */
public final class SubLevelEvents {

    /**
     * The private constructor keeps this holder of nested event classes from being instantiated
     * from outside.
     */
    private SubLevelEvents() {}

    /**
     * Posted after a sub-level appears in the given dimension.
     */
    public static final class SubLevelAddedEvent extends Event {
        private final ResourceKey<Level> dimension;
        private final SubLevel level;

        public SubLevelAddedEvent(ResourceKey<Level> dimension, SubLevel level) {
            this.dimension = dimension;
            this.level = level;
        }

        public ResourceKey<Level> getDimension() { return dimension; }
        public SubLevel getLevel() { return level; }
    }

    /**
     * Posted after a sub-level leaves the given dimension, together with the reason the observer
     * callback received.
     */
    public static final class SubLevelRemovedEvent extends Event {
        private final ResourceKey<Level> dimension;
        private final SubLevel level;
        private final SubLevelRemovalReason reason;

        public SubLevelRemovedEvent(ResourceKey<Level> dimension, SubLevel level, SubLevelRemovalReason reason) {
            this.dimension = dimension;
            this.level = level;
            this.reason = reason;
        }

        public ResourceKey<Level> getDimension() { return dimension; }
        public SubLevel getLevel() { return level; }
        public SubLevelRemovalReason getReason() { return reason; }
    }
}
