/*
 * Exposes the controllerPos field of ControlledContraptionEntity. CreateGuard uses it as a
 * contraption's origin before it falls back to the anchor.
 */
package dev.renlarel.shtreimel.neoforge.mixin.create;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ControlledContraptionEntity.class, remap = false)
public interface ControlledContraptionEntityAccessor {

    @Accessor(value = "controllerPos", remap = false)
    BlockPos shtreimel$controllerPos();
}
