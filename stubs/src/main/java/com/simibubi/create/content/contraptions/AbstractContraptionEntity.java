// Stand-in for Create's AbstractContraptionEntity: the entity that carries a contraption through the world.
package com.simibubi.create.content.contraptions;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;
    @Nullable
    private UUID controllingPlayer;

    protected AbstractContraptionEntity(EntityType<?> type, Level level, Contraption contraption) {
        super(type, level);
        this.contraption = contraption;
        if (contraption != null) contraption.entity = this;
    }

    public Contraption getContraption() {
        return contraption;
    }

    public Optional<UUID> getControllingPlayer() {
        return Optional.ofNullable(controllingPlayer);
    }

    /** Moves like any entity, then runs the collision pass. */
    @Override
    public void tick() {
        super.tick();
        ContraptionCollider.collideEntities(this);
    }
}
