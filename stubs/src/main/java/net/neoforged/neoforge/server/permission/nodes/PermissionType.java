// Stand-in for NeoForge's PermissionType: the value type a permission node answers with.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {}
