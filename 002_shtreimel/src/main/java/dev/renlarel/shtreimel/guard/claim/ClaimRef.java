package dev.renlarel.shtreimel.guard.claim;

/**
 * A claim found by a provider: the owner key used for origin checks, a cache key naming the exact
 * (sub)claim, and the provider's own handle.
 */
public record ClaimRef(ClaimProvider provider, String ownerKey, String cacheKey, Object handle) {}
