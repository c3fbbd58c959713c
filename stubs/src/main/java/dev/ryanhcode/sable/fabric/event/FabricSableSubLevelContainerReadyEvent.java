// Stand-in for Sable's Fabric event holder: fired when a level's sub-level container is ready.
package dev.ryanhcode.sable.fabric.event;

import dev.ryanhcode.sable.api.event.SableSubLevelContainerReadyEvent;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public interface FabricSableSubLevelContainerReadyEvent {
    Event<SableSubLevelContainerReadyEvent> EVENT = EventFactory.createArrayBacked(SableSubLevelContainerReadyEvent.class,
            listeners -> (level, container) -> {
                for (SableSubLevelContainerReadyEvent listener : listeners) listener.onSubLevelContainerReady(level, container);
            });
}
