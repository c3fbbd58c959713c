// Stand-in for NeoForge SPI's IModInfo: a loaded mod's id and version.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    Version getVersion();

    /** A mod version; its toString() is the version text (the real API returns a Maven ArtifactVersion). */
    record Version(String text) {
        @Override
        public String toString() {
            return text;
        }
    }
}
