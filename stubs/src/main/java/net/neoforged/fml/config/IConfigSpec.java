// Stand-in for NeoForge FML's IConfigSpec: a config specification that accepts a loaded config file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.Config;

public interface IConfigSpec {
    /** Loads the values from the given config (missing or invalid entries keep their defaults); null unloads. */
    void acceptConfig(Config config);

    boolean isLoaded();
}
