// Stand-in for Flan's BuiltinPermission: ids of the built-in claim permissions.
package io.github.flemmli97.flan.api.permission;

import net.minecraft.resources.ResourceLocation;

public final class BuiltinPermission {
    private BuiltinPermission() {
    }

    public static final ResourceLocation BREAK = ResourceLocation.parse("flan:break");
    public static final ResourceLocation PLACE = ResourceLocation.parse("flan:place");
    public static final ResourceLocation OPENCONTAINER = ResourceLocation.parse("flan:open_container");
    public static final ResourceLocation EXPLOSIONS = ResourceLocation.parse("flan:explosions");
}
