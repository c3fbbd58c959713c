package dev.renlarel.shtreimel.guard.claim;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.guard.GuardAudit;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.platform.ShtreimelPlatform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which claim-mod adapters are wired in at runtime.
 *
 * Everything keys off {@code ShtreimelPlatform.isModLoaded}, so a third-party mod is never touched
 * unless it is actually installed. The adapter classes reference its API, which is exactly why they
 * are only ever Class.forName'd, and only once the mod is known to be present.
 */
public final class ClaimProviders {

    /**
     * Shares the "shtreimel.guard" logger name, so adapter load and failure lines land next to the
     * other guard output.
     */
    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.guard");

    /** modId, adapter class, display name. */
    private record Known(String modId, String className, String label) {}

    /**
     * Order here is the order adapters are tried and listed in status; each modId must also appear
     * in the toggle switch in rebuild, or that mod falls to the default and is always wanted.
     */
    private static final List<Known> KNOWN = List.of(
            new Known("ftbchunks", "dev.renlarel.shtreimel.guard.claim.FtbChunksClaimProvider", "FTB Chunks"),
            new Known("openpartiesandclaims", "dev.renlarel.shtreimel.guard.claim.OpacClaimProvider", "Open Parties and Claims"),
            new Known("flan", "dev.renlarel.shtreimel.guard.claim.FlanClaimProvider", "Flan"));

    /**
     * Shared empty array, used both as the "no providers" state and as the type hint for toArray.
     */
    private static final ClaimProvider[] NONE = new ClaimProvider[0];

    /**
     * The adapter list is an immutable array, so a hot path iterates it without locking and an
     * adapter that throws can be dropped by swapping in a new array while events are in flight.
     */
    private static volatile ClaimProvider[] active = NONE;
    /**
     * Whether any active provider has region claims rather than whole-chunk ones.
     */
    private static volatile boolean regionProvider;

    public static boolean hasRegionProvider() {
        // A test override counts as a region provider, so tests always exercise the per-position
        // path.
        return regionProvider || testOverride != null;
    }

    /**
     * Computes the region flag before publishing the array, so a reader that sees the new array
     * never pairs it with the old flag.
     */
    private static void setActive(ClaimProvider[] providers) {
        boolean region = false;
        for (ClaimProvider provider : providers) {
            try {
                // One region provider is enough to make the whole set per-position.
                region |= !provider.chunkBased();
            } catch (Throwable t) {
                // A broken adapter gives no answer, so treat it conservatively.
                region = true;
            }
        }
        // Flag is written before the array; readers that check the array first therefore see a
        // flag at least as new.
        regionProvider = region;
        active = providers;
    }

    /** Tests replace the adapter list directly, bypassing reflection and mod detection. */
    @Nullable
    private static volatile ClaimProvider[] testOverride;

    /**
     * Insertion-ordered so status readouts follow the KNOWN order; guarded by the class lock, not
     * thread-safe by itself.
     */
    private static final Map<String, String> STATUS = new LinkedHashMap<>();

    @Nullable private static ShtreimelPlatform boundPlatform;

    private ClaimProviders() {}

    public static ClaimProvider[] active() {
        ClaimProvider[] override = testOverride;
        return override != null ? override : active;
    }

    /**
     * Loads the adapters for the mods present. Safe to call again: it rebuilds the set.
     */
    public static synchronized void bind(ShtreimelPlatform platform) {
        boundPlatform = platform;
        rebuild();
    }

    /** Drops all adapters and forgets the platform. */
    public static synchronized void unbind() {
        setActive(NONE);
        STATUS.clear();
        boundPlatform = null;
    }

    /** Last applied toggle values, recorded so a config reload can skip a no-op rebuild. */
    private static boolean lastFtb = true, lastOpac = true, lastFlan = true;

    /**
     * Rebuilds the adapter set if any provider toggle changed since the last build, so a config
     * reload takes effect. Cheap when nothing changed.
     */
    public static void refreshIfTogglesChanged() {
        // Unlocked fast path; a race here at worst causes one extra rebuild or delays it to the
        // next call.
        if (lastFtb == GuardSettings.providerFtbChunks
                && lastOpac == GuardSettings.providerOpac
                && lastFlan == GuardSettings.providerFlan) {
            return;
        }
        synchronized (ClaimProviders.class) {
            // Before bind or after unbind there is nothing to rebuild; the new toggles are picked
            // up on the next bind.
            if (boundPlatform != null) {
                rebuild();
            }
        }
    }

    private static void rebuild() {
        ShtreimelPlatform platform = boundPlatform;
        // Toggles are recorded before the platform check, so an unbound rebuild still counts as
        // applied.
        lastFtb = GuardSettings.providerFtbChunks;
        lastOpac = GuardSettings.providerOpac;
        lastFlan = GuardSettings.providerFlan;
        STATUS.clear();
        if (platform == null) {
            setActive(NONE);
            return;
        }
        List<ClaimProvider> providers = new ArrayList<>();
        for (Known known : KNOWN) {
            boolean wanted = switch (known.modId()) {
                case "ftbchunks" -> lastFtb;
                case "openpartiesandclaims" -> lastOpac;
                case "flan" -> lastFlan;
                default -> true;
            };
            boolean loaded;
            try {
                // A platform that throws is treated as reporting the mod absent, so no adapter
                // class is ever loaded for it.
                loaded = platform.isModLoaded(known.modId());
            } catch (Throwable t) {
                loaded = false;
            }
            // Installed is checked before wanted, so a disabled toggle for a missing mod still
            // reads "not installed".
            if (!loaded) {
                STATUS.put(known.label(), "not installed");
                continue;
            }
            if (!wanted) {
                STATUS.put(known.label(), "installed, disabled in config");
                continue;
            }
            try {
                // Loading is reflective so the adapter class, and with it the mod's API, is never
                // resolved unless the mod is present.
                Class<?> type = Class.forName(known.className(), true, ClaimProviders.class.getClassLoader());
                // Every adapter must have a public constructor taking exactly ShtreimelPlatform.
                Object instance = type.getDeclaredConstructor(ShtreimelPlatform.class).newInstance(platform);
                providers.add((ClaimProvider) instance);
                STATUS.put(known.label(), "active");
                LOG.info("Claim guard: using {}", known.label());
            } catch (Throwable t) {
                // The mod is installed but its adapter could not be created. Surface it loudly.
                STATUS.put(known.label(), "failed to load: " + t);
                // One failed adapter does not stop the rest from loading.
                LOG.error("Claim guard: could not load the {} adapter; claims from that mod are not guarded",
                        known.label(), t);
            }
        }
        // Publishing an empty array is allowed; callers then find no claims anywhere.
        setActive(providers.toArray(NONE));
    }

    /**
     * Drops an adapter that threw mid-callback, so later block events do not keep hitting the same
     * failure. A disabled adapter is not retried until restart.
     */
    public static void fail(ClaimProvider provider, Throwable error) {
        synchronized (ClaimProviders.class) {
            // Only the real list is edited; a test override is left untouched.
            ClaimProvider[] current = active;
            List<ClaimProvider> kept = new ArrayList<>(current.length);
            boolean removed = false;
            for (ClaimProvider p : current) {
                // Identity match, so only this exact adapter instance is removed.
                if (p == provider) {
                    removed = true;
                } else {
                    kept.add(p);
                }
            }
            if (!removed) {
                // A second failure report for an already dropped adapter is ignored, so it is
                // logged and audited only once.
                return;
            }
            setActive(kept.toArray(NONE));
            // Status is keyed by display label, as in rebuild, so the failed adapter's entry is
            // replaced; an adapter not in KNOWN is listed by its id.
            String label = KNOWN.stream().filter(k -> k.className().equals(provider.getClass().getName()))
                    .map(Known::label).findFirst().orElse(provider.id());
            STATUS.put(label, "disabled after error: " + error);
        }
        // Logging and audit run outside the lock so a slow or failing sink cannot block other
        // threads.
        LOG.error("Claim guard: the {} adapter threw and is disabled until restart; its claims are no longer guarded by Shtreimel",
                provider.id(), error);
        try {
            // Audit and warning failures are swallowed so reporting can never rethrow into the
            // block event that caught the original error.
            GuardAudit.providerFailed(provider.id(), error);
        } catch (Throwable ignored) {
        }
        try {
            Shtreimel.LOGGER.warn("Claim guard provider {} disabled: {}", provider.id(), error.toString());
        } catch (Throwable ignored) {
        }
    }

    /** Provider name to a human status line, for status readouts and diagnostics. */
    public static synchronized Map<String, String> status() {
        // Returns a copy, so callers can iterate it while a rebuild clears the live map.
        return new LinkedHashMap<>(STATUS);
    }

    /**
     * Test hook: replaces the adapter list so the handlers can be exercised without any third-party
     * mod present.
     */
    public static void setTestProviders(@Nullable java.util.List<ClaimProvider> providers) {
        // Null restores the real adapter list; a non-null list, even empty, hides it completely.
        testOverride = providers == null ? null : providers.toArray(NONE);
    }
}
