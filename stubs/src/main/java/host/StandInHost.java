// Stand-in host: a dedicated server with a world folder and three dimensions, each with a Sable container, that
// loads the mod as NeoForge or Fabric would, ticks at 20 ticks a second and takes console lines from stdin.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import io.github.flemmli97.flan.claim.ClaimStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;

import org.joml.Vector3d;

import xaero.pac.common.server.api.OpenPACServerAPI;

public final class StandInHost {

    /** The other mods this host has loaded beside the one it is given (id -> version). */
    static final Map<String, String> OTHER_MODS = Map.of("sable", "1.2.2", "create", "6.0.4",
            "ftbchunks", "2101.1.0", "ftbteams", "2101.1.0", "ftblibrary", "2101.1.0",
            "openpartiesandclaims", "0.24.0", "flan", "1.10.0");

    public final MinecraftServer server;
    private final Loader loader;
    private final Consumer<String> out;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<ResourceKey<Level>, ServerSubLevelContainer> containers = new LinkedHashMap<>();
    private final Map<ServerSubLevel, Vector3d> thrusts = new LinkedHashMap<>();
    private int waitUntilTick = -1;

    private StandInHost(Loader loader, Path world, Consumer<String> out) {
        this.loader = loader;
        this.out = out;
        this.server = new MinecraftServer(world);
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            server.addLevel(new ServerLevel(server, key));
        }
    }

    /** Starts the server on the calling thread, which becomes the server thread, with the mod on {@code modLoader}. */
    public static StandInHost start(Loader loader, Path world, ClassLoader modLoader, Consumer<String> out)
            throws Exception {
        StandInHost host = new StandInHost(loader, world, out);
        MinecraftServer server = host.server;
        server.setRunningThread(Thread.currentThread());
        // Messages to a player are printed here with the player's name, as these players have no
        // connection; a real server sends them to the client.
        ServerPlayer.messageSink = (player, message) -> out.accept("[" + player.getGameProfile().getName() + "] "
                + message.getString());
        loader.loadMods(modLoader, OTHER_MODS);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, server.getWorldPath(LevelResource.ROOT)
                .resolve("serverconfig"));
        loader.fireBeforeStart();
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container = new ServerSubLevelContainer(level);
            host.containers.put(level.dimension(), container);
            loader.fireContainerReady(level, container);
            container.load();
        }
        loader.fireRegisterCommands(host.dispatcher);
        loader.fireStarted(server);
        out.accept("Done: server started on " + loader.name().toLowerCase() + " in " + world);
        return host;
    }

    /** One server tick: the physics step of every dimension between its events, then the server's own tick. */
    public void tick() {
        for (ServerSubLevelContainer container : containers.values()) {
            track(container);
            thrusts.forEach((ship, force) -> {
                if (ship.getLevel() == container.getLevel() && !ship.isRemoved()) {
                    ship.queueWorldForce(ForceGroups.PROPULSION, force);
                }
            });
            SubLevelPhysicsSystem system = container.physicsSystem();
            loader.firePrePhysics(system, system.getTimeStep());
            system.tick(container);
            loader.firePostPhysics(system, system.getTimeStep());
            container.tick();
        }
        server.tickServer();
        loader.fireEndTick(server);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /** Server-stopping, then the dimensions save and unload their sub-levels. */
    private void stop() throws Exception {
        loader.fireStopping(server);
        for (ServerSubLevelContainer container : containers.values()) {
            container.saveAndUnloadAll();
        }
        out.accept("Server stopped");
    }

    /** Runs one console line on the server thread; false once the line was {@code stop}. */
    public boolean console(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) {
            return true;
        }
        switch (a[0]) {
            case "as" -> {
                ServerPlayer player = player(a[1]);
                Commands.performCommand(dispatcher, player.createCommandSourceStack(), line.trim().split("\\s+", 3)[2]);
            }
            case "join" -> {
                ServerLevel level = a.length > 5 && !a[5].equals("op") ? level(a[5]) : server.overworld();
                ServerPlayer player = new ServerPlayer(server, level, new GameProfile(uuidOf(a[1]), a[1]));
                player.setPos(d(a[2]), d(a[3]), d(a[4]));
                server.getPlayerList().placeNewPlayer(player);
                int op = List.of(a).indexOf("op");
                if (op > 0) {
                    server.getPlayerList().setOpLevel(player.getUUID(), Integer.parseInt(a[op + 1]));
                }
                out.accept(a[1] + " joined the game");
            }
            case "leave" -> {
                server.getPlayerList().remove(player(a[1]));
                out.accept(a[1] + " left the game");
            }
            case "ship" -> {
                int sx = a.length > 7 ? Integer.parseInt(a[5]) : 3;
                int sy = a.length > 7 ? Integer.parseInt(a[6]) : 3;
                int sz = a.length > 7 ? Integer.parseInt(a[7]) : 3;
                ServerLevel level = a.length == 6 ? level(a[5]) : a.length > 8 ? level(a[8]) : server.overworld();
                BlockPos origin = BlockPos.containing(d(a[2]), d(a[3]), d(a[4]));
                List<BlockPos> blocks = new ArrayList<>();
                for (int x = 0; x < sx; x++) {
                    for (int y = 0; y < sy; y++) {
                        for (int z = 0; z < sz; z++) {
                            BlockPos pos = origin.offset(x, y, z);
                            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                            blocks.add(pos);
                        }
                    }
                }
                ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(level, origin, blocks, null);
                ship.setName(a[1]);
                out.accept("Assembled ship " + a[1] + " " + ship.getUniqueId());
            }
            case "move" -> {
                ServerPlayer player = server.getPlayerList().getPlayerByName(a[1]);
                if (player != null) {
                    player.teleportTo(d(a[2]), d(a[3]), d(a[4]));
                } else {
                    ServerSubLevel ship = ship(a[1]);
                    SubLevelContainer.getContainer(ship.getLevel()).physicsSystem().getPipeline().teleport(ship,
                            new Vector3d(d(a[2]), d(a[3]), d(a[4])), ship.logicalPose().orientation());
                }
            }
            case "push" -> {
                ServerSubLevel ship = ship(a[1]);
                PhysicsPipeline pipeline = SubLevelContainer.getContainer(ship.getLevel()).physicsSystem().getPipeline();
                Vector3d angular = new Vector3d(ship.latestAngularVelocity);
                pipeline.resetVelocity(ship);
                pipeline.addLinearAndAngularVelocity(ship, new Vector3d(d(a[2]), d(a[3]), d(a[4])), angular);
            }
            case "thrust" -> thrusts.put(ship(a[1]), new Vector3d(d(a[2]), d(a[3]), d(a[4])));
            case "break", "use" -> {
                ServerPlayer player = player(a[1]);
                ServerLevel level = player.serverLevel();
                BlockPos pos = aimedAt(level, new Vec3(d(a[2]), d(a[3]), d(a[4])));
                boolean allowed = a[0].equals("break") ? loader.breakAllowed(player, level, pos)
                        : loader.useAllowed(player, level, pos);
                if (allowed && a[0].equals("break")) {
                    level.destroyBlock(pos, true, player);
                }
                out.accept(a[0] + " " + (allowed ? "allowed" : "denied"));
            }
            case "claim" -> {
                ResourceKey<Level> dim = a.length > 5 ? level(a[5]).dimension() : Level.OVERWORLD;
                int cx = Integer.parseInt(a[3]);
                int cz = Integer.parseInt(a[4]);
                boolean done = switch (a[1]) {
                    case "ftbchunks" -> FTBChunksAPI.claim(uuidOf(a[2]), a[2], dim, cx, cz);
                    case "openpartiesandclaims" -> OpenPACServerAPI.claim(server, uuidOf(a[2]), dim, cx, cz);
                    case "flan" -> ClaimStorage.claim(server, uuidOf(a[2]), dim, cx, cz);
                    default -> throw new IllegalArgumentException("Unknown claim mod " + a[1]);
                };
                out.accept(done ? "Claimed " + cx + " " + cz + " for " + a[2] : "Already claimed");
            }
            case "trust" -> {
                switch (a[1]) {
                    case "ftbchunks" -> FTBChunksAPI.trust(uuidOf(a[2]), a[2], uuidOf(a[3]));
                    case "openpartiesandclaims" -> OpenPACServerAPI.trust(server, uuidOf(a[2]), uuidOf(a[3]));
                    case "flan" -> ClaimStorage.trust(server, uuidOf(a[2]), uuidOf(a[3]));
                    default -> throw new IllegalArgumentException("Unknown claim mod " + a[1]);
                }
                out.accept(a[2] + " trusts " + a[3]);
            }
            case "wait" -> waitUntilTick = server.getTickCount() + (int) Math.round(d(a[1]) * 20);
            case "stop" -> {
                stop();
                return false;
            }
            // Console commands run at the world origin, while a real dedicated server runs them at
            // the overworld spawn point.
            default -> Commands.performCommand(dispatcher, new CommandSourceStack(server, server.overworld(),
                    Vec3.ZERO, null, 4, "Server", c -> out.accept(c.getString())), line.trim());
        }
        return true;
    }

    /** The server's command tree, for a client's tab completion. */
    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    /** Whether a {@code wait} still holds the console back. */
    boolean waiting() {
        return server.getTickCount() < waitUntilTick;
    }

    /** Offline-mode player UUIDs, as a server without sign-in gives them. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name);
        }
        return player;
    }

    private ServerSubLevel ship(String nameOrId) {
        for (ServerSubLevelContainer container : containers.values()) {
            for (ServerSubLevel ship : container.getAllSubLevels()) {
                if (nameOrId.equals(ship.getName()) || nameOrId.equals(ship.getUniqueId().toString())) {
                    return ship;
                }
            }
        }
        throw new IllegalArgumentException("No ship " + nameOrId);
    }

    private ServerLevel level(String id) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(
                id.contains(":") ? id : "minecraft:" + id)));
        if (level == null) {
            throw new IllegalArgumentException("No dimension " + id);
        }
        return level;
    }

    /** A click at a world position inside a ship lands on that ship's block in its plot, as the client sends it. */
    private BlockPos aimedAt(ServerLevel level, Vec3 world) {
        ServerSubLevelContainer container = (ServerSubLevelContainer) SubLevelContainer.getContainer(level);
        for (ServerSubLevel ship : container.getAllSubLevels()) {
            BoundingBox3dc box = ship.boundingBox();
            if (world.x >= box.minX() && world.x <= box.maxX() && world.y >= box.minY() && world.y <= box.maxY()
                    && world.z >= box.minZ() && world.z <= box.maxZ()) {
                return BlockPos.containing(ship.logicalPose().transformPositionInverse(world));
            }
        }
        return BlockPos.containing(world);
    }

    /** Players of the ship's level in view of it track it, as the server sends them its updates. */
    private static void track(ServerSubLevelContainer container) {
        for (ServerSubLevel ship : container.getAllSubLevels()) {
            Vector3d at = ship.logicalPose().position();
            ship.setTrackingPlayers(container.getLevel().players().stream()
                    .filter(player -> player.position().distanceTo(new Vec3(at.x, at.y, at.z)) < 128)
                    .map(ServerPlayer::getUUID).toList());
        }
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    /**
     * {@code neoforge|fabric <world folder> [<mod jar or folder>...]}: with no mod paths, the mod is taken from the
     * class path.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: StandInHost neoforge|fabric <world folder> [<mod jar>...]");
            System.exit(2);
        }
        Loader loader = Loader.valueOf(args[0].toUpperCase());
        URL[] mods = new URL[args.length - 2];
        for (int i = 2; i < args.length; i++) {
            mods[i - 2] = new File(args[i]).toURI().toURL();
        }
        ClassLoader modLoader = new URLClassLoader(mods, StandInHost.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(modLoader);
        StandInHost host = start(loader, Path.of(args[1]), modLoader, System.out::println);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // no more console input; the server keeps running
            }
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            host.tick();
            while (!host.waiting() && !lines.isEmpty()) {
                String line = lines.poll();
                try {
                    if (!host.console(line)) {
                        System.exit(0);
                    }
                } catch (Exception e) {
                    System.out.println("Error: " + e.getMessage());
                }
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
    }
}
