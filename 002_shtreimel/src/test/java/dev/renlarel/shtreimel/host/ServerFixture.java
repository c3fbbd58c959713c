package dev.renlarel.shtreimel.host;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.Loader;
import host.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

/** The stand-in host with the mod loaded from the test class path, driven on the test's thread. */
public final class ServerFixture {

    public final Path world;
    public final StandInHost host;
    public final MinecraftServer server;
    private final List<String> output = new ArrayList<>();

    private ServerFixture(Loader loader, Path world) throws Exception {
        this.world = world;
        // Console lines the host prints are collected here, so run can return them.
        this.host = StandInHost.start(loader, world, ServerFixture.class.getClassLoader(), output::add);
        this.server = host.server;
    }

    public static ServerFixture start(Loader loader, String config) throws Exception {
        Path world = Files.createTempDirectory("shtreimel-world");
        // A null config writes no file and leaves the server on its defaults. The file is written
        // before the host starts, so the first load reads it.
        if (config != null) {
            Files.createDirectories(world.resolve("serverconfig"));
            Files.writeString(world.resolve("serverconfig/shtreimel-server.toml"), config);
        }
        return new ServerFixture(loader, world);
    }

    public static ServerFixture neoForge() throws Exception {
        return start(Loader.NEOFORGE, null);
    }

    /** Runs a console line and returns what it printed. */
    public String run(String line) throws Exception {
        // Cleared first, so only what this line printed is returned.
        output.clear();
        host.console(line);
        return String.join("\n", output);
    }

    public void tick(int ticks) {
        host.tick(ticks);
    }

    /** Ticks (and lets background writes finish) until the condition holds; fails after 10 seconds. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Each round ticks once and sleeps 10 ms, giving
        // background writers time to finish.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            host.tick();
            Thread.sleep(10);
        }
    }

    /** Assembles a ship of stone blocks at the given corner and returns its UUID. */
    public UUID ship(String name, int x, int y, int z, int size) throws Exception {
        String out = run("ship " + name + " " + x + " " + y + " " + z + " " + size + " " + size + " " + size);
        // The UUID is taken as the last space-separated word of the output. Any other output shape
        // makes UUID.fromString throw.
        return UUID.fromString(out.substring(out.lastIndexOf(' ') + 1).trim());
    }

    public ServerSubLevel subLevel(UUID id) {
        // Only overworld ships are looked up.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(server.overworld());
        return (ServerSubLevel) container.getSubLevel(id);
    }
}
