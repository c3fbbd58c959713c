// Stand-in for Forge Config API Port's NeoForgeConfigRegistry: registers a NeoForge-style config on Fabric.
package fuzs.forgeconfigapiport.fabric.api.neoforge.v4;

import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public interface NeoForgeConfigRegistry {
    NeoForgeConfigRegistry INSTANCE = (modId, type, spec) -> {
        ModConfig config = new ModConfig(type, spec, modId);
        ConfigTracker.INSTANCE.track(config);
        return config;
    };

    ModConfig register(String modId, ModConfig.Type type, IConfigSpec spec);
}
