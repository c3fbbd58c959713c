// Stand-in for Minecraft's ServerLevel: a dimension of the stand-in server holding blocks, entities and players.
package net.minecraft.server.level;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(new File(storageFolder().toFile(), "data"));
    }

    /** The folder of this dimension inside the world (vanilla layout). */
    public Path storageFolder() {
        Path root = server.getWorldPath(LevelResource.ROOT);
        if (dimension().equals(OVERWORLD)) return root;
        if (dimension().equals(NETHER)) return root.resolve("DIM-1");
        if (dimension().equals(END)) return root.resolve("DIM1");
        return root.resolve("dimensions").resolve(dimension().location().getNamespace())
                .resolve(dimension().location().getPath());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || getEntity(entity.getUUID()) != null) return false;
        trackEntity(entity);
        return true;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }
}
