package dev.renlarel.shtreimel;

import com.electronwill.nightconfig.core.Config;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * A server with an overworld and its sub-level container, made in a temporary folder, for unit tests. A test class
 * holds one in a {@code @RegisterExtension} field: each test gets its own, dropped after it.
 */
public final class TestWorld implements AfterEachCallback {
    /**
     * Each instance makes a fresh temporary folder, server, overworld and container, so no two
     * tests share files or sub-levels.
     */
    public final Path folder;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerSubLevelContainer container;

    public TestWorld() {
        try {
            folder = Files.createTempDirectory("shtreimel-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = new MinecraftServer(folder);
        level = new ServerLevel(server, Level.OVERWORLD);
        // The level is registered on the server because archive and freeze code is handed the
        // server and a dimension key, not the level.
        server.addLevel(level);
        container = new ServerSubLevelContainer(level);
    }

    /** A solid cube of stone with the given edge and its first corner at x, y, z, assembled into a ship. */
    public ServerSubLevel ship(int x, int y, int z, int edge) {
        List<BlockPos> blocks = new ArrayList<>();
        // The index walks the cube with x fastest, then y, then z. For edge 2, i = 5 gives (x + 1,
        // y, z + 1).
        for (int i = 0; i < edge * edge * edge; i++) {
            BlockPos pos = new BlockPos(x + i % edge, y + i / edge % edge, z + i / (edge * edge));
            // Flag 3 is the usual pair of neighbour update and client notification.
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            blocks.add(pos);
        }
        // The first block, at (x, y, z), is the assembly anchor. An edge of 0 or less leaves the
        // list empty, and get(0) throws.
        return SubLevelAssemblyHelper.assembleBlocks(level, blocks.get(0), blocks, null);
    }

    /** Loads the config from dotted keys, each followed by its value; every other value keeps its default. */
    public static void config(Object... keyAndValue) {
        Config config = Config.inMemory();
        // Arguments come in pairs. An odd count throws on the missing value, and a key that isn't
        // a String throws ClassCastException.
        for (int i = 0; i < keyAndValue.length; i += 2) {
            config.set((String) keyAndValue[i], keyAndValue[i + 1]);
        }
        ShtreimelConfig.SPEC.acceptConfig(config);
    }

    /** Unloads the config and drops the container. */
    @Override
    public void afterEach(ExtensionContext context) {
        // The config is unloaded first so the next test starts from defaults, even after config()
        // was called.
        ShtreimelConfig.SPEC.acceptConfig(null);
        SubLevelContainer.removeContainer(level);
    }
}
