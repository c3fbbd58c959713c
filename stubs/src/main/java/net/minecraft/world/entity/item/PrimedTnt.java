// Stand-in for Minecraft's PrimedTnt: lit TNT and the entity that lit it.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * This never explodes, unlike Minecraft's fused TNT.
 */
public class PrimedTnt extends Entity {
    private final @Nullable LivingEntity owner;

    public PrimedTnt(Level level, double x, double y, double z, @Nullable LivingEntity owner) {
        super(EntityType.TNT, level);
        setPos(x, y, z);
        this.owner = owner;
    }

    public @Nullable LivingEntity getOwner() { return owner; }
}
