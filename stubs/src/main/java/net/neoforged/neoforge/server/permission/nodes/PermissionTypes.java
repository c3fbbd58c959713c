// Stand-in for NeoForge's PermissionTypes: the built-in permission value types.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    /**
     * NeoForge also defines INTEGER, STRING and COMPONENT.
     */
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>();

    private PermissionTypes() {
    }
}
