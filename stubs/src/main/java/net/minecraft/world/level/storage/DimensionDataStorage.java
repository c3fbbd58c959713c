// Stand-in for Minecraft's DimensionDataStorage: the data folder of a dimension's saved data.
package net.minecraft.world.level.storage;

import java.io.File;

public class DimensionDataStorage {
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }
}
