// Stand-in for Sable's SablePostPhysicsTickEvent: callback after a physics step.
package dev.ryanhcode.sable.api.event;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

@FunctionalInterface
public interface SablePostPhysicsTickEvent {
    void postPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep);
}
