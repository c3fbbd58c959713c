package dev.renlarel.shtreimel.guard;

import dev.renlarel.shtreimel.ShtreimelConfig;

/**
 * Snapshot of the guard config held in plain volatile fields, so hot paths can read it without
 * going through the config. Updated by {@link #refresh()}.
 */
public final class GuardSettings {

    /**
     * Fields not given an initializer start false or zero until refresh() runs, so the guard and
     * its checks stay off before the config loads.
     */
    private GuardSettings() {}

    /** {@link ShtreimelConfig#GUARD_ENABLED} — master kill switch. */
    public static volatile boolean enabled;

    /** {@link ShtreimelConfig#GUARD_PROVIDER_FTBCHUNKS}. */
    public static volatile boolean providerFtbChunks = true;

    /** {@link ShtreimelConfig#GUARD_PROVIDER_OPAC}. */
    public static volatile boolean providerOpac = true;

    /** {@link ShtreimelConfig#GUARD_PROVIDER_FLAN}. */
    public static volatile boolean providerFlan = true;

    /** {@link ShtreimelConfig#GUARD_SHIPS_PROTECT_WORLD}. */
    public static volatile boolean protectClaimsFromShips;

    /** {@link ShtreimelConfig#GUARD_SHIPS_PROTECT_PARKED}. */
    public static volatile boolean protectShipsInClaims;

    /** {@link ShtreimelConfig#GUARD_SHIPS_OCCUPANTS_GRANT}. */
    public static volatile boolean occupantsGrantAccess;

    /** {@link ShtreimelConfig#GUARD_SHIPS_ADOPT_OWNERLESS}. */
    public static volatile boolean adoptOwnerless;

    /** {@link ShtreimelConfig#GUARD_SHIPS_IMPACTS}. */
    public static volatile boolean impactProtection;

    /** {@link ShtreimelConfig#GUARD_SHIPS_EXPLOSIONS}. */
    public static volatile boolean explosionProtection;

    /** {@link ShtreimelConfig#GUARD_ASSEMBLY_ENABLED}. */
    public static volatile boolean assemblyProtection;

    /** {@link ShtreimelConfig#GUARD_CONTRAPTIONS_ENABLED}. */
    public static volatile boolean contraptionProtection;

    /** {@link ShtreimelConfig#GUARD_BLOCK_ENTITIES_CROSS_CLAIM}. */
    public static volatile boolean crossClaimBlockEntities;

    /** {@link ShtreimelConfig#GUARD_BLOCK_ENTITIES_CROSS_CLAIM_INVENTORIES}. */
    public static volatile boolean crossClaimInventories;

    /** {@link ShtreimelConfig#GUARD_ENTITIES_ENABLED}. */
    public static volatile boolean entityProtection;

    /** {@link ShtreimelConfig#GUARD_TOOLS_ENABLED}. */
    public static volatile boolean toolsEnabled;

    /** {@link ShtreimelConfig#GUARD_TOOLS_MAX_STAFF_RANGE}. */
    public static volatile int maxStaffRange = 128;

    /** {@link ShtreimelConfig#GUARD_TOOLS_GIZMO_PERMISSION_LEVEL}. */
    public static volatile int gizmoPermissionLevel = 2;

    /** {@link ShtreimelConfig#GUARD_FEEDBACK_ENABLED}. */
    public static volatile boolean feedbackEnabled;

    /** {@link ShtreimelConfig#GUARD_FEEDBACK_COOLDOWN_TICKS}. */
    public static volatile int feedbackCooldownTicks = 40;

    /** {@link ShtreimelConfig#GUARD_AUDIT_ENABLED}. */
    public static volatile boolean auditEnabled;

    /** {@link ShtreimelConfig#GUARD_AUDIT_COOLDOWN_SECONDS}. */
    public static volatile int auditCooldownSeconds = 10;

    /** {@link ShtreimelConfig#GUARD_AUDIT_RECENT}. */
    public static volatile int auditRecent = 256;

    /** {@link ShtreimelConfig#SAFETY_SPEED_ENABLED}. */
    public static volatile boolean speedEnabled;

    /** {@link ShtreimelConfig#SAFETY_SPEED_MAX_LINEAR}. */
    public static volatile double maxLinearSpeed = 150.0;

    /** {@link ShtreimelConfig#SAFETY_SPEED_MAX_ANGULAR}. */
    public static volatile double maxAngularSpeed = 64.0;

    /** {@link ShtreimelConfig#SAFETY_BORDER_ENABLED}. */
    public static volatile boolean borderEnabled;

    /** {@link ShtreimelConfig#SAFETY_BORDER_MARGIN}. */
    public static volatile double borderMargin = 16.0;

    /** {@link ShtreimelConfig#SAFETY_LOG_COOLDOWN_SECONDS}. */
    public static volatile int safetyLogCooldownSeconds = 30;

    /** {@link ShtreimelConfig#DUPES_SUPPRESS_ASSEMBLY_DROPS}. */
    public static volatile boolean suppressAssemblyDrops;

    /**
     * Re-read the guard values from the config. Does nothing if the spec isn't loaded yet, and
     * keeps the current values if reading fails.
     */
    public static void refresh() {
        try {
            // Returns before writing anything, so the field initializers remain in effect until
            // the config spec is loaded.
            if (!ShtreimelConfig.SPEC.isLoaded()) return;
            providerFtbChunks = ShtreimelConfig.GUARD_PROVIDER_FTBCHUNKS.get();
            providerOpac = ShtreimelConfig.GUARD_PROVIDER_OPAC.get();
            providerFlan = ShtreimelConfig.GUARD_PROVIDER_FLAN.get();
            protectClaimsFromShips = ShtreimelConfig.GUARD_SHIPS_PROTECT_WORLD.get();
            protectShipsInClaims = ShtreimelConfig.GUARD_SHIPS_PROTECT_PARKED.get();
            occupantsGrantAccess = ShtreimelConfig.GUARD_SHIPS_OCCUPANTS_GRANT.get();
            adoptOwnerless = ShtreimelConfig.GUARD_SHIPS_ADOPT_OWNERLESS.get();
            impactProtection = ShtreimelConfig.GUARD_SHIPS_IMPACTS.get();
            explosionProtection = ShtreimelConfig.GUARD_SHIPS_EXPLOSIONS.get();
            assemblyProtection = ShtreimelConfig.GUARD_ASSEMBLY_ENABLED.get();
            contraptionProtection = ShtreimelConfig.GUARD_CONTRAPTIONS_ENABLED.get();
            crossClaimBlockEntities = ShtreimelConfig.GUARD_BLOCK_ENTITIES_CROSS_CLAIM.get();
            crossClaimInventories = ShtreimelConfig.GUARD_BLOCK_ENTITIES_CROSS_CLAIM_INVENTORIES.get();
            entityProtection = ShtreimelConfig.GUARD_ENTITIES_ENABLED.get();
            toolsEnabled = ShtreimelConfig.GUARD_TOOLS_ENABLED.get();
            // If reading fails partway, the fields already assigned keep their new values and the
            // rest keep their old ones.
            maxStaffRange = ShtreimelConfig.GUARD_TOOLS_MAX_STAFF_RANGE.get();
            gizmoPermissionLevel = ShtreimelConfig.GUARD_TOOLS_GIZMO_PERMISSION_LEVEL.get();
            feedbackEnabled = ShtreimelConfig.GUARD_FEEDBACK_ENABLED.get();
            feedbackCooldownTicks = ShtreimelConfig.GUARD_FEEDBACK_COOLDOWN_TICKS.get();
            auditEnabled = ShtreimelConfig.GUARD_AUDIT_ENABLED.get();
            auditCooldownSeconds = ShtreimelConfig.GUARD_AUDIT_COOLDOWN_SECONDS.get();
            auditRecent = ShtreimelConfig.GUARD_AUDIT_RECENT.get();
            speedEnabled = ShtreimelConfig.SAFETY_SPEED_ENABLED.get();
            maxLinearSpeed = ShtreimelConfig.SAFETY_SPEED_MAX_LINEAR.get();
            maxAngularSpeed = ShtreimelConfig.SAFETY_SPEED_MAX_ANGULAR.get();
            borderEnabled = ShtreimelConfig.SAFETY_BORDER_ENABLED.get();
            borderMargin = ShtreimelConfig.SAFETY_BORDER_MARGIN.get();
            safetyLogCooldownSeconds = ShtreimelConfig.SAFETY_LOG_COOLDOWN_SECONDS.get();
            suppressAssemblyDrops = ShtreimelConfig.DUPES_SUPPRESS_ASSEMBLY_DROPS.get();
            // Master switch last, so it only changes once every other value has been read.
            enabled = ShtreimelConfig.GUARD_ENABLED.get();
        } catch (final Throwable ignored) {
            // Config not readable — keep the current values.
        }
    }

    /**
     * Switch off the master guard, the speed and border safety checks and the assembly drop
     * suppression, by setting the fields directly without touching the config.
     */
    public static void disableAll() {
        // Config values are untouched, so the next refresh() restores whatever the config says.
        enabled = false;
        speedEnabled = false;
        borderEnabled = false;
        suppressAssemblyDrops = false;
    }
}
