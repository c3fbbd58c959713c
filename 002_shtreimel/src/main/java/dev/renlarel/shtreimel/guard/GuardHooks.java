package dev.renlarel.shtreimel.guard;

import dev.renlarel.shtreimel.platform.ShtreimelPlatform;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.network.packets.tcp.ServerboundGizmoMoveSubLevelPacket;
import dev.ryanhcode.sable.network.packets.tcp.ServerboundPunchSubLevelPacket;
import dev.ryanhcode.sable.physics.callback.BeehiveBlockCallback;
import dev.ryanhcode.sable.physics.callback.BellBlockCallback;
import dev.ryanhcode.sable.physics.callback.ExplosiveBlockCallback;
import dev.ryanhcode.sable.physics.callback.FragileBlockCallback;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.Nullable;

/**
 * The roster of guard hooks - a named, data-driven list that can be checked at runtime to see
 * whether each hook is actually operating in the live game.
 *
 * Each {@link Hook} declares the target class and the handler methods that belong on it. The common
 * hooks are listed here; further hooks are added through {@link #register}.
 *
 * Checking a hook combines two signals: the handler methods declared on the loaded target class,
 * and the probes {@link GuardMixinPlugin} recorded as each mixin applied, which tell whether the
 * transformed class actually calls a handler. Install state comes from the {@link ShtreimelPlatform};
 * a target that can't be resolved on this version is {@code ABSENT}.
 */
public final class GuardHooks {

    /**
     * One guard hook: its optional {@code mod} (null = common), its {@code target} class
     * (resolved lazily, so a class missing from this version resolves to ABSENT instead of
     * crashing), a {@code label} saying what it protects, and its {@code handlers} - the
     * {@code shtreimel$...} method names expected on the target.
     */
    public record Hook(@Nullable String mod, Supplier<Class<?>> target, String label, List<String> handlers) {}

    /** Hooks added through {@link #register}, checked after the common ones. */
    private static final List<Hook> EXTRA = new CopyOnWriteArrayList<>();

    private GuardHooks() {}

    // ---- registration ----------------------------------------------------------------------

    /** Register additional hooks. */
    public static void register(List<Hook> hooks) {
        // Copy-on-write so a concurrent check() iterating all() never sees a half-added batch;
        // duplicates are kept and get checked twice.
        EXTRA.addAll(hooks);
    }

    /** Build a hook: {@code target} is a lambda returning the class (resolved lazily). */
    public static Hook hook(@Nullable String mod, Supplier<Class<?>> target, String label, String... handlers) {
        // List.of rejects null elements, so a null handler name throws here at build time rather
        // than during a check.
        return new Hook(mod, target, label, List.of(handlers));
    }

    /**
     * Build a hook whose target class is looked up BY NAME only when the hook is checked, without
     * initializing it. A class that can't be found resolves to ABSENT.
     */
    public static Hook named(String mod, String className, String label, String... handlers) {
        return new Hook(
                mod, () -> {
                    try {
                        // Passing false skips static initialization, so merely checking a hook
                        // never runs the target's static blocks.
                        return Class.forName(className, false, GuardHooks.class.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        // Rethrown as an Error so check() classifies it as ABSENT through its
                        // Throwable catch, the same as a lambda that hits a missing class.
                        throw new NoClassDefFoundError(className);
                    }
                }, label, List.of(handlers));
    }

    /** The full roster: common hooks plus registered ones. */
    public static List<Hook> all() {
        // A fresh list every call, so callers may modify it; hooks registered later appear only in
        // later calls.
        List<Hook> list = new ArrayList<>(common());
        list.addAll(EXTRA);
        return list;
    }

    // ---- check -----------------------------------------------------------------------------

    public enum Status {
        /** At least one handler is present on the target and verified to be wired. */
        ACTIVE,
        /** No present handler is wired (or the target couldn't be read) - the guard has holes. */
        MISSING,
        /** Target class can't be resolved on this version. */
        ABSENT,
        /** Targets a mod that isn't installed. */
        NOT_INSTALLED
    }

    /** A finished check: the hook plus its status. */
    public record Result(Hook hook, Status status) {}

    /**
     * Check every hook against the currently loaded classes and the mixin-applied probes.
     * Never throws.
     */
    public static List<Result> check(@Nullable ShtreimelPlatform platform) {
        List<Result> out = new ArrayList<>();
        // Order of results follows all(): common hooks first, then registered ones in registration
        // order.
        for (Hook hook : all()) out.add(new Result(hook, check(hook, platform)));
        // Resolve the probes the roster never consulted so their class nodes are released.
        drainProbes();
        return out;
    }

    /** Classify one hook. Never throws. */
    public static Status check(Hook hook, @Nullable ShtreimelPlatform platform) {
        // 1) is the mod it belongs to installed?
        try {
            // With a null platform, or if the lookup throws, the mod counts as installed and the
            // check goes on to resolve the class.
            if (hook.mod() != null && platform != null && !platform.isModLoaded(hook.mod())) return Status.NOT_INSTALLED;
        } catch (Throwable ignored) {
        }
        // 2) resolve the target class; failure means it doesn't exist on this version.
        final Class<?> cls;
        try {
            // Any Throwable from resolving, including NoClassDefFoundError or a linkage error,
            // means ABSENT, never MISSING.
            cls = hook.target().get();
        } catch (Throwable t) {
            return Status.ABSENT;
        }
        try {
            // 3) collect the handlers declared on the class (a name ending in "$" + handler also
            //    counts), then accept the hook if any of them is actually wired.
            Set<String> present = new HashSet<>();
            // Only methods declared on the class itself count; inherited handlers on a superclass
            // are not seen.
            for (Method m : cls.getDeclaredMethods()) {
                final String name = m.getName();
                // The suffix match accepts renamed copies, e.g. a merged method named
                // "handler$abc$shtreimel$guardHurt" matches handler "shtreimel$guardHurt".
                for (final String h : hook.handlers()) if (name.equals(h) || name.endsWith("$" + h)) present.add(h);
            }
            // One wired handler is enough: a hook with two handlers where only one is wired is
            // still ACTIVE.
            for (final String h : present) if (wired(cls.getName(), h)) return Status.ACTIVE;
            // Also reached when none of the handlers are declared at all, so an empty handler list
            // always gives MISSING.
            return Status.MISSING;
        } catch (Throwable t) {
            // Reflection failures such as a missing dependency class in a method signature also
            // land here, not in ABSENT.
            return Status.MISSING;
        }
    }

    /**
     * Is this handler wired into the live class? Walks the probes recorded by
     * {@link GuardMixinPlugin#probes}: true as soon as a probe for the target declares the handler
     * and its transformed class calls it. If no probe declares the handler at all, there is
     * nothing to contradict it and it counts as wired.
     */
    private static boolean wired(String targetClass, String handler) {
        boolean claimed = false;
        for (final Object[] probe : GuardMixinPlugin.probes()) {
            // A malformed entry is skipped rather than thrown out of check().
            try {
                // Entry layout is {target class name, declared handler set, Supplier of invoked
                // set}, as written by GuardMixinPlugin.postApply.
                if (!targetClass.equals(probe[0]) || !((java.util.Set<?>) probe[1]).contains(handler)) continue;
                claimed = true;
                @SuppressWarnings("unchecked")
                final java.util.Set<String> invoked = (java.util.Set<String>) ((java.util.function.Supplier<?>) probe[2]).get();
                // Calling get() here resolves the probe and releases its class node, so
                // drainProbes later skips it cheaply.
                if (invoked.contains(handler)) return true;
            } catch (Throwable ignored) {
            }
        }
        // Unclaimed counts as wired, so a handler whose probe was dropped at the queue cap, or
        // that never reached the plugin, is not reported as MISSING.
        return !claimed;
    }

    /**
     * Resolve every probe's invoked-handler set so the class nodes they hold are released.
     * Every step is guarded so a bad entry can't stop the rest.
     */
    public static void drainProbes() {
        try {
            // Probes stay in the queue after draining; only their class nodes are released.
            for (final Object[] probe : GuardMixinPlugin.probes()) {
                try {
                    ((java.util.function.Supplier<?>) probe[2]).get();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** One-line verdict: "N active, N missing" plus any absent or not-installed counts. */
    public static String summary(List<Result> results) {
        int active = 0, missing = 0, absent = 0, notInstalled = 0;
        for (Result r : results) {
            switch (r.status()) {
                case ACTIVE -> active++;
                case MISSING -> missing++;
                case ABSENT -> absent++;
                case NOT_INSTALLED -> notInstalled++;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(active).append(" active, ").append(missing).append(" missing");
        // ABSENT and NOT_INSTALLED parts appear only when non-zero, e.g. "3 active, 1 missing, 2
        // not in this mod version".
        if (absent > 0) sb.append(", ").append(absent).append(" not in this mod version");
        if (notInstalled > 0) sb.append(", ").append(notInstalled).append(" for mods not installed");
        return sb.toString();
    }

    // ---- common hooks (further hooks are added via register(...)) ---------------------------

    private static List<Hook> common() {
        // Built anew on every call, so the class-returning lambdas are only run inside check(),
        // where resolution failures are caught.
        return List.of(
            hook(
                null, () -> Level.class, "machine block changes (setBlock)", "shtreimel$guardSetBlock"
            ),
            hook(
                null, () -> Level.class, "machine block breaking (destroyBlock)", "shtreimel$guardDestroyBlock"
            ),
            hook(
                null, () -> Level.class, "block entity attribution", "shtreimel$frameBlockEntityTick"
            ),
            hook(
                null, () -> Block.class, "refused-break drops", "shtreimel$guardDrops", "shtreimel$guardDropsWithTool"
            ),
            hook(
                null, () -> BlockBehaviour.BlockStateBase.class,
                "refused-break xp", "shtreimel$guardSpawnAfterBreak"
            ),
            hook(
                null, () -> HopperBlockEntity.class, "cross-claim hoppers",
                "shtreimel$guardContainerAt"
            ),
            hook(
                null, () -> HopperBlockEntity.class, "cross-claim item pickup",
                "shtreimel$guardItemPickup"
            ),
            hook(
                null, () -> LivingEntity.class, "animals and villagers in claims",
                "shtreimel$guardHurt"
            ),
            hook(
                null, () -> Entity.class, "seat kidnapping", "shtreimel$guardSeat"
            ),
            hook(
                null, () -> Explosion.class, "ship explosions", "shtreimel$filterExplosion"
            ),
            hook(
                null, () -> ServerLevel.class,
                "assembly drop dupe and impact TNT", "shtreimel$guardFreshEntity"
            ),
            hook(
                null, () -> ServerPlayerGameMode.class,
                "player attribution (use item on)", "shtreimel$attributeUseItemOn"
            ),
            hook(
                null, () -> ServerPlayerGameMode.class, "player attribution (use item)",
                "shtreimel$attributeUseItem"
            ),
            hook(
                null, () -> FallingBlockEntity.class,
                "falling blocks thrown from ships", "shtreimel$frameShipFallingBlock"
            ),
            hook(
                null, () -> Projectile.class,
                "projectiles fired from ships", "shtreimel$frameShipProjectileHit"
            ),
            hook(
                null, () -> EntitySubLevelUtil.class, "ship-launched entity origin",
                "shtreimel$recordOrigin"
            ),
            hook(
                null, () -> SubLevelPhysicsSystem.class, "ship machine attribution",
                "shtreimel$frameActorTick"
            ),
            hook(
                null, () -> ServerSubLevel.class, "ship physics attribution",
                "shtreimel$frameActorPhysicsTick"
            ),
            hook(
                null, () -> ServerSubLevel.class, "ship split (freeze state and ownership)",
                "shtreimel$inheritFrozenState"
            ),
            hook(
                null, () -> SubLevelAssemblyHelper.class, "assembly claim check",
                "shtreimel$guardGather"
            ),
            hook(
                null, () -> SubLevelAssemblyHelper.class, "assembly block filter",
                "shtreimel$guardMoveBlocks"
            ),
            hook(
                null, () -> SubLevelAssemblyHelper.class, "ship ownership record",
                "shtreimel$recordOwner"
            ),
            hook(
                null, () -> SubLevelAssemblyHelper.class, "assembly drop dupe",
                "shtreimel$suppressRemovalDrops"
            ),
            hook(
                null, () -> ServerboundPunchSubLevelPacket.class, "ship punching",
                "shtreimel$guardPunch"
            ),
            hook(
                null, () -> ServerboundGizmoMoveSubLevelPacket.class, "gizmo ship teleport",
                "shtreimel$guardGizmoPlayer", "shtreimel$guardGizmoServerPlayer"
            ),
            // Ship-to-world impact callbacks.
            hook(
                null, () -> FragileBlockCallback.class, "impact: fragile blocks",
                "shtreimel$guardImpact"
            ),
            hook(
                null, () -> ExplosiveBlockCallback.class, "impact: explosive blocks",
                "shtreimel$guardImpact"
            ),
            hook(
                null, () -> BellBlockCallback.class, "impact: bells",
                "shtreimel$guardImpact"
            ),
            hook(
                null, () -> BeehiveBlockCallback.class, "impact: beehives",
                "shtreimel$guardImpact"
            )
        );
    }
}
