// Stand-in for Fabric Loader's FabricLoaderImpl: holds the loaded mods (id -> version) the host sets.
package net.fabricmc.loader.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private record Metadata(Version getVersion) implements ModMetadata {
    }

    private record Container(ModMetadata getMetadata) implements ModContainer {
    }

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoaderImpl() {
    }

    public synchronized void addMod(String id, String version) {
        mods.put(id, new Container(new Metadata(() -> version)));
    }

    @Override
    public synchronized boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
