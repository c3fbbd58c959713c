/*
 * Fans sub-level added and removed notifications out to listeners kept in a static copy-on-write
 * list. register adds a listener and returns a handle whose close removes it. The fire methods
 * iterate over the list as it stood when iteration began, so a listener registered or closed
 * during dispatch does not affect that pass. An exception from one listener leaves fireAdded or
 * fireRemoved and skips the listeners after it.
 */
package dev.renlarel.shtreimel.observability;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Dispatches sub-level added/removed events to registered listeners.
 * Listeners receive the dimension key plus the {@link SubLevel} instance.
 */
public final class SubLevelLifecycleEvents {

    private SubLevelLifecycleEvents() {}

    public interface Listener {
        /**
         * Both callbacks default to no-ops, so an implementation overrides only the event it cares
         * about.
         */
        default void onAdded(ResourceKey<Level> dimension, SubLevel subLevel) {}
        default void onRemoved(ResourceKey<Level> dimension, SubLevel subLevel,
                               SubLevelRemovalReason reason) {}
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    /** Subscribe a listener for the lifetime of the returned handle. */
    public static AutoCloseable register(Listener listener) {
        LISTENERS.add(listener);
        // remove drops one equal occurrence, so a listener registered twice is called twice per
        // event and needs both handles closed.
        return () -> LISTENERS.remove(listener);
    }

    public static void fireAdded(ResourceKey<Level> dimension, SubLevel subLevel) {
        for (Listener listener : LISTENERS) {
            listener.onAdded(dimension, subLevel);
        }
    }

    public static void fireRemoved(ResourceKey<Level> dimension, SubLevel subLevel,
                                   SubLevelRemovalReason reason) {
        for (Listener listener : LISTENERS) {
            listener.onRemoved(dimension, subLevel, reason);
        }
    }
}
