// Stand-in for Sable's SableSubLevelContainerReadyEvent: callback when a level's sub-level container exists.
package dev.ryanhcode.sable.api.event;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface SableSubLevelContainerReadyEvent {
    void onSubLevelContainerReady(Level level, SubLevelContainer container);
}
