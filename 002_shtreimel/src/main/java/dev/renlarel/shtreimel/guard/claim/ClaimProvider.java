package dev.renlarel.shtreimel.guard.claim;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a third-party mod claim system so Shtreimel can enforce it against entity-driven mob
 * griefing. An adapter references its mod's API directly, so it is only loaded after Shtreimel has
 * confirmed that mod is loaded.
 */
public interface ClaimProvider {

    /**
     * EDIT and INTERACT are the only actions a provider is asked about; origin-key checks always
     * ask as EDIT.
     */
    enum Action {
        /** Break or place a solid block. */
        EDIT,
        /** Interact with a block that can hold contents (chest, barrel). */
        INTERACT
    }

    /** Short stable id, used in logs and status. */
    String id();

    /**
     * The claim at the position, or null if it is unclaimed.
     */
    @Nullable
    ClaimRef claimAt(ServerLevel level, BlockPos pos);

    /**
     * Whether the player could change or interact with the block under that claim mod's own rules.
     */
    boolean playerMay(ClaimRef claim, ServerLevel level, BlockPos pos, UUID player, Action action);

    /**
     * Whether an entity, projectile, shooter or pass-through resolved to this origin owner key may
     * make the change.
     *
     * Keys of another provider's shape must deny; they are told apart before being parsed as this
     * provider's own key.
     */
    boolean ownerKeyMay(ClaimRef claim, ServerLevel level, BlockPos pos, String originKey);

    /** Whether this claim's settings forbid explosion damage to blocks inside it. */
    boolean explosionProtected(ClaimRef claim, ServerLevel level, BlockPos pos);

    /**
     * Whether claims of this provider always cover whole chunks. Providers returning false have
     * region claims that must be resolved per position.
     */
    default boolean chunkBased() {
        // Whole-chunk is the default, so a provider with region claims must override this, or a
        // per-position result could be reused across a whole chunk.
        return true;
    }

    /** A human name for the claim's owner, for audit and owner messages. */
    String describe(ClaimRef claim, ServerLevel level);
}
