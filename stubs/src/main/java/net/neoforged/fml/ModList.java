// Stand-in for NeoForge FML's ModList: the mods the host says are loaded (id -> container).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Adds (or replaces) one loaded mod, e.g. the container the host hands to a mod's constructor. */
    public synchronized ModContainer add(ModContainer container) {
        mods.put(container.getModId(), container);
        return container;
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
