package dev.renlarel.shtreimel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DimensionConfigResolverTest {

    /**
     * Nether only; repeatCooldownSeconds holds a string where an int is expected, to test the
     * wrong-type case.
     */
    private static final String NETHER_OVERRIDES = """
            {"minecraft:the_nether": {"lag.enabled": false, "lag.ewmaThresholdMs": 7.5,
              "lag.scanCooldownSeconds": 30, "lag.repeatCooldownSeconds": "often"}}
            """;

    @TempDir
    Path world;

    @AfterEach
    void unbind() {
        DimensionConfigResolver.unbind();
    }

    private void writeOverrides(String json) throws IOException {
        // The file sits in a shtreimel folder under the world directory, which the TempDir starts
        // without.
        Path file = world.resolve("shtreimel").resolve("dimension-overrides.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /** Binds, then lets the background reload that the first lookup starts finish. */
    private void bind() {
        DimensionConfigResolver.bind(new MinecraftServer(world));
        DimensionConfigResolver.overrideBoolean(Level.NETHER, "lag.enabled");
        OpsAsync.shutdown();
    }

    @Test
    void overrideHoldsForItsDimensionOnlyAndWrongTypeReadsAsAbsent() throws IOException {
        writeOverrides(NETHER_OVERRIDES);
        bind();
        assertEquals(false, DimensionConfigResolver.overrideBoolean(Level.NETHER, "lag.enabled"));
        assertEquals(7.5, DimensionConfigResolver.overrideDouble(Level.NETHER, "lag.ewmaThresholdMs"));
        assertEquals(30, DimensionConfigResolver.overrideInt(Level.NETHER, "lag.scanCooldownSeconds"));
        // Absent for other dimensions, so their callers use the global value.
        assertNull(DimensionConfigResolver.overrideBoolean(Level.OVERWORLD, "lag.enabled"));
        // A string value for an int key reads as absent, not as an error.
        assertNull(DimensionConfigResolver.overrideInt(Level.NETHER, "lag.repeatCooldownSeconds"));
        // A number asked for as a boolean is absent too.
        assertNull(DimensionConfigResolver.overrideBoolean(Level.NETHER, "lag.ewmaThresholdMs"));
    }

    @Test
    void malformedFileKeepsLastGoodValues() throws IOException {
        writeOverrides(NETHER_OVERRIDES);
        bind();
        // Truncated JSON that cannot parse.
        writeOverrides("{\"minecraft:the_nether\": {\"lag.scanCooldownSeconds\": ");
        DimensionConfigResolver.reload(false);
        // The failed reload leaves the value from the last good file in place.
        assertEquals(30, DimensionConfigResolver.overrideInt(Level.NETHER, "lag.scanCooldownSeconds"));
    }
}
