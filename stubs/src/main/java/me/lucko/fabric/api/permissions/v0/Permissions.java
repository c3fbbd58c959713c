// Stand-in for fabric-permissions-api's Permissions: with no permission provider, a check answers from op levels.
package me.lucko.fabric.api.permissions.v0;

import net.minecraft.commands.SharedSuggestionProvider;

public final class Permissions {
    private Permissions() {
    }

    /**
     * The permission name is ignored; the real API asks providers first.
     */
    public static boolean check(SharedSuggestionProvider source, String permission, int defaultRequiredLevel) {
        return source.hasPermission(defaultRequiredLevel);
    }
}
