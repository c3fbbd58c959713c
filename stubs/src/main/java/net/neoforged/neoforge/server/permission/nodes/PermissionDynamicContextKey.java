// Stand-in for NeoForge's PermissionDynamicContextKey: the type of the extra-context keys a permission node can declare.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContextKey<T> {}
