// Stand-in for Minecraft's Projectile: a thrown/shot entity with an owner that is used up when it hits a block
// or an entity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
    private @Nullable Entity owner;

    protected Projectile(EntityType<?> type, Level level) { super(type, level); }

    public @Nullable Entity getOwner() { return owner; }

    /** Hits a block or an entity (the entity takes 1 damage); the projectile is then used up. */
    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult hit) {
            // Minecraft's base Projectile neither damages nor discards on a hit.
            hit.getEntity().hurt(new DamageSource("thrown", owner, this), 1f);
        }
        discard();
    }
}
