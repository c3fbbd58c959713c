// Stand-in host: how each mod loader (NeoForge, Fabric) finds and constructs a mod and fires its events.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.fabric.event.FabricSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.fabric.event.FabricSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.fabric.event.FabricSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;

public enum Loader {
    NEOFORGE {
        @Override
        void loadMods(ClassLoader loader, Map<String, String> otherMods) throws Exception {
            otherMods.forEach((id, version) -> ModList.get().add(new ModContainer(id, version)));
            URL toml = loader.getResource("META-INF/neoforge.mods.toml");
            if (toml == null) {
                throw new IllegalStateException("No META-INF/neoforge.mods.toml on the mod path");
            }
            Config mods;
            try (InputStream in = toml.openStream()) {
                mods = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            for (Config mod : mods.<List<Config>>get("mods")) {
                String modId = mod.get("modId");
                ModContainer container = ModList.get().add(new ModContainer(modId, mod.get("version")));
                Class<?> modClass = findModClass(loader, toml, modId);
                // Only a public constructor taking exactly ModContainer then IEventBus is accepted
                // here; NeoForge also takes those parameters in any order, a Dist, or none.
                modClass.getConstructor(ModContainer.class, IEventBus.class)
                        .newInstance(container, container.getEventBus());
            }
        }

        @Override
        void fireBeforeStart() {
            PermissionAPI.initializePermissionAPI();
        }

        @Override
        void fireContainerReady(ServerLevel level, ServerSubLevelContainer container) {
            NeoForge.EVENT_BUS.post(new ForgeSableSubLevelContainerReadyEvent(level, container));
        }

        @Override
        void fireRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        }

        @Override
        void fireStarted(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        }

        @Override
        void firePrePhysics(SubLevelPhysicsSystem system, double timeStep) {
            NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(system));
        }

        @Override
        void firePostPhysics(SubLevelPhysicsSystem system, double timeStep) {
            NeoForge.EVENT_BUS.post(new ForgeSablePostPhysicsTickEvent(system));
        }

        @Override
        void fireEndTick(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }

        @Override
        void fireStopping(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        }

        @Override
        boolean breakAllowed(ServerPlayer player, ServerLevel level, BlockPos pos) {
            return !canceled(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, player)));
        }

        @Override
        boolean useAllowed(ServerPlayer player, ServerLevel level, BlockPos pos) {
            return !canceled(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, pos)));
        }
    },

    FABRIC {
        @Override
        void loadMods(ClassLoader loader, Map<String, String> otherMods) throws Exception {
            otherMods.forEach(FabricLoaderImpl.INSTANCE::addMod);
            URL json = loader.getResource("fabric.mod.json");
            if (json == null) {
                throw new IllegalStateException("No fabric.mod.json on the mod path");
            }
            JsonObject mod;
            try (InputStream in = json.openStream()) {
                mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            FabricLoaderImpl.INSTANCE.addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
            // Entries must be plain class-name strings and "main" must exist; Fabric Loader also
            // takes "adapter"/"value" objects, "Class::member" references, and mods without main
            // entry points.
            for (var entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entry.getAsString(), true, loader).getConstructor().newInstance())
                        .onInitialize();
            }
        }

        @Override
        void fireContainerReady(ServerLevel level, ServerSubLevelContainer container) {
            FabricSableSubLevelContainerReadyEvent.EVENT.invoker().onSubLevelContainerReady(level, container);
        }

        @Override
        void fireRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            // Always DEDICATED here; Minecraft passes INTEGRATED for a single-player server.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, CommandBuildContext.simple(),
                    Commands.CommandSelection.DEDICATED);
        }

        @Override
        void fireStarted(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        }

        @Override
        void firePrePhysics(SubLevelPhysicsSystem system, double timeStep) {
            FabricSablePrePhysicsTickEvent.EVENT.invoker().prePhysicsTick(system, timeStep);
        }

        @Override
        void firePostPhysics(SubLevelPhysicsSystem system, double timeStep) {
            FabricSablePostPhysicsTickEvent.EVENT.invoker().postPhysicsTick(system, timeStep);
        }

        @Override
        void fireEndTick(MinecraftServer server) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }

        @Override
        void fireStopping(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        }

        @Override
        boolean breakAllowed(ServerPlayer player, ServerLevel level, BlockPos pos) {
            return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos,
                    level.getBlockState(pos), level.getBlockEntity(pos));
        }

        @Override
        boolean useAllowed(ServerPlayer player, ServerLevel level, BlockPos pos) {
            // A made-up hit: block centre, UP face, main hand; in the game Fabric passes the
            // player's hand and actual hit.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            return UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit)
                    != InteractionResult.FAIL;
        }
    };

    /** Makes the mod's classes known to the loader and constructs its entry point. */
    abstract void loadMods(ClassLoader loader, Map<String, String> otherMods) throws Exception;

    void fireBeforeStart() {
    }

    abstract void fireContainerReady(ServerLevel level, ServerSubLevelContainer container);

    abstract void fireRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    abstract void fireStarted(MinecraftServer server);

    abstract void firePrePhysics(SubLevelPhysicsSystem system, double timeStep);

    abstract void firePostPhysics(SubLevelPhysicsSystem system, double timeStep);

    abstract void fireEndTick(MinecraftServer server);

    abstract void fireStopping(MinecraftServer server);

    abstract boolean breakAllowed(ServerPlayer player, ServerLevel level, BlockPos pos);

    abstract boolean useAllowed(ServerPlayer player, ServerLevel level, BlockPos pos);

    private static boolean canceled(Object event) {
        return event instanceof ICancellableEvent cancellable && cancellable.isCanceled();
    }

    /** FML finds a mod's class by its {@code @Mod} annotation in the mod file that holds the metadata. */
    private static Class<?> findModClass(ClassLoader loader, URL toml, String modId) throws Exception {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().forEach(e -> names.add(e.getName()));
            }
        } else {
            Path root = new File(toml.toURI()).toPath().getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        }
        for (String name : names) {
            if (!name.endsWith(".class") || name.contains("$")) {
                continue;
            }
            try {
                // Each candidate class is loaded, uninitialised; FML instead reads @Mod from
                // scanned class data without loading classes.
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    return type;
                }
            } catch (Throwable skipped) {
                // a class whose dependencies are absent is not the mod class
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
    }
}
