// Stand-in for Sable's Fabric event holder: fired before each physics step.
package dev.ryanhcode.sable.fabric.event;

import dev.ryanhcode.sable.api.event.SablePrePhysicsTickEvent;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public interface FabricSablePrePhysicsTickEvent {
    Event<SablePrePhysicsTickEvent> EVENT = EventFactory.createArrayBacked(SablePrePhysicsTickEvent.class,
            listeners -> (system, timeStep) -> {
                for (SablePrePhysicsTickEvent listener : listeners) listener.prePhysicsTick(system, timeStep);
            });
}
