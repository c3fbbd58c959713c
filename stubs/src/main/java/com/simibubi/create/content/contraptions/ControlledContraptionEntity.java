// Stand-in for Create's ControlledContraptionEntity: a contraption driven by a controller block (bearing, piston, pulley).
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    public static final EntityType<ControlledContraptionEntity> TYPE =
            new EntityType<>("create:controlled_contraption", 1.0f, 1.0f);

    protected BlockPos controllerPos;

    public ControlledContraptionEntity(Level level, Contraption contraption, BlockPos controllerPos) {
        super(TYPE, level, contraption);
        this.controllerPos = controllerPos;
    }
}
