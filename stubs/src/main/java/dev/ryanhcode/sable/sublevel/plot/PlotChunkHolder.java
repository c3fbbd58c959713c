// Stand-in for Sable's PlotChunkHolder: one chunk of a plot that holds blocks.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.ChunkPos;

public class PlotChunkHolder {
    private final ChunkPos pos;
    int blockCount;

    public PlotChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }
}
