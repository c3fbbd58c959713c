// Stand-in for Sable's PhysicsConfigData: settings of a physics system.
package dev.ryanhcode.sable.physics.config;

public class PhysicsConfigData {
    public int substepsPerTick = 1;
    public int solverIterations = 8;
    /** Seconds of simulated time per physics tick. */
    public double tickSeconds = 1.0 / 20.0;
}
