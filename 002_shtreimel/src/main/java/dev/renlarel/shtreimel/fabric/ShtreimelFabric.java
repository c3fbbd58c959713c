/*
 * Connects the Shtreimel core to the Fabric loader: onInitialize builds the core with this object
 * as its platform adapter, then forwards Sable physics ticks, command registration, server
 * lifecycle and server ticks into it, and installs block-protection callbacks. The remaining
 * methods answer the core's platform queries (loader name, versions, permissions, config, fake
 * players) and relay sub-level add and remove notices onto SubLevelLifecycleEvents.
 */
package dev.renlarel.shtreimel.fabric;

import com.mojang.authlib.GameProfile;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.guard.PlayerGuard;
import dev.renlarel.shtreimel.guard.claim.ClaimProvider;
import dev.renlarel.shtreimel.observability.SubLevelLifecycleEvents;
import dev.renlarel.shtreimel.platform.ShtreimelPlatform;
import dev.ryanhcode.sable.fabric.event.FabricSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.fabric.event.FabricSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.fabric.event.FabricSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.NeoForgeConfigRegistry;

import java.util.function.Supplier;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Fabric entry point.
 */
public final class ShtreimelFabric implements ModInitializer, ShtreimelPlatform {

    /**
     * Set once in onInitialize; the lambdas below read it when their events fire, while the method
     * references bind to the value it holds at registration.
     */
    private Shtreimel core;

    @Override
    public void onInitialize() {
        // Must run before any registration below, because core::method references are evaluated
        // immediately and would fail on a null core.
        core = Shtreimel.initialize(this);

        // Sable physics events.
        FabricSableSubLevelContainerReadyEvent.EVENT.register(core::onContainerReady);
        // The time step is dropped; the core only receives the physics system, both before and
        // after each physics tick.
        FabricSablePrePhysicsTickEvent.EVENT.register((system, timeStep) -> core.onPrePhysics(system));
        FabricSablePostPhysicsTickEvent.EVENT.register((system, timeStep) -> core.onPostPhysics(system));

        // Registry access and command environment are ignored, so the same commands are registered
        // whatever the environment.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                core.registerCommands(dispatcher));

        ServerLifecycleEvents.SERVER_STARTED.register(core::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(core::onServerStopping);
        // Runs at the end of every server tick, after the world has been ticked.
        ServerTickEvents.END_SERVER_TICK.register(core::onServerTick);

        // Registered last, after the core exists, although the guard callbacks call PlayerGuard
        // statically and never touch the core field.
        registerGuardEvents();
    }

    /**
     * Event-guard — break / attack / use are denied on ship blocks the player may not touch.
     * Any lookup failure sheds to allow.
     */
    private static void registerGuardEvents() {
        // Returning true lets the break go ahead and false cancels it; any Throwable from the
        // lookup returns true, so errors never block a break.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> {
            try { return PlayerGuard.mayTouchShipBlock(player, level, pos, ClaimProvider.Action.EDIT); }
            catch (Throwable ignored) { return true; }
        });
        // PASS lets other handlers and vanilla handling continue, FAIL stops the attack;
        // left-clicks use the same EDIT check as breaking.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, dir) -> {
            try {
                return PlayerGuard.mayTouchShipBlock(player, level, pos, ClaimProvider.Action.EDIT)
                        ? InteractionResult.PASS : InteractionResult.FAIL;
            } catch (Throwable ignored) { return InteractionResult.PASS; }
        });
        // Uses INTERACT rather than EDIT, checked at the clicked block's position from the hit
        // result.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            try {
                return PlayerGuard.mayTouchShipBlock(player, level, hit.getBlockPos(), ClaimProvider.Action.INTERACT)
                        ? InteractionResult.PASS : InteractionResult.FAIL;
            } catch (Throwable ignored) { return InteractionResult.PASS; }
        });
    }

    @Override public String loaderName() { return "Fabric"; }

    @Override public String modVersion() { return versionOf("shtreimel"); }

    @Override public String sableVersion() { return versionOf("sable"); }

    @Override
    public boolean hasPermission(CommandSourceStack source,
                                 String permission, int vanillaFallbackLevel) {
        try {
            // Asks the Fabric permissions API, which falls back to the given vanilla level when no
            // provider decides the node.
            return Permissions.check(source, permission, vanillaFallbackLevel);
        } catch (Throwable t) {
            // Fall back to the vanilla permission level.
            return source.hasPermission(vanillaFallbackLevel);
        }
    }

    /**
     * Registered as a SERVER config under the id "shtreimel".
     */
    @Override
    public void registerConfig(ModConfigSpec spec) {
        // forgeconfigapiport gives Fabric the NeoForge ModConfigSpec-based config machinery.
        NeoForgeConfigRegistry.INSTANCE.register(
                "shtreimel", ModConfig.Type.SERVER, spec);
    }

    // No-op on Fabric — the crash snapshot is appended by CrashReportMixin instead.
    @Override public void registerCrashHeader(Supplier<String> renderer) {}

    // Publish lifecycle on the core's own events bus.
    @Override public void publishAdded(ResourceKey<Level> dim,
                                       SubLevel sub) {
        // Relays the notice unchanged, carrying the dimension key with the sub-level.
        SubLevelLifecycleEvents.fireAdded(dim, sub);
    }

    @Override public void publishRemoved(ResourceKey<Level> dim,
                                         SubLevel sub,
                                         SubLevelRemovalReason reason) {
        SubLevelLifecycleEvents.fireRemoved(dim, sub, reason);
    }

    @Override public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override public ServerPlayer fakePlayer(
            ServerLevel level, GameProfile profile) {
        try {
            // Returns null when the fake player cannot be created, so callers must check for null.
            return FakePlayer.get(level, profile);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String versionOf(String modId) {
        // getModContainer yields an empty Optional for an absent mod id, giving "unknown" instead
        // of a version.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }
}
