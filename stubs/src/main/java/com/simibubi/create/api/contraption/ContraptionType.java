// Stand-in for Create's ContraptionType: a registered kind of contraption, reachable through its holder.
package com.simibubi.create.api.contraption;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public final class ContraptionType {
    public final Holder.Reference<ContraptionType> holder;

    public ContraptionType(ResourceKey<ContraptionType> key) {
        this.holder = new Holder.Reference<>(key, this);
    }
}
