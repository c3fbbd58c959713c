// Stand-in for Minecraft's EntityType: an entity kind with its id and size.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = new EntityType<>("minecraft:player", 0.6f, 1.8f);
    public static final EntityType<Entity> ITEM = new EntityType<>("minecraft:item", 0.25f, 0.25f);
    public static final EntityType<Entity> EXPERIENCE_ORB = new EntityType<>("minecraft:experience_orb", 0.5f, 0.5f);
    public static final EntityType<Entity> FALLING_BLOCK = new EntityType<>("minecraft:falling_block", 0.98f, 0.98f);
    public static final EntityType<Entity> TNT = new EntityType<>("minecraft:tnt", 0.98f, 0.98f);
    public static final EntityType<Entity> ZOMBIE = new EntityType<>("minecraft:zombie", 0.6f, 1.95f);
    private final String id;
    private final float width;
    private final float height;

    public EntityType(String id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public String getId() { return id; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @Override
    public String toString() { return id; }
}
