// Stand-in for Sable's SablePrePhysicsTickEvent: callback before a physics step.
package dev.ryanhcode.sable.api.event;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

@FunctionalInterface
public interface SablePrePhysicsTickEvent {
    void prePhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep);
}
