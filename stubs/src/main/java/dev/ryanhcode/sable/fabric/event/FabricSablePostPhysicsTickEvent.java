// Stand-in for Sable's Fabric event holder: fired after each physics step.
package dev.ryanhcode.sable.fabric.event;

import dev.ryanhcode.sable.api.event.SablePostPhysicsTickEvent;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public interface FabricSablePostPhysicsTickEvent {
    Event<SablePostPhysicsTickEvent> EVENT = EventFactory.createArrayBacked(SablePostPhysicsTickEvent.class,
            listeners -> (system, timeStep) -> {
                for (SablePostPhysicsTickEvent listener : listeners) listener.postPhysicsTick(system, timeStep);
            });
}
