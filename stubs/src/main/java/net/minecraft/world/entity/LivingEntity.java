// Stand-in for Minecraft's LivingEntity: an entity with health that can be hurt.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public float getMaxHealth() { return 20f; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(getMaxHealth(), health)); }
    public boolean isDeadOrDying() { return health <= 0f; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || amount <= 0f) return false;
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Death: the entity leaves the level (players stay until they leave). */
    public void die(DamageSource source) {
        // Gone at once; Minecraft removes it after its death animation.
        discard();
    }
}
