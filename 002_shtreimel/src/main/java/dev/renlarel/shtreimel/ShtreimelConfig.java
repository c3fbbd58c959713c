/*
 * Declares the mod's server-side settings as a single NeoForge ModConfigSpec, built once in the
 * static initializer and exposed through public static value handles. The builder walks a tree of
 * sections rooted at "shtreimel", so each handle's key in the file is its chain of pushed sections
 * plus its own name. The order of the field declarations does not matter, but the order of the
 * push, define and pop calls inside the static block decides where every key lands. Each numeric
 * handle is defined with a range that the spec checks when the file is loaded. The class cannot be
 * instantiated and holds no state beyond these handles.
 */
package dev.renlarel.shtreimel;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Operator-tunable knobs.
 */
public final class ShtreimelConfig {

    /**
     * The finished spec, assigned once at the end of the static block after every handle has been
     * defined; the handles are tied to this spec, and reading one before the config system has
     * loaded the spec fails.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Handles in this group sit under shtreimel.observability; a rate of 0 is inside the allowed
     * range, and the top value of 6000 per minute is 100 lines per second.
     */
    public static final ModConfigSpec.IntValue OBSERVABILITY_LOG_RATE_PER_MINUTE;
    public static final ModConfigSpec.BooleanValue LOG_LIFECYCLE_AT_INFO;
    public static final ModConfigSpec.IntValue LIFECYCLE_HISTORY_SIZE;

    /**
     * Weights of the ranking score, one per signal; each one pairs with the SOFTCAP_ field of the
     * same suffix, and both sets must be defined in the same key order to stay readable side by
     * side.
     */
    public static final ModConfigSpec.DoubleValue WEIGHT_VOLUME;
    public static final ModConfigSpec.DoubleValue WEIGHT_FOOTPRINT;
    public static final ModConfigSpec.DoubleValue WEIGHT_LOADED_CHUNKS;
    public static final ModConfigSpec.DoubleValue WEIGHT_BLOCK_ENTITIES;
    public static final ModConfigSpec.DoubleValue WEIGHT_TRACKING_PLAYERS;
    public static final ModConfigSpec.DoubleValue WEIGHT_LINEAR_SPEED;
    public static final ModConfigSpec.DoubleValue WEIGHT_ANGULAR_SPEED;
    public static final ModConfigSpec.DoubleValue WEIGHT_ENTITIES_IN_BB;
    public static final ModConfigSpec.DoubleValue WEIGHT_REACTION_WHEELS;
    public static final ModConfigSpec.DoubleValue WEIGHT_FORCE_GROUPS;
    public static final ModConfigSpec.DoubleValue WEIGHT_NETWORK_DRIFT;
    public static final ModConfigSpec.DoubleValue WEIGHT_CONNECTED_SUBLEVELS;
    public static final ModConfigSpec.DoubleValue WEIGHT_LOADING_DEPENDENCIES;
    public static final ModConfigSpec.DoubleValue WEIGHT_FORCE_LOAD_TICKETS;
    /**
     * Soft caps are a mix of IntValue and DoubleValue; the handle type follows from the literal
     * types passed to defineInRange, so changing an int default to a decimal here also means
     * changing the field's declared type.
     */
    public static final ModConfigSpec.DoubleValue SOFTCAP_VOLUME;
    public static final ModConfigSpec.DoubleValue SOFTCAP_FOOTPRINT;
    public static final ModConfigSpec.IntValue SOFTCAP_LOADED_CHUNKS;
    public static final ModConfigSpec.IntValue SOFTCAP_BLOCK_ENTITIES;
    public static final ModConfigSpec.IntValue SOFTCAP_TRACKING_PLAYERS;
    public static final ModConfigSpec.DoubleValue SOFTCAP_LINEAR_SPEED;
    public static final ModConfigSpec.DoubleValue SOFTCAP_ANGULAR_SPEED;
    public static final ModConfigSpec.IntValue SOFTCAP_ENTITIES_IN_BB;
    public static final ModConfigSpec.IntValue SOFTCAP_REACTION_WHEELS;
    public static final ModConfigSpec.IntValue SOFTCAP_FORCE_GROUPS;
    public static final ModConfigSpec.DoubleValue SOFTCAP_NETWORK_DRIFT;
    public static final ModConfigSpec.IntValue SOFTCAP_CONNECTED_SUBLEVELS;
    public static final ModConfigSpec.IntValue SOFTCAP_LOADING_DEPENDENCIES;
    public static final ModConfigSpec.IntValue SOFTCAP_FORCE_LOAD_TICKETS;

    /**
     * Snapshot handles live under shtreimel.snapshots, together with SNAPSHOT_FORMAT even though
     * that field is declared further down.
     */
    public static final ModConfigSpec.IntValue SNAPSHOT_INTERVAL_SECONDS;
    public static final ModConfigSpec.IntValue SNAPSHOT_KEEP_COUNT;
    public static final ModConfigSpec.IntValue SNAPSHOT_SUBLEVEL_LIMIT;

    /**
     * Audit file handles sit under shtreimel.audit, which is a different section from
     * shtreimel.guard.audit defined near the end.
     */
    public static final ModConfigSpec.BooleanValue AUDIT_FILE_ENABLED;
    public static final ModConfigSpec.IntValue AUDIT_FILE_MAX_BYTES;

    /**
     * Both confirm switches sit in a section named "delete", so their keys are
     * shtreimel.delete.requireConfirm and shtreimel.delete.requireNameConfirm.
     */
    public static final ModConfigSpec.BooleanValue REQUIRE_CONFIRM;
    public static final ModConfigSpec.BooleanValue REQUIRE_NAME_CONFIRM;

    public static final ModConfigSpec.BooleanValue CRASH_HEADER_ENABLED;
    public static final ModConfigSpec.BooleanValue CRASH_MIXIN_ENABLED;
    /**
     * Kept separate from SNAPSHOT_SUBLEVEL_LIMIT: by default crash output stops at 64 bodies per
     * dimension while snapshots go up to 4,096.
     */
    public static final ModConfigSpec.IntValue CRASH_SUBLEVEL_LIMIT;

    /**
     * Heat-detector handles sit under shtreimel.lag; the autotune handles share that parent
     * section but live one level deeper, under lag.autotune.
     */
    public static final ModConfigSpec.BooleanValue LAG_DETECT_ENABLED;
    public static final ModConfigSpec.DoubleValue LAG_EWMA_THRESHOLD_MS;
    public static final ModConfigSpec.IntValue LAG_SCAN_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue LAG_REPEAT_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue LAG_SUSPECT_COUNT;
    public static final ModConfigSpec.IntValue LAG_CONSECUTIVE_HOT_SCANS;
    public static final ModConfigSpec.BooleanValue LAG_CAPTURE_INCIDENT_SNAPSHOT;
    public static final ModConfigSpec.IntValue LAG_INCIDENT_SNAPSHOT_COOLDOWN_SECONDS;
    public static final ModConfigSpec.BooleanValue LAG_AUTOTUNE_RECORD;
    public static final ModConfigSpec.IntValue LAG_AUTOTUNE_SAMPLE_INTERVAL_SECONDS;
    public static final ModConfigSpec.IntValue LAG_AUTOTUNE_BUFFER_MINUTES;

    /**
     * Each mixin switch is a plain boolean with no range, so its only valid values are true and
     * false.
     */
    public static final ModConfigSpec.BooleanValue MIXIN_NAN_RECOVERY_AUDIT_ENABLED;
    public static final ModConfigSpec.BooleanValue MIXIN_REMOVAL_REASON_ENABLED;
    public static final ModConfigSpec.BooleanValue MIXIN_CREATE_CONTRAPTION_CONTEXT_ENABLED;

    /**
     * Freeze handles sit under shtreimel.freeze; the 1 to 1024 range means at least one body can
     * always be frozen per dimension.
     */
    public static final ModConfigSpec.IntValue FREEZE_MAX_CONCURRENT;
    public static final ModConfigSpec.BooleanValue FREEZE_PERSIST;
    public static final ModConfigSpec.BooleanValue FREEZE_INHERIT_ON_SPLIT;

    /**
     * Occupancy handles sit under shtreimel.occupancy; the per-player, per-sub-level and total
     * limits are independent settings, each with its own range.
     */
    public static final ModConfigSpec.BooleanValue OCCUPANCY_ENABLED;
    public static final ModConfigSpec.IntValue OCCUPANCY_SAMPLE_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue OCCUPANCY_MAX_VISITS_PER_PLAYER;
    public static final ModConfigSpec.IntValue OCCUPANCY_MAX_PLAYERS_PER_SUBLEVEL;
    public static final ModConfigSpec.IntValue OCCUPANCY_MAX_TRACKED_PLAYERS;
    public static final ModConfigSpec.IntValue OCCUPANCY_MAX_TRACKED_SUBLEVELS;
    public static final ModConfigSpec.BooleanValue OCCUPANCY_PERSIST;
    public static final ModConfigSpec.IntValue OCCUPANCY_PERSIST_INTERVAL_SECONDS;
    public static final ModConfigSpec.IntValue OCCUPANCY_QUERY_DEFAULT_LIMIT;

    /**
     * The watch and force-profile groups each have a default duration and a maximum duration, but
     * the spec checks each value only against its own range, so an operator can set a default
     * above the maximum.
     */
    public static final ModConfigSpec.IntValue WATCH_DEFAULT_DURATION_SECONDS;
    public static final ModConfigSpec.IntValue WATCH_MAX_DURATION_SECONDS;
    public static final ModConfigSpec.IntValue WATCH_MIN_TICKS_BETWEEN_EVENTS;
    public static final ModConfigSpec.IntValue FORCE_PROFILE_DEFAULT_DURATION_SECONDS;
    public static final ModConfigSpec.IntValue FORCE_PROFILE_MAX_DURATION_SECONDS;
    public static final ModConfigSpec.IntValue FORCE_PROFILE_MAX_CONCURRENT;
    public static final ModConfigSpec.IntValue FORCE_PROFILE_RESULT_RETENTION_SECONDS;

    /**
     * Like the duration pairs, the default and maximum query limits are checked separately, so
     * defaultLimit above maxLimit passes validation.
     */
    public static final ModConfigSpec.IntValue AUDIT_QUERY_DEFAULT_LIMIT;
    public static final ModConfigSpec.IntValue AUDIT_QUERY_MAX_LIMIT;
    public static final ModConfigSpec.IntValue AUDIT_QUERY_MAX_SCAN_BYTES;
    /**
     * An enum handle; the spec stores the constant's name in the file, so renaming a
     * SnapshotFormat constant makes existing files that hold the old name invalid for this key.
     */
    public static final ModConfigSpec.EnumValue<SnapshotFormat> SNAPSHOT_FORMAT;

    /**
     * Archive limits: the per-UUID cap and the global cap are separate settings, with defaults of
     * 16 per sub-level and 1,024 in total.
     */
    public static final ModConfigSpec.IntValue ARCHIVE_MAX_PER_UUID;
    public static final ModConfigSpec.IntValue ARCHIVE_MAX_TOTAL;
    public static final ModConfigSpec.IntValue ARCHIVE_MAX_COMPRESSED_BYTES;

    /**
     * Guard handles, all under shtreimel.guard; only the providers, ships, tools, feedback and
     * audit handles are nested in subsections, while the assembly, contraption, block-entity and
     * entity switches sit directly in the guard section.
     */
    public static final ModConfigSpec.BooleanValue GUARD_ENABLED;
    public static final ModConfigSpec.BooleanValue GUARD_PROVIDER_FTBCHUNKS;
    public static final ModConfigSpec.BooleanValue GUARD_PROVIDER_OPAC;
    public static final ModConfigSpec.BooleanValue GUARD_PROVIDER_FLAN;
    public static final ModConfigSpec.BooleanValue GUARD_SHIPS_PROTECT_WORLD;
    public static final ModConfigSpec.BooleanValue GUARD_SHIPS_PROTECT_PARKED;
    public static final ModConfigSpec.BooleanValue GUARD_SHIPS_OCCUPANTS_GRANT;
    public static final ModConfigSpec.BooleanValue GUARD_SHIPS_ADOPT_OWNERLESS;
    public static final ModConfigSpec.BooleanValue GUARD_SHIPS_IMPACTS;
    public static final ModConfigSpec.BooleanValue GUARD_SHIPS_EXPLOSIONS;
    public static final ModConfigSpec.BooleanValue GUARD_CONTRAPTIONS_ENABLED;
    public static final ModConfigSpec.BooleanValue GUARD_BLOCK_ENTITIES_CROSS_CLAIM;
    public static final ModConfigSpec.BooleanValue GUARD_BLOCK_ENTITIES_CROSS_CLAIM_INVENTORIES;
    public static final ModConfigSpec.BooleanValue GUARD_ENTITIES_ENABLED;
    public static final ModConfigSpec.BooleanValue GUARD_ASSEMBLY_ENABLED;
    public static final ModConfigSpec.BooleanValue GUARD_TOOLS_ENABLED;
    public static final ModConfigSpec.IntValue GUARD_TOOLS_MAX_STAFF_RANGE;
    public static final ModConfigSpec.IntValue GUARD_TOOLS_GIZMO_PERMISSION_LEVEL;
    public static final ModConfigSpec.BooleanValue GUARD_FEEDBACK_ENABLED;
    public static final ModConfigSpec.IntValue GUARD_FEEDBACK_COOLDOWN_TICKS;
    public static final ModConfigSpec.BooleanValue GUARD_AUDIT_ENABLED;
    public static final ModConfigSpec.IntValue GUARD_AUDIT_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue GUARD_AUDIT_RECENT;

    /**
     * Safety handles sit under shtreimel.safety, with speed and border subsections;
     * SAFETY_LOG_COOLDOWN_SECONDS sits directly in safety.
     */
    public static final ModConfigSpec.BooleanValue SAFETY_SPEED_ENABLED;
    public static final ModConfigSpec.DoubleValue SAFETY_SPEED_MAX_LINEAR;
    public static final ModConfigSpec.DoubleValue SAFETY_SPEED_MAX_ANGULAR;
    public static final ModConfigSpec.BooleanValue SAFETY_BORDER_ENABLED;
    public static final ModConfigSpec.DoubleValue SAFETY_BORDER_MARGIN;
    public static final ModConfigSpec.IntValue SAFETY_LOG_COOLDOWN_SECONDS;

    public static final ModConfigSpec.BooleanValue DUPES_SUPPRESS_ASSEMBLY_DROPS;

    /**
     * Allowed values for SNAPSHOT_FORMAT; BOTH is a separate constant, not a combination of the
     * other two.
     */
    public enum SnapshotFormat { JSON, CSV, BOTH }

    static {
        // Only this local builder is used to create values; every static final handle above must
        // be assigned exactly once in this block, or the class will not compile.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // The root section; every push below has a matching pop, and the final pop before build
        // closes this one.
        b.comment("Shtreimel . server-only operator add-on.").push("shtreimel");

        b.comment("Observability").push("observability");
        // Range 0 to 6000, default 60, so at the default at most one lifecycle line per second on
        // average for each dimension.
        OBSERVABILITY_LOG_RATE_PER_MINUTE = b.comment("Maximum lifecycle log lines (add/remove) per dimension per minute.")
                .defineInRange("logRatePerMinute", 60, 0, 6000);
        LOG_LIFECYCLE_AT_INFO = b.comment("Emit sub-level add/remove log lines at INFO; otherwise DEBUG.")
                .define("logLifecycleAtInfo", true);
        // The lower bound of 32 means the retained history can never be configured smaller than 32
        // events; the default is 512.
        LIFECYCLE_HISTORY_SIZE = b.comment("Maximum exact add/remove events retained in memory for /shtreimel history and crash reports.")
                .defineInRange("historySize", 512, 32, 100000);
        b.pop();

        // Opens ranking and then weights in a single chain; the pop(2) below closes both so that
        // the soft caps can reopen ranking.
        b.comment("Heuristic ranking weights. Score is a heuristic, not Rapier microseconds.")
                .push("ranking").push("weights");
        // Each weight accepts 0 to 100; with a weight of 0, as the defaults for connected
        // sub-levels, loading dependencies and force-load tickets show, that signal is switched
        // off.
        WEIGHT_VOLUME = b.defineInRange("volume", 1.0, 0, 100);
        WEIGHT_FOOTPRINT = b.defineInRange("footprint", 0.5, 0, 100);
        WEIGHT_LOADED_CHUNKS = b.defineInRange("loadedChunks", 1.0, 0, 100);
        WEIGHT_BLOCK_ENTITIES = b.defineInRange("blockEntities", 1.5, 0, 100);
        WEIGHT_TRACKING_PLAYERS = b.defineInRange("trackingPlayers", 0.75, 0, 100);
        WEIGHT_LINEAR_SPEED = b.defineInRange("linearSpeed", 0.5, 0, 100);
        WEIGHT_ANGULAR_SPEED = b.defineInRange("angularSpeed", 0.5, 0, 100);
        WEIGHT_ENTITIES_IN_BB = b.defineInRange("entitiesInBoundingBox", 1.0, 0, 100);
        WEIGHT_REACTION_WHEELS = b.defineInRange("reactionWheels", 0.5, 0, 100);
        WEIGHT_FORCE_GROUPS = b.defineInRange("forceGroups", 0.5, 0, 100);
        WEIGHT_NETWORK_DRIFT = b.defineInRange("networkDrift", 0.5, 0, 100);
        // The comment on a builder call applies only to the next defined value, so only this key
        // and the next one carry explanatory text in the generated file.
        WEIGHT_CONNECTED_SUBLEVELS = b.comment("Disabled by default because traversing connected actors is more expensive.")
                .defineInRange("connectedSubLevels", 0.0, 0, 100);
        WEIGHT_LOADING_DEPENDENCIES = b.comment("Disabled by default because dependency traversal can query intersections.")
                .defineInRange("loadingDependencies", 0.0, 0, 100);
        WEIGHT_FORCE_LOAD_TICKETS = b.defineInRange("forceLoadTickets", 0.0, 0, 100);
        // Pops two levels, weights and ranking, returning to the root section before the soft-cap
        // block.
        b.pop(2);

        // Reopens the same ranking section, so its soft caps are siblings of weights under
        // shtreimel.ranking rather than a second ranking tree.
        b.comment("Heuristic ranking soft-caps. A signal at or above its cap normalizes to 1.0.")
                .push("ranking").push("softCaps");
        // Every soft cap has a lower bound above zero (1, 0.1 or 0.01), so no cap can be
        // configured as zero.
        SOFTCAP_VOLUME = b.defineInRange("volume", 262_144.0, 1, 1_000_000_000_000.0);
        SOFTCAP_FOOTPRINT = b.defineInRange("footprint", 4_096.0, 1, 1_000_000_000.0);
        // The int literals here make this an IntValue, unlike the double-valued caps for volume
        // and footprint above.
        SOFTCAP_LOADED_CHUNKS = b.defineInRange("loadedChunks", 64, 1, 100_000);
        SOFTCAP_BLOCK_ENTITIES = b.defineInRange("blockEntities", 64, 1, 100_000);
        SOFTCAP_TRACKING_PLAYERS = b.defineInRange("trackingPlayers", 8, 1, 1_000);
        // The speed caps take decimals with small positive minimums, 0.1 for linear and 0.01 for
        // angular.
        SOFTCAP_LINEAR_SPEED = b.defineInRange("linearSpeed", 20.0, 0.1, 1_000);
        SOFTCAP_ANGULAR_SPEED = b.defineInRange("angularSpeed", 6.28, 0.01, 1_000);
        SOFTCAP_ENTITIES_IN_BB = b.defineInRange("entitiesInBoundingBox", 32, 1, 100_000);
        SOFTCAP_REACTION_WHEELS = b.defineInRange("reactionWheels", 32, 1, 100_000);
        SOFTCAP_FORCE_GROUPS = b.defineInRange("forceGroups", 16, 1, 100_000);
        // The upper bound here is far larger than the other caps, 1,000,000,000.0.
        SOFTCAP_NETWORK_DRIFT = b.defineInRange("networkDrift", 10.0, 0.01, 1_000_000_000.0);
        SOFTCAP_CONNECTED_SUBLEVELS = b.defineInRange("connectedSubLevels", 8, 1, 100_000);
        SOFTCAP_LOADING_DEPENDENCIES = b.defineInRange("loadingDependencies", 8, 1, 100_000);
        SOFTCAP_FORCE_LOAD_TICKETS = b.defineInRange("forceLoadTickets", 4, 1, 100_000);
        // Closes softCaps and ranking together.
        b.pop(2);

        b.comment("Snapshot writer. 0 disables. Snapshots land in <world>/shtreimel/snapshots/.").push("snapshots");
        // Range 0 to 86,400 seconds, which is one day; the default of 0 leaves the periodic writer
        // off.
        SNAPSHOT_INTERVAL_SECONDS = b.defineInRange("intervalSeconds", 0, 0, 86_400);
        // Must be at least 1, so the spec never allows a retention count of zero.
        SNAPSHOT_KEEP_COUNT = b.defineInRange("keepCount", 48, 1, 100_000);
        SNAPSHOT_SUBLEVEL_LIMIT = b.comment("Maximum bodies captured per dimension. Separate from the smaller crash-report limit.")
                .defineInRange("subLevelLimit", 4_096, 1, 100_000);
        // Defined last in the snapshots section, but it still lands under shtreimel.snapshots
        // because the section has not been popped yet.
        SNAPSHOT_FORMAT = b.comment("Format(s) to write when a snapshot is dumped. JSON|CSV|BOTH.")
                .defineEnum("format", SnapshotFormat.JSON);
        b.pop();

        b.comment("Audit logging").push("audit");
        AUDIT_FILE_ENABLED = b.comment("Append destructive audit lines to <world>/shtreimel/audit.log in addition to the server log.")
                .define("fileEnabled", true);
        // The default is 10 × 1024 × 1024 = 10,485,760 bytes and the minimum is 4,096; as an
        // IntValue the ceiling is Integer.MAX_VALUE, about 2 GiB.
        AUDIT_FILE_MAX_BYTES = b.comment("Soft size cap for the audit log file before rotation.")
                .defineInRange("fileMaxBytes", 10 * 1024 * 1024, 4 * 1024, Integer.MAX_VALUE);
        b.pop();

        b.comment("Destructive command safeguards").push("delete");
        // Defaults to true, so the delete subcommands need the flag unless an operator turns this
        // off.
        REQUIRE_CONFIRM = b.comment("If true, /shtreimel delete subcommands require an explicit --confirm flag.")
                .define("requireConfirm", true);
        // Defaults to false; the name token is an extra requirement on top of requireConfirm.
        REQUIRE_NAME_CONFIRM = b.comment("If true, deleting a named sub-level requires re-typing the name as a confirm token.")
                .define("requireNameConfirm", false);
        b.pop();

        b.comment(
                "Lag heat detector. Logs which sub-level is the prime suspect when a dimension's ",
                "physics-slice EWMA crosses the threshold. Strict cooldowns prevent log spam."
        ).push("lag");
        LAG_DETECT_ENABLED = b.comment("Master switch for the heat detector.")
                .define("enabled", true);
        // Bounded between 0.1 and 50.0 ms; the ceiling equals the full 50 ms budget of a
        // 20-tick-per-second server tick.
        LAG_EWMA_THRESHOLD_MS = b.comment(
                "Per-dimension physics-slice EWMA above which the detector starts naming suspects, in milliseconds. ",
                "Default 5.0 ms is well below a 50 ms tick budget; tune lower if you want earlier warnings."
        ).defineInRange("ewmaThresholdMs", 5.0, 0.1, 50.0);
        // At the default of 30 s, the check runs at most twice a minute, whatever the tick rate.
        LAG_SCAN_COOLDOWN_SECONDS = b.comment(
                "Minimum seconds between heat scans. The detector returns immediately if this hasn't elapsed ",
                "since the last scan, so the per-tick cost on a healthy server is one config read."
        ).defineInRange("scanCooldownSeconds", 30, 1, 3600);
        // At the defaults the repeat window is 300 s, which spans ten 30 s scan intervals, so one
        // sub-level is named at most once in that stretch.
        LAG_REPEAT_COOLDOWN_SECONDS = b.comment(
                "Minimum seconds before the same sub-level can be named again. Prevents log spam."
        ).defineInRange("repeatCooldownSeconds", 300, 10, 86400);
        LAG_SUSPECT_COUNT = b.comment("How many highest-ranked suspects to include in each hot-dimension incident.")
                .defineInRange("suspectCount", 1, 1, 20);
        // Combined with the scan cooldown C, requiring N hot scans means at least (N − 1) × C
        // seconds between the first hot scan and the report; for example, 3 scans at 30 s gives 60
        // s.
        LAG_CONSECUTIVE_HOT_SCANS = b.comment("Required consecutive hot scans before reporting. 1 preserves legacy behavior.")
                .defineInRange("consecutiveHotScans", 1, 1, 20);
        LAG_CAPTURE_INCIDENT_SNAPSHOT = b.comment("Queue a full diagnostic snapshot when a hot incident is reported.")
                .define("captureIncidentSnapshot", false);
        // Minimum 10 s, default 300 s; this only matters while captureIncidentSnapshot is true.
        LAG_INCIDENT_SNAPSHOT_COOLDOWN_SECONDS = b.comment("Global cooldown between automatic incident snapshots.")
                .defineInRange("incidentSnapshotCooldownSeconds", 300, 10, 86400);
        b.pop();

        // Reopens the lag section and descends into autotune; pop(2) below closes both levels.
        b.comment(
                "Lag autotuner. Records per-dimension EWMA samples in a ring buffer. ",
                "Run /shtreimel lag autotune to print recommended thresholds based on observed history."
        ).push("lag").push("autotune");
        LAG_AUTOTUNE_RECORD = b.comment("Master switch for the autotuner sample recorder. Has near-zero cost when off.")
                .define("recordSamples", true);
        // Bounded from 5 to 3600 seconds; worked example: the default 1440-minute buffer at 60 s
        // covers 86,400 / 60 = 1,440 sample intervals per dimension.
        LAG_AUTOTUNE_SAMPLE_INTERVAL_SECONDS = b.comment(
                "Seconds between recorded samples. Lower means a denser history at higher memory cost."
        ).defineInRange("sampleIntervalSeconds", 60, 5, 3600);
        // Range 60 to 10,080 minutes, from one hour to seven days; at the densest 5 s interval,
        // seven days is 604,800 / 5 = 120,960 intervals.
        LAG_AUTOTUNE_BUFFER_MINUTES = b.comment("How many minutes of history to retain in the ring buffer.")
                .defineInRange("bufferMinutes", 1440, 60, 10080);
        b.pop(2);

        b.comment(
                "Optional mixins. Each is off by default; defaultRequire=0 so a Sable refactor ",
                "silently no-ops rather than breaking the server."
        ).push("mixins");
        // Defaults to false, like the removal-reason switch below; of the three mixin switches,
        // only the contraption-context one defaults to true.
        MIXIN_NAN_RECOVERY_AUDIT_ENABLED = b.comment(
                "Audit Sable's NaN-recovery attempts (SubLevelPhysicsSystem#recoverSubLevel). ",
                "Useful forensics when contraptions silently get removed."
        ).define("nanRecoveryAuditEnabled", false);
        MIXIN_REMOVAL_REASON_ENABLED = b.comment(
                "Capture one caller stack frame at the exact SubLevelObserver removal callback. ",
                "This is more reliable than a removeSubLevel mixin but retains the legacy config key."
        ).define("removalReasonContextEnabled", false);
        MIXIN_CREATE_CONTRAPTION_CONTEXT_ENABLED = b.comment(
                "Capture the contraption being processed inside Create's ContraptionCollider.collideEntities. ",
                "When the server crashes inside that path (e.g. propeller-collision NPEs from Aeronautics), ",
                "the Shtreimel crash header prints the contraption's coordinates and entity id. Requires ",
                "Create at runtime; safe to leave on for servers without Create (the mixin no-ops)."
        ).define("createContraptionContextEnabled", true);
        b.pop();

        b.comment(
                "Per-body freeze: pin a sub-level's pose without dimension-wide pause. ",
                "Cheap unless many sub-levels are frozen simultaneously."
        ).push("freeze");
        // Default 16 frozen bodies per dimension, bounded from 1 to 1024.
        FREEZE_MAX_CONCURRENT = b.comment(
                "Max simultaneously-frozen sub-levels per dimension. Bounded so a runaway ",
                "freeze script cannot induce per-tick work spikes."
        ).defineInRange("maxConcurrent", 16, 1, 1024);
        // When false, the frozen set is not written to the state file named below.
        FREEZE_PERSIST = b.comment(
                "Persist the frozen-set across server restarts to <world>/shtreimel/state/frozen.json."
        ).define("persist", true);
        // Defaults to true; has an effect only when the split parent is already frozen.
        FREEZE_INHERIT_ON_SPLIT = b.comment(
                "Freeze a newly split child at its own pose when its parent is frozen."
        ).define("inheritOnSplit", true);
        b.pop();

        b.comment(
                "Sub-level occupancy history. Samples which players are standing on or riding ",
                "which sub-levels, so /shtreimel who can answer who was last aboard a body and ",
                "which bodies a player has been on. Costs one lookup per online player per sample."
        ).push("occupancy");
        OCCUPANCY_ENABLED = b.comment(
                "Master switch. When off, nothing is sampled and the who history subcommands ",
                "report that tracking is disabled."
        ).define("enabled", true);
        // At the standard 20 ticks per second, the default of 10 ticks is two samples a second,
        // and the ceiling of 200 ticks is one every 10 seconds.
        OCCUPANCY_SAMPLE_INTERVAL_TICKS = b.comment(
                "Ticks between samples. Lower catches shorter hops at proportionally more cost; ",
                "a boarding shorter than one interval may be missed entirely."
        ).defineInRange("sampleIntervalTicks", 10, 1, 200);
        // Range 1 to 512, default 16 visits retained per player.
        OCCUPANCY_MAX_VISITS_PER_PLAYER = b.comment(
                "Retained visits per player, newest kept. Bounds /shtreimel who player."
        ).defineInRange("maxVisitsPerPlayer", 16, 1, 512);
        OCCUPANCY_MAX_PLAYERS_PER_SUBLEVEL = b.comment(
                "Retained distinct players per sub-level, newest kept. Only each player's most ",
                "recent visit is held, so one player boarding repeatedly cannot evict the others."
        ).defineInRange("maxPlayersPerSubLevel", 16, 1, 512);
        // Separate from maxTrackedSubLevels below: the default keeps 500 players and 1,000
        // sub-levels.
        OCCUPANCY_MAX_TRACKED_PLAYERS = b.comment(
                "Total players with retained history before the least recently seen is dropped."
        ).defineInRange("maxTrackedPlayers", 500, 1, 100_000);
        OCCUPANCY_MAX_TRACKED_SUBLEVELS = b.comment(
                "Total sub-levels with retained history before the least recently used is dropped."
        ).defineInRange("maxTrackedSubLevels", 1000, 1, 100_000);
        OCCUPANCY_PERSIST = b.comment(
                "Persist history to <world>/shtreimel/state/occupancy.json so 'who was last on ",
                "this ship' survives a restart."
        ).define("persist", true);
        // Range 5 to 3600 seconds; has an effect only while persist is true.
        OCCUPANCY_PERSIST_INTERVAL_SECONDS = b.comment(
                "Minimum seconds between background writes. A final write always happens on stop."
        ).defineInRange("persistIntervalSeconds", 60, 5, 3600);
        // Range 1 to 512, the same ceiling as the per-player and per-sub-level retention limits
        // above.
        OCCUPANCY_QUERY_DEFAULT_LIMIT = b.comment(
                "Rows shown by /shtreimel who recent and /shtreimel who player without a limit."
        ).defineInRange("queryDefaultLimit", 10, 1, 512);
        b.pop();

        b.comment("Watch command").push("watch");
        // Default 30 s against a 600 s maximum; the two are checked independently, not against
        // each other.
        WATCH_DEFAULT_DURATION_SECONDS = b.defineInRange("defaultDurationSeconds", 30, 1, 3600);
        WATCH_MAX_DURATION_SECONDS = b.defineInRange("maxDurationSeconds", 600, 1, 86_400);
        // At the default of 2 ticks and 20 ticks per second, a watcher gets at most 10 events per
        // second.
        WATCH_MIN_TICKS_BETWEEN_EVENTS = b.comment("Minimum ticks between events delivered to a watcher. Prevents spam from a velocity-spinning sub-level.")
                .defineInRange("minTicksBetweenEvents", 2, 1, 200);
        b.pop();

        b.comment("Opt-in queued-force profiler. Tracking is disabled unless an operator starts a session.")
                .push("forceProfile");
        // The default duration can go up to 600 while the maximum can go up to 3600; with the
        // shipped values, 10 ≤ 60.
        FORCE_PROFILE_DEFAULT_DURATION_SECONDS = b.defineInRange("defaultDurationSeconds", 10, 1, 600);
        FORCE_PROFILE_MAX_DURATION_SECONDS = b.defineInRange("maxDurationSeconds", 60, 1, 3600);
        // Range 1 to 64, default 4 sub-levels tracked at the same time.
        FORCE_PROFILE_MAX_CONCURRENT = b.comment("Maximum sub-levels whose individual point forces may be tracked at once.")
                .defineInRange("maxConcurrent", 4, 1, 64);
        // Range 10 to 86,400 seconds, default 300.
        FORCE_PROFILE_RESULT_RETENTION_SECONDS = b.comment("How long completed summaries remain available to /shtreimel forces show.")
                .defineInRange("resultRetentionSeconds", 300, 10, 86_400);
        b.pop();

        b.comment("Audit query commands").push("auditQuery");
        AUDIT_QUERY_DEFAULT_LIMIT = b.defineInRange("defaultLimit", 50, 1, 10_000);
        AUDIT_QUERY_MAX_LIMIT = b.defineInRange("maxLimit", 1_000, 1, 100_000);
        // The default is 33,554,432 bytes, 32 MiB, and the limit applies to each audit file
        // scanned.
        AUDIT_QUERY_MAX_SCAN_BYTES = b.comment("Maximum bytes scanned per audit file by a filtered query.")
                .defineInRange("maxScanBytes", 33_554_432, 4_096, Integer.MAX_VALUE);
        b.pop();

        b.comment("Sub-level archive (save/restore the NBT of a single plot)").push("archive");
        // Both archive caps are defined here; per UUID the default is 16, bounded 1 to 4096.
        ARCHIVE_MAX_PER_UUID = b.comment("Max archives to retain per sub-level UUID before pruning oldest.")
                .defineInRange("maxPerUuid", 16, 1, 4096);
        ARCHIVE_MAX_TOTAL = b.comment("Hard cap across all sub-levels.")
                .defineInRange("maxTotal", 1024, 1, 100_000);
        // The default is 256 × 1024 × 1024 = 268,435,456 bytes, well under the Integer.MAX_VALUE
        // ceiling of this IntValue; the minimum is 1,024.
        ARCHIVE_MAX_COMPRESSED_BYTES = b.comment("Maximum compressed plot.nbt size accepted for verify/restore.")
                .defineInRange("maxCompressedBytes", 256 * 1024 * 1024, 1024, Integer.MAX_VALUE);
        b.pop();

        b.comment("Crash report enrichment").push("crash");
        CRASH_HEADER_ENABLED = b.comment("Register a CrashReportCallables header that lists loaded sub-levels and physics EWMA.")
                .define("headerEnabled", true);
        CRASH_MIXIN_ENABLED = b.comment(
                "Apply the optional fallback mixin into Sable's SubLevelPhysicsSystem.tick crash path. ",
                "Off by default; fragile against upstream Sable refactors."
        ).define("mixinEnabled", false);
        // Range 1 to 4096, so even the highest setting is at the snapshot default of 4,096.
        CRASH_SUBLEVEL_LIMIT = b.comment("Maximum sub-levels enumerated in crash output per dimension.")
                .defineInRange("subLevelLimit", 64, 1, 4096);
        b.pop();

        b.comment(
                "Claim guard. Stops ships (Sable sub-levels), Create contraptions, and machines from ",
                "changing claims their owner is not trusted in. Works with FTB Chunks, Open Parties and ",
                "Claims, and Flan when installed; none of them is required. A claim mod that throws is ",
                "disabled for the session and the guard fails open for it, so gameplay never bricks."
        ).push("guard");
        // Defined directly in the guard section, before the providers subsection opens.
        GUARD_ENABLED = b.comment("Master switch for every claim guard below.").define("enabled", true);

        // One boolean per claim provider, all defaulting to true, each with no comment of its own
        // in the generated file.
        b.push("providers");
        GUARD_PROVIDER_FTBCHUNKS = b.define("ftbchunks", true);
        GUARD_PROVIDER_OPAC = b.define("openpartiesandclaims", true);
        GUARD_PROVIDER_FLAN = b.define("flan", true);
        b.pop();

        // All ship switches default to true and sit under shtreimel.guard.ships.
        b.push("ships");
        GUARD_SHIPS_PROTECT_WORLD = b.comment(
                "Ship-mounted machines (drills, saws, harvesters, deployers, funnels, arms, pipes, ",
                "addon miners) cannot change or empty claims their ship is not trusted in. Ships may ",
                "still fly through."
        ).define("protectClaimsFromShips", true);
        GUARD_SHIPS_PROTECT_PARKED = b.comment(
                "Players cannot break, place, or use blocks of a ship parked inside a claim they are ",
                "not trusted in, unless they own that ship."
        ).define("protectShipsInClaims", true);
        // Defaults to true, like every other switch in the ships section.
        GUARD_SHIPS_OCCUPANTS_GRANT = b.comment(
                "A player standing on or riding a ship lends it their claim trust."
        ).define("occupantsGrantAccess", true);
        GUARD_SHIPS_ADOPT_OWNERLESS = b.comment(
                "The first player to board a ship with no recorded owner (ships built before 0.6.0) ",
                "becomes its owner, but only in wilderness or in a claim that player is trusted in."
        ).define("adoptOwnerless", true);
        GUARD_SHIPS_IMPACTS = b.comment(
                "Ship impacts cannot break fragile blocks, prime TNT, ring bells, or empty beehives ",
                "inside claims the ship is not trusted in."
        ).define("impactProtection", true);
        GUARD_SHIPS_EXPLOSIONS = b.comment(
                "Explosions cannot break blocks of ships parked in explosion-protected claims, and ",
                "ship-launched TNT/projectiles cannot blow up claims the ship is not trusted in."
        ).define("explosionProtection", true);
        b.pop();

        // Placed after the ships pop, so this key and the next four belong directly to guard, not
        // to guard.ships.
        GUARD_ASSEMBLY_ENABLED = b.comment(
                "Assembly (physics assembler, honey glue, swivel bearings, staffs, Create contraptions) ",
                "cannot take blocks out of, and disassembly cannot place blocks into, claims the actor ",
                "is not trusted in."
        ).define("assemblyProtection", true);
        GUARD_CONTRAPTIONS_ENABLED = b.comment(
                "Moving Create contraptions (bearings, pistons, gantries, carts, trains) cannot change ",
                "claims their origin is not trusted in. Requires Create."
        ).define("contraptionProtection", true);
        GUARD_BLOCK_ENTITIES_CROSS_CLAIM = b.comment(
                "A machine in the world cannot change blocks in a different claim than its own unless ",
                "that claim trusts the machine's claim owner (stops border drills, deployers, miners)."
        ).define("crossClaimBlockEntities", true);
        // A separate switch from crossClaimBlockEntities, so block changes and inventory transfers
        // can be enabled independently.
        GUARD_BLOCK_ENTITIES_CROSS_CLAIM_INVENTORIES = b.comment(
                "The same rule for inventories: hoppers, funnels, chutes, and arms cannot pull from or ",
                "push into containers in a claim that does not trust them."
        ).define("crossClaimInventories", true);
        GUARD_ENTITIES_ENABLED = b.comment(
                "Ship and contraption machines cannot hurt non-hostile entities, or seat them, inside ",
                "claims they are not trusted in."
        ).define("entityProtection", true);

        // Tool checks get their own enabled key; its full path is shtreimel.guard.tools.enabled,
        // distinct from the guard master switch.
        b.push("tools");
        GUARD_TOOLS_ENABLED = b.comment(
                "Claim checks for the Creative Physics Staff, honey/merging glue, springs, the ",
                "physics assembler lever, ship punching, and the Sable gizmo."
        ).define("enabled", true);
        // Range 0 to 4096 blocks with a default of 128; 0 turns the limit off.
        GUARD_TOOLS_MAX_STAFF_RANGE = b.comment(
                "Server-side reach limit for Physics Staff drags and locks, in blocks. 0 disables. ",
                "The client already limits itself to 128; this stops spoofed packets."
        ).defineInRange("maxStaffRange", 128, 0, 4096);
        // Bounded 0 to 4 to match the vanilla permission levels; the default of 2 is one level
        // above what the existing comment gives for the gizmo.
        GUARD_TOOLS_GIZMO_PERMISSION_LEVEL = b.comment(
                "Vanilla permission level required to move a ship with the Sable gizmo. Sable itself ",
                "only requires level 1."
        ).defineInRange("gizmoPermissionLevel", 2, 0, 4);
        b.pop();

        b.push("feedback");
        GUARD_FEEDBACK_ENABLED = b.comment(
                "Tell the responsible online player why an action was blocked (action bar)."
        ).define("enabled", true);
        // At 20 ticks per second, the default of 40 ticks is two seconds, and the ceiling of
        // 12,000 ticks is ten minutes.
        GUARD_FEEDBACK_COOLDOWN_TICKS = b.defineInRange("cooldownTicks", 40, 1, 12_000);
        b.pop();

        // This audit subsection is shtreimel.guard.audit, separate from the top-level audit
        // section that holds the log file settings.
        b.push("audit");
        GUARD_AUDIT_ENABLED = b.comment("Write blocked actions to the audit log (ban evidence).")
                .define("enabled", true);
        // Range starts at 0; the cooldown key is the combination of actor, action and chunk.
        GUARD_AUDIT_COOLDOWN_SECONDS = b.comment(
                "Minimum seconds between audit lines for the same actor, action, and chunk."
        ).defineInRange("cooldownSeconds", 10, 0, 3600);
        // Minimum 16, default 256, and at most 10,000 entries in memory.
        GUARD_AUDIT_RECENT = b.comment(
                "Blocked actions kept in memory for /shtreimel guard denials."
        ).defineInRange("recentLimit", 256, 16, 10_000);
        b.pop();

        // Closes the guard section opened above; every subsection inside it has already been
        // popped.
        b.pop();

        b.comment("Ship safety governors, applied before every physics substep.")
                .push("safety");
        b.push("speed");
        SAFETY_SPEED_ENABLED = b.comment(
                "Clamp ship speed so nobody can fling a ship fast enough to break physics."
        ).define("enabled", true);
        // Range 1 to 10,000 blocks per second, default 150.
        SAFETY_SPEED_MAX_LINEAR = b.comment("Maximum linear speed in blocks per second.")
                .defineInRange("maxLinearSpeed", 150.0, 1.0, 10_000.0);
        // Range 0.1 to 10,000 radians per second; the default of 64 gives the RPM figure in the
        // comment.
        SAFETY_SPEED_MAX_ANGULAR = b.comment(
                "Maximum angular speed in radians per second (64 is about 611 RPM)."
        ).defineInRange("maxAngularSpeed", 64.0, 0.1, 10_000.0);
        b.pop();

        b.push("border");
        SAFETY_BORDER_ENABLED = b.comment(
                "Keep ships inside the world border so they (and their passengers) are not lost."
        ).define("enabled", true);
        // Range 0 to 4096 blocks; 0 keeps ships at the border itself.
        SAFETY_BORDER_MARGIN = b.comment(
                "How far inside the world border a ship is held, in blocks."
        ).defineInRange("margin", 16.0, 0.0, 4096.0);
        b.pop();

        // Defined after the border pop, so it sits directly under shtreimel.safety and applies to
        // both governors; 0 is allowed.
        SAFETY_LOG_COOLDOWN_SECONDS = b.comment(
                "Minimum seconds between log/audit lines for the same ship."
        ).defineInRange("logCooldownSeconds", 30, 0, 86_400);
        // Closes the safety section.
        b.pop();

        b.comment("Dupe guards").push("dupes");
        // Defaults to true; its key is shtreimel.dupes.suppressAssemblyDrops.
        DUPES_SUPPRESS_ASSEMBLY_DROPS = b.comment(
                "While Sable removes the original blocks of an assembly or disassembly, refuse any ",
                "item or XP drop those removals produce: the blocks and their contents were already ",
                "copied. Fixes the item-drain/swivel-bearing class of assembly dupes."
        ).define("suppressAssemblyDrops", true);
        b.pop();

        // Closes the root shtreimel section opened at the start, so the builder is back at the top
        // level before build.
        b.pop();

        // Built only after every push has been popped and every handle has been defined.
        SPEC = b.build();
    }

    /**
     * Private and empty so that the class, which only holds the static handles and SPEC, cannot be
     * instantiated.
     */
    private ShtreimelConfig() {}
}
