// Stand-in for NeoForge FML's ModConfig: one registered config (type, spec, file name).
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        /**
         * Only SERVER here; NeoForge also has COMMON, CLIENT and STARTUP.
         */
        SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = modId + "-" + type.extension() + ".toml";
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }
}
