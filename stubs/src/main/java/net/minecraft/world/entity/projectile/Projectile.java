// Stand-in for Minecraft's Projectile: a thrown/shot entity with an owner that moves by its velocity
// and hits the first block or entity in its way.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
    private @Nullable Entity owner;

    protected Projectile(EntityType<?> type, Level level) { super(type, level); }

    public @Nullable Entity getOwner() { return owner; }

    @Override
    public void tick() {
        Vec3 next = position().add(getDeltaMovement());
        BlockPos pos = BlockPos.containing(next);
        if (!level().getBlockState(pos).isAir()) {
            onHit(new BlockHitResult(next, Direction.UP, pos, false));
            return;
        }
        for (Entity e : level().getEntities(this, getBoundingBox().move(getDeltaMovement().x,
                getDeltaMovement().y, getDeltaMovement().z))) {
            if (e != owner) {
                onHit(new EntityHitResult(e));
                return;
            }
        }
        super.tick();
    }

    /** Hits a block or an entity (the entity takes 1 damage); the projectile is then used up. */
    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult hit) {
            hit.getEntity().hurt(new DamageSource("thrown", owner, this), 1f);
        }
        discard();
    }
}
