// Stand-in for Flan's Claim: a claimed area with an owner, the owner's trusted players and global permissions.
package io.github.flemmli97.flan.claim;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class Claim {
    private final UUID claimId = UUID.randomUUID();
    @Nullable
    private final UUID owner;
    private final Set<UUID> trusted;
    private final Map<String, Boolean> globalPermissions = new ConcurrentHashMap<>();

    /** A claim of the owner (null: an admin claim); trusted is the owner's trust list. */
    public Claim(@Nullable UUID owner, Set<UUID> trusted) {
        this.owner = owner;
        this.trusted = trusted;
    }

    /** The stand-in's claims have no sub-claims. */
    @Nullable
    public Claim getSubClaim(BlockPos pos) {
        return null;
    }

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    public boolean isAdminClaim() {
        return owner == null;
    }

    public UUID getClaimID() {
        return claimId;
    }

    /** Owner and trusted players may; everyone else only where the permission is enabled globally. */
    public boolean canInteract(ServerPlayer player, ResourceLocation permission, BlockPos pos, boolean message) {
        UUID id = player.getUUID();
        boolean allowed = id.equals(owner) || trusted.contains(id) || permEnabled(permission) == 1;
        if (!allowed && message) {
            player.sendSystemMessage(Component.literal("You can't do that in this claim"));
        }
        return allowed;
    }

    /** 1 enabled, 0 disabled, -1 not set for this claim. */
    public int permEnabled(ResourceLocation permission) {
        Boolean value = globalPermissions.get(permission.toString());
        return value == null ? -1 : value ? 1 : 0;
    }
}
