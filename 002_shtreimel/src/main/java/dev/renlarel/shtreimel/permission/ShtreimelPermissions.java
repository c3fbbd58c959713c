package dev.renlarel.shtreimel.permission;

import dev.renlarel.shtreimel.Shtreimel;

import net.minecraft.commands.CommandSourceStack;

public final class ShtreimelPermissions {

    private ShtreimelPermissions() {}

    /** The loader's permission check for the node, with the vanilla permission level as fallback. */
    public static boolean check(CommandSourceStack src, String node, int fallbackLevel) {
        return Shtreimel.instance().platform().hasPermission(src, node, fallbackLevel);
    }
}
