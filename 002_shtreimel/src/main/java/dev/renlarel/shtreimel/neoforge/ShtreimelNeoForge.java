/*
 * Connects the Shtreimel core to NeoForge. The constructor declares permission nodes, creates the
 * core with this object as its platform, and subscribes game-bus listeners that pass Sable
 * container, physics, server lifecycle and command events to the core. The remaining methods serve
 * the core as ShtreimelPlatform: version lookups, permission checks that combine nodes with op
 * levels, config and crash-header registration, publishing sublevel additions and removals, and
 * creating fake players.
 */
package dev.renlarel.shtreimel.neoforge;

import com.mojang.authlib.GameProfile;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.neoforge.event.NeoForgeSubLevelAddedEvent;
import dev.renlarel.shtreimel.neoforge.event.NeoForgeSubLevelRemovedEvent;
import dev.renlarel.shtreimel.neoforge.guard.NeoForgeGuardHooks;
import dev.renlarel.shtreimel.observability.SubLevelLifecycleEvents;
import dev.renlarel.shtreimel.platform.ShtreimelPlatform;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.CrashReportCallables;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

@Mod("shtreimel")
public final class ShtreimelNeoForge implements ShtreimelPlatform {

    private final ModContainer container;
    private Shtreimel core;
    /**
     * Keyed by the full permission string given to hasPermission. The LinkedHashMap keeps
     * declaration order for the array handed to the gather event. A permission absent from this
     * map is never checked as a node and goes straight to the op level.
     */
    private final Map<String, PermissionNode<Boolean>> permissionNodes = new LinkedHashMap<>();

    public ShtreimelNeoForge(ModContainer container, IEventBus modBus) {
        this.container = container;
        // every permission checked through hasPermission() is declared as a node here
        permissionNodes.put("shtreimel.observe", node("observe", 2));
        permissionNodes.put("shtreimel.delete", node("delete", 3));
        permissionNodes.put("shtreimel.delete.confirm_bypass", node("delete.confirm_bypass", 4));
        permissionNodes.put("shtreimel.audit.read", node("audit.read", 3));
        permissionNodes.put("shtreimel.profile", node("profile", 3));
        permissionNodes.put("shtreimel.guard.admin", node("guard.admin", 3));
        permissionNodes.put("shtreimel.guard.bypass", node("guard.bypass", 4));
        // The core is created after the nodes exist and before any listener is added, so every
        // forwarding handler below sees a non-null core.
        this.core = Shtreimel.initialize(this);

        // Each listener's event type is inferred from the handler's parameter type.
        IEventBus forge = NeoForge.EVENT_BUS;
        forge.addListener(this::onContainerReady);
        forge.addListener(this::onPrePhysics);
        forge.addListener(this::onPostPhysics);
        forge.addListener(this::onServerTick);
        forge.addListener(this::onServerStarted);
        forge.addListener(this::onServerStopping);
        forge.addListener(this::onRegisterCommands);
        forge.addListener(this::onGatherPermissionNodes);
        // claim protection: vanilla-bus denial events and guard hooks
        NeoForgeGuardEvents.register(forge);
        NeoForgeGuardHooks.register();
    }

    private void onContainerReady(ForgeSableSubLevelContainerReadyEvent event) {
        this.core.onContainerReady(event.getLevel(), event.getContainer());
    }

    private void onPrePhysics(ForgeSablePrePhysicsTickEvent event) {
        this.core.onPrePhysics(event.getPhysicsSystem());
    }

    private void onPostPhysics(ForgeSablePostPhysicsTickEvent event) {
        this.core.onPostPhysics(event.getPhysicsSystem());
    }

    /**
     * Post is the phase after the server has done its own work for that tick.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        this.core.onServerTick(event.getServer());
    }

    private void onServerStarted(ServerStartedEvent event) {
        this.core.onServerStarted(event.getServer());
    }

    private void onServerStopping(ServerStoppingEvent event) {
        this.core.onServerStopping(event.getServer());
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        this.core.registerCommands(event.getDispatcher());
    }

    private void onGatherPermissionNodes(PermissionGatherEvent.Nodes event) {
        // PermissionAPI can resolve only nodes that were handed in here; the array takes the map's
        // values in declaration order.
        event.addNodes(permissionNodes.values().toArray(PermissionNode[]::new));
    }

    @Override
    public String loaderName() {
        return "NeoForge";
    }

    @Override
    public String modVersion() {
        return this.container.getModInfo().getVersion().toString();
    }

    @Override
    public String sableVersion() {
        // Reports "unknown" instead of failing when no mod with the id sable is loaded.
        return ModList.get()
                .getModContainerById("sable")
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    @Override
    public boolean hasPermission(CommandSourceStack source, String permission, int vanillaFallbackLevel) {
        // node-based for players, op-compatible by default
        if (source.getEntity() instanceof ServerPlayer player) {
            PermissionNode<Boolean> node = this.permissionNodes.get(permission);
            if (node != null) {
                try {
                    // A node can only grant. A denial from a permission handler, or a throw, still
                    // falls through to the op check, so an op at the fallback level keeps access
                    // even when the handler says no.
                    if (Boolean.TRUE.equals(PermissionAPI.getPermission(player, node))) {
                        return true;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // non-player sources, unknown nodes, denials and permission faults fall back to op levels
        return source.hasPermission(vanillaFallbackLevel);
    }

    @Override
    public void registerConfig(ModConfigSpec spec) {
        // SERVER configs are loaded per world when a server starts, so their values cannot be read
        // before then; this is why the crash header checks isLoaded.
        this.container.registerConfig(ModConfig.Type.SERVER, spec);
    }

    @Override
    public void registerCrashHeader(Supplier<String> renderer) {
        // The lambda runs only when a crash report is built, so the config value is read at crash
        // time, not at registration.
        CrashReportCallables.registerHeader(() -> {
            // an explicit crash_header_enabled = false blanks the header; an unloaded spec or
            // a config-read fault keeps it
            try {
                if (ShtreimelConfig.SPEC.isLoaded()
                        && Boolean.FALSE.equals(ShtreimelConfig.CRASH_HEADER_ENABLED.get())) {
                    return "";
                }
            } catch (Throwable ignored) {
            }
            return renderer.get();
        });
    }

    @Override
    public void publishAdded(ResourceKey<Level> dimension, SubLevel subLevel) {
        // Listeners inside this mod are told first, and then the change is posted on the NeoForge
        // bus. If fireAdded throws, the post is never reached.
        SubLevelLifecycleEvents.fireAdded(dimension, subLevel);
        NeoForge.EVENT_BUS.post(new NeoForgeSubLevelAddedEvent(dimension, subLevel));
    }

    @Override
    public void publishRemoved(ResourceKey<Level> dimension, SubLevel subLevel, SubLevelRemovalReason reason) {
        // Uses the same order as publishAdded, with the removal reason passed to both.
        SubLevelLifecycleEvents.fireRemoved(dimension, subLevel, reason);
        NeoForge.EVENT_BUS.post(new NeoForgeSubLevelRemovedEvent(dimension, subLevel, reason));
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public ServerPlayer fakePlayer(ServerLevel level, GameProfile profile) {
        try {
            // Callers receive null when the factory throws, so they must handle a missing fake
            // player.
            return FakePlayerFactory.get(level, profile);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The default resolver is false when the player is null, as in offline lookups. Otherwise it
     * is true only when the player has fallbackLevel or higher, unless a permission handler
     * supplies its own value.
     */
    private static PermissionNode<Boolean> node(String path, int fallbackLevel) {
        return new PermissionNode<>(
                "shtreimel", path, PermissionTypes.BOOLEAN,
                (player, uuid, context) -> player != null && player.hasPermissions(fallbackLevel)
        );
    }
}
