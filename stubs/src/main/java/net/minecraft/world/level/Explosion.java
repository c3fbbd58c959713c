// Stand-in for Minecraft's Explosion: finds the blocks within its radius and hurts entities nearby (explode).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class Explosion {
    private final Level level;
    private final @Nullable Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public void explode() {
        Vec3 c = center();
        int r = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(c);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = origin.offset(dx, dy, dz);
                    BlockState s = level.getBlockState(p);
                    // A plain sphere that spares only bedrock; Minecraft casts rays that blast
                    // resistance weakens.
                    if (!s.isAir() && !s.is(Blocks.BEDROCK) && Vec3.atCenterOf(p).distanceTo(c) <= radius) {
                        toBlow.add(p);
                    }
                }
            }
        }
        DamageSource damage = new DamageSource("explosion", getIndirectSourceEntity(), source);
        for (Entity e : level.getEntities(source, new AABB(c, c).inflate(radius * 2.0))) {
            double d = e.position().distanceTo(c) / (radius * 2.0);
            if (e instanceof LivingEntity living && d <= 1.0) {
                // Exposure is not used; in Minecraft, damage is lower behind blocks.
                living.hurt(damage, (float) ((1.0 - d) * 7.0 * radius * 2.0 + 1.0));
            }
        }
    }

    public List<BlockPos> getToBlow() { return toBlow; }
    public Vec3 center() { return new Vec3(x, y, z); }
    public @Nullable Entity getDirectSourceEntity() { return source; }

    public @Nullable LivingEntity getIndirectSourceEntity() {
        if (source instanceof PrimedTnt tnt) return tnt.getOwner();
        if (source instanceof LivingEntity living) return living;
        if (source instanceof Projectile p && p.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }
}
