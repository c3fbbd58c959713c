// Stand-in for Sable's ForceGroup: a named kind of force (propulsion, lift, ...) that forces are queued under.
package dev.ryanhcode.sable.api.physics.force;

public record ForceGroup(String name) {
}
