// Stand-in for Sable's ReactionWheelManager: the reaction wheels of a sub-level's plot.
package dev.ryanhcode.sable.physics;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelReactionWheel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public class ReactionWheelManager {
    private final ServerSubLevel subLevel;

    public ReactionWheelManager(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** True while some reaction wheel on board is active. */
    public boolean needsTicking() {
        for (BlockEntitySubLevelReactionWheel wheel : subLevel.getPlot().getBlockEntityReactionWheels()) {
            if (wheel.sable$isActive()) return true;
        }
        return false;
    }
}
