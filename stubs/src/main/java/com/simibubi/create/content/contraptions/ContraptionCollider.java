// Stand-in for Create's ContraptionCollider: the per-tick collision pass between a contraption and nearby entities.
package com.simibubi.create.content.contraptions;

public class ContraptionCollider {
    private ContraptionCollider() {
    }

    /** The stand-in's contraptions have no collision shapes, so the pass finds nothing to push. */
    public static void collideEntities(AbstractContraptionEntity entity) {
    }
}
