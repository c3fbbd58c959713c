package dev.renlarel.shtreimel.guard;

import dev.renlarel.shtreimel.guard.claim.ClaimProviders;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A server-thread stack of "the block/ship whose code is running right now",
 * so a mixin at a deep mutation primitive can gate it without every call site
 * plumbing a {@link BlockPos} through.
 *
 * <p>Ownership model:
 * <ul>
 *   <li>Frames are preallocated and reused; their references are cleared on
 *       pop and reset.</li>
 *   <li>Pushes and pops are no-ops off the bound server thread.</li>
 * </ul>
 *
 * <p>The stack depth is capped. Exceeding the cap fails open: the push returns
 * false and the caller runs unguarded.
 */
public final class GuardContext {

    /** Deepest hook stack supported. Exceeding it fails open rather than throwing. */
    static final int MAX_DEPTH = 64;

    public enum Kind {
        /** Block entity code running; origin is its position. */
        BLOCK_ENTITY,
        /** An action performed on behalf of a ship. */
        SHIP,
        /** A contraption. */
        CONTRAPTION,
        /** An entity belonging to a ship. */
        SHIP_ENTITY,
        /** An assembly; origin is the structure position. */
        ASSEMBLY,
        /**
         * A player interaction.
         *
         * <p>Contributes to {@link #currentPlayer()} but is skipped by
         * {@link #currentActor()}.
         */
        PLAYER
    }

    /** One mutable slot of the hook stack (reused to avoid a hot-path allocation). */
    public static final class Frame {
        Kind kind;
        /** The level the frame was pushed in; null for test frames. */
        @Nullable ServerLevel level;

        final BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos();
        boolean hasOrigin;
        /** The originating ship */
        @Nullable UUID ship;
        /** The acting player, if known. */
        @Nullable UUID player;
        /** A precomputed actor, set by {@link #pushResolved}. */
        @Nullable Principal preset;
        @Nullable Principal principal;

        boolean resolved;

        /**
         * Every field is reset because frames are reused; leftover ship, player or principal data
         * would leak into the next push.
         */
        void set(Kind kind, ServerLevel level) {
            this.kind = kind;
            this.level = level;
            this.hasOrigin = false;
            this.ship = null;
            this.player = null;
            this.preset = null;
            this.principal = null;
            this.resolved = false;
        }

        /**
         * References are dropped on pop so a level or principal is not kept alive by an idle slot;
         * kind and origin are overwritten on the next set.
         */
        void clear() {
            this.level = null;
            this.ship = null;
            this.player = null;
            this.preset = null;
            this.principal = null;
            this.resolved = false;
        }

        public Kind kind() {
            return kind;
        }

        /** The level the frame was pushed in, or null for test frames. */
        public @Nullable ServerLevel level() {
            return level;
        }

        public @Nullable BlockPos origin() {
            return hasOrigin ? origin : null;
        }

        public @Nullable UUID ship() {
            return ship;
        }

        public @Nullable UUID player() {
            return player;
        }
    }

    private static final Frame[] STACK = new Frame[MAX_DEPTH];
    private static int depth;

    @Nullable
    private static volatile Thread serverThread;

    static {
        for (int i = 0; i < MAX_DEPTH; i++) STACK[i] = new Frame();
    }

    private GuardContext() {
    }

    /** Bind the server (records its thread, starts a clean stack). */
    public static void bind(MinecraftServer server) {
        try {
            serverThread = server.getRunningThread();
        } catch (Throwable t) {
            serverThread = null;
        }
        reset();
    }

    /**
     * Test-only: mark the current thread as the server thread without a live
     * {@link MinecraftServer}.
     */
    public static void bindCurrentThreadForTesting() {
        serverThread = Thread.currentThread();
        reset();
    }

    /** Unbind the server and clear the bound server-thread identity. */
    public static void unbind() {
        reset();
        serverThread = null;
    }

    /** True only on the bound server thread. */
    public static boolean onServerThread() {
        Thread thread = serverThread;
        return thread != null && Thread.currentThread() == thread;
    }

    /** Drop every pushed frame and null references so nothing outlives the session. */
    public static void reset() {
        // Only slots below depth can hold references, since pop clears each slot as it leaves.
        for (int i = 0; i < depth && i < MAX_DEPTH; i++) STACK[i].clear();
        depth = 0;
    }

    public static int depth() {
        return depth;
    }

    /** The innermost frame, or null off the server thread or outside any frame. */
    public static @Nullable Frame current() {
        // Reading the shared stack from another thread would see server-thread frames, so
        // off-thread callers always get null.
        if (depth == 0 || !onServerThread()) return null;
        return STACK[depth - 1];
    }

    /**
     * The innermost non-{@link Kind#PLAYER} frame, or null. Unlike
     * {@link #current()} it skips nested {@link Kind#PLAYER} frames.
     */
    public static @Nullable Frame currentActor() {
        if (depth == 0 || !onServerThread()) return null;
        for (int i = depth - 1; i >= 0; i--) {
            // PLAYER frames are skipped here, so an action inside a player interaction is
            // attributed to the enclosing block, ship or assembly.
            if (STACK[i].kind != Kind.PLAYER) return STACK[i];
        }
        return null;
    }

    /** The player of the innermost frame that has one, or null. */
    public static @Nullable UUID currentPlayer() {
        if (depth == 0 || !onServerThread()) return null;
        for (int i = depth - 1; i >= 0; i--) {
            UUID p = STACK[i].player;
            if (p != null) return p;
        }
        return null;
    }

    @Nullable
    private static Frame next(Kind kind, Level level) {
        // All null returns mean "not pushed", and the caller must not pop in that case.
        if (!GuardSettings.enabled || !(level instanceof ServerLevel) || !onServerThread()) return null;
        // Without active claim providers only player and assembly frames are tracked.
        if (kind != Kind.PLAYER && kind != Kind.ASSEMBLY
                && ClaimProviders.active().length == 0) return null;
        // A full stack is not an error: the push is refused and the code runs without a guard.
        if (depth >= MAX_DEPTH) return null; // fail-open: stack too deep, run unguarded
        Frame f = STACK[depth];
        f.set(kind, (ServerLevel) level);
        depth++;
        return f;
    }

    /**
     * Push a BlockEntity frame. Returns true when a frame was pushed and the
     * caller MUST pop it; false when the guard is off, off the server thread, or the
     * stack is full (caller runs unguarded).
     */
    public static boolean pushBlockEntity(Level level, BlockPos origin) {
        Frame f = next(Kind.BLOCK_ENTITY, level);
        if (f == null) return false;
        f.origin.set(origin);
        f.hasOrigin = true;
        return true;
    }

    /** Push a ship frame. Returns true when a frame was pushed. */
    public static boolean pushShip(Level level, UUID ship) {
        Frame f = next(Kind.SHIP, level);
        if (f == null) return false;
        f.ship = ship;
        return true;
    }

    /** Push a frame for an entity belonging to a ship. Returns true when a frame was pushed. */
    public static boolean pushShipEntity(Level level, UUID ship) {
        Frame f = next(Kind.SHIP_ENTITY, level);
        if (f == null) return false;
        f.ship = ship;
        return true;
    }

    /**
     * Push an assembly frame. The acting player is inherited from the enclosing
     * {@link #currentPlayer} frame and is null when there is none. The structure
     * origin is stored on the frame.
     */
    public static boolean pushAssembly(Level level, BlockPos origin) {
        // Read before the push; afterwards the new frame would be the innermost one and carries no
        // player yet.
        UUID player = currentPlayer();
        Frame f = next(Kind.ASSEMBLY, level);
        if (f == null) return false;
        f.origin.set(origin);
        f.hasOrigin = true;
        f.player = player;
        return true;
    }

    /** Push a player-interaction frame carrying the acting player. */
    public static boolean pushPlayer(Level level, UUID player) {
        Frame f = next(Kind.PLAYER, level);
        if (f == null) return false;
        f.player = player;
        return true;
    }

    /**
     * Push a frame carrying a precomputed actor {@link Principal}; the frame's
     * player is the principal's owner.
     */
    public static boolean pushResolved(Kind kind, Level level, Principal principal) {
        Frame f = next(kind, level);
        if (f == null) return false;
        f.preset = principal;
        // currentPlayer reads the player field, so the preset owner becomes visible to nested
        // assembly pushes.
        f.player = principal.owner();
        return true;
    }

    /** Test-only: push a frame of the given kind without a level. */
    static boolean pushForTesting(Kind kind, @Nullable UUID player) {
        if (!GuardSettings.enabled || !onServerThread() || depth >= MAX_DEPTH) return false;
        Frame f = STACK[depth];
        f.kind = kind;
        f.level = null;
        f.hasOrigin = false;
        f.ship = null;
        f.player = player;
        f.preset = null;
        f.principal = null;
        f.resolved = false;
        depth++;
        return true;
    }

    /** Pop the innermost frame; no-op off the server thread or when the stack is empty. */
    public static void pop() {
        if (depth > 0 && onServerThread()) {
            // Pops must mirror successful pushes exactly; one extra pop removes a frame that
            // belongs to an outer caller.
            depth--;
            STACK[depth].clear();
        }
    }
}
