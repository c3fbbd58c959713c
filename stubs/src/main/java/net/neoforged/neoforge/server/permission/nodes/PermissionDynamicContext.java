// Stand-in for NeoForge's PermissionDynamicContext: the type of extra context a permission query can carry.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {}
