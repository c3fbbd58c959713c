// Stand-in for NeoForge FML's ConfigTracker: every registered config, and loading them from their TOML files.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LoggerFactory.getLogger("ConfigTracker");
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    private ConfigTracker() {
    }

    public void track(ModConfig config) {
        configs.add(config);
    }

    public List<ModConfig> configs(ModConfig.Type type) {
        List<ModConfig> out = new ArrayList<>();
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                out.add(config);
            }
        }
        return out;
    }

    /** Loads each config of this type from {@code dir/<fileName>}; a missing or unreadable file loads the defaults. */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig config : configs(type)) {
            config.getSpec().acceptConfig(read(dir.resolve(config.getFileName())));
        }
    }

    private static Config read(Path file) {
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                return new TomlParser().parse(reader);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not read config {}, using defaults: {}", file, e.toString());
            }
        }
        // Nothing is written back here; NeoForge creates a missing config file with its defaults.
        return Config.inMemory();
    }
}
