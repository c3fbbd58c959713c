// Stand-in for Sable's ServerLevelPlot: the server-side plot of a ServerSubLevel.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(ServerSubLevel subLevel, ChunkPos plotPos) {
        super(subLevel, plotPos);
    }
}
