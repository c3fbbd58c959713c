// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source, here only its saved-data storage.
package net.minecraft.server.level;

import java.io.File;

import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerChunkCache {
    private final DimensionDataStorage dataStorage;

    public ServerChunkCache(File dataFolder) {
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }
}
