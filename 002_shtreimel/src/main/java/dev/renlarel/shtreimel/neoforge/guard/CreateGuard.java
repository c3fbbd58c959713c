package dev.renlarel.shtreimel.neoforge.guard;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.Principal;
import dev.renlarel.shtreimel.neoforge.mixin.create.ControlledContraptionEntityAccessor;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Bridges Create's contraption types to {@link Principal}.
 */
public final class CreateGuard {
    private CreateGuard() {}

    /**
     * Attribution for a {@link AbstractContraptionEntity}. Inside the plot grid the containing ship's
     * principal is used. Otherwise the principal carries the contraption's origin (the controller
     * block, else the contraption's anchor), its controlling player and its passenger players.
     * {@link Principal#NOBODY} off the server or when the plot-grid position has no server ship.
     */
    public static Principal principalOf(AbstractContraptionEntity entity) {
        // Client-side entities never get attribution; only a ServerLevel can resolve claims.
        if (!(entity.level() instanceof ServerLevel level)) return Principal.NOBODY;
        BlockPos here = entity.blockPosition();
        // Inside the plot grid the contraption rides a ship, so the ship's principal takes over
        // and the contraption's own origin is ignored.
        if (ClaimGuard.inPlotGrid(level, here)) {
            SubLevel ship = Sable.HELPER.getContaining(level, here);
            return ship instanceof ServerSubLevel serverShip
                    ? ClaimGuard.principalOfShip(serverShip) : Principal.NOBODY;
        }
        // The controller position wins over the anchor, so a controlled contraption is attributed
        // where its controller block sits.
        BlockPos origin = null;
        if (entity instanceof ControlledContraptionEntity controlled) {
            origin = ((ControlledContraptionEntityAccessor) (Object) controlled).shtreimel$controllerPos();
        }
        Contraption contraption = entity.getContraption();
        if (origin == null && contraption != null) origin = contraption.anchor;
        UUID driver = entity.getControllingPlayer().orElse(null);
        // Sized for the usual one or two riders; only players are kept and other passengers are
        // dropped.
        List<UUID> riders = new ArrayList<>(2);
        for (Entity passenger : entity.getPassengers()) {
            if (passenger instanceof Player player) riders.add(player.getUUID());
        }
        // The label reads as "contraption@?" when no origin is known, e.g. "contraption@10,64,-3"
        // otherwise.
        String label = "contraption@" + (origin == null ? "?" : origin.getX() + "," + origin.getY() + "," + origin.getZ());
        // Without an origin the level is also null, so the principal never carries a level without
        // a position.
        return new Principal(
                driver,
                driver == null ? null : ClaimGuard.nameOf(driver),
                List.of(),
                origin == null ? null : level,
                origin,
                riders,
                null,
                label
        );
    }

    /** Contraption variant: uses its entity when it has one, else falls back to the contraption's anchor. */
    public static Principal principalOf(Contraption contraption, ServerLevel level) {
        // Delegating to the entity keeps both overloads giving the same principal for a
        // contraption that has an entity.
        if (contraption.entity != null) return principalOf(contraption.entity);
        BlockPos anchor = contraption.anchor;
        return anchor == null ? Principal.NOBODY
                : Principal.origin(level, anchor, "contraption@" + anchor.getX() + "," + anchor.getY() + "," + anchor.getZ());
    }

    /** The {@link ServerLevel} an entity sits in, or {@code null} when it is not on the server. */
    @Nullable
    public static ServerLevel serverLevel(Entity entity) {
        return entity.level() instanceof ServerLevel level ? level : null;
    }
}
