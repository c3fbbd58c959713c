// Stand-in for Sable's PhysicsPipelineBody: a body the physics pipeline moves (ServerSubLevel is one).
package dev.ryanhcode.sable.api.physics;

public interface PhysicsPipelineBody {
}
