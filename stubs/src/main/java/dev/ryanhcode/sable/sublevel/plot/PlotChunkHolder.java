// Stand-in for Sable's PlotChunkHolder: one chunk of a plot that holds blocks.
package dev.ryanhcode.sable.sublevel.plot;

public class PlotChunkHolder {
    int blockCount;
}
