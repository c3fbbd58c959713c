package dev.renlarel.shtreimel;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ShtreimelConfig {
    /**
     * The mod constructor registers this as the SERVER config type. It holds every value defined
     * in the static block below.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue OBSERVABILITY_LOG_RATE_PER_MINUTE;
    public static final ModConfigSpec.BooleanValue LOG_LIFECYCLE_AT_INFO;

    public static final ModConfigSpec.DoubleValue WEIGHT_VOLUME;
    public static final ModConfigSpec.DoubleValue WEIGHT_FOOTPRINT;
    public static final ModConfigSpec.DoubleValue WEIGHT_LOADED_CHUNKS;
    public static final ModConfigSpec.DoubleValue WEIGHT_BLOCK_ENTITIES;
    public static final ModConfigSpec.DoubleValue WEIGHT_TRACKING_PLAYERS;
    public static final ModConfigSpec.DoubleValue WEIGHT_LINEAR_SPEED;
    public static final ModConfigSpec.DoubleValue WEIGHT_ANGULAR_SPEED;
    public static final ModConfigSpec.DoubleValue WEIGHT_ENTITIES_IN_BB;

    public static final ModConfigSpec.DoubleValue SOFTCAP_VOLUME;
    public static final ModConfigSpec.DoubleValue SOFTCAP_FOOTPRINT;
    public static final ModConfigSpec.IntValue SOFTCAP_LOADED_CHUNKS;
    public static final ModConfigSpec.IntValue SOFTCAP_BLOCK_ENTITIES;
    public static final ModConfigSpec.IntValue SOFTCAP_TRACKING_PLAYERS;
    public static final ModConfigSpec.DoubleValue SOFTCAP_LINEAR_SPEED;
    public static final ModConfigSpec.DoubleValue SOFTCAP_ANGULAR_SPEED;
    public static final ModConfigSpec.IntValue SOFTCAP_ENTITIES_IN_BB;

    /**
     * Read each server tick by the scheduled snapshot logic in the mod class, together with
     * SNAPSHOT_KEEP_COUNT.
     */
    public static final ModConfigSpec.IntValue SNAPSHOT_INTERVAL_SECONDS;
    public static final ModConfigSpec.IntValue SNAPSHOT_KEEP_COUNT;

    /**
     * Values are stored in the config file by constant name, so renaming a constant invalidates
     * existing files.
     */
    public enum SnapshotFormat { JSON, CSV, BOTH }

    public static final ModConfigSpec.EnumValue<SnapshotFormat> SNAPSHOT_FORMAT;

    public static final ModConfigSpec.IntValue ARCHIVE_MAX_PER_UUID;
    public static final ModConfigSpec.IntValue ARCHIVE_MAX_TOTAL;

    public static final ModConfigSpec.BooleanValue AUDIT_FILE_ENABLED;
    public static final ModConfigSpec.IntValue AUDIT_FILE_MAX_BYTES;

    public static final ModConfigSpec.BooleanValue REQUIRE_CONFIRM;
    public static final ModConfigSpec.BooleanValue REQUIRE_NAME_CONFIRM;

    public static final ModConfigSpec.BooleanValue CRASH_HEADER_ENABLED;
    public static final ModConfigSpec.BooleanValue CRASH_MIXIN_ENABLED;
    public static final ModConfigSpec.IntValue CRASH_SUBLEVEL_LIMIT;

    public static final ModConfigSpec.BooleanValue LAG_DETECT_ENABLED;
    public static final ModConfigSpec.DoubleValue LAG_EWMA_THRESHOLD_MS;
    public static final ModConfigSpec.IntValue LAG_SCAN_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue LAG_REPEAT_COOLDOWN_SECONDS;

    public static final ModConfigSpec.BooleanValue LAG_AUTOTUNE_RECORD;
    public static final ModConfigSpec.IntValue LAG_AUTOTUNE_SAMPLE_INTERVAL_SECONDS;
    public static final ModConfigSpec.IntValue LAG_AUTOTUNE_BUFFER_MINUTES;

    public static final ModConfigSpec.BooleanValue PREREMOVAL_WARN_ENABLED;
    public static final ModConfigSpec.IntValue PREREMOVAL_SCAN_PER_TICK_CAP;
    public static final ModConfigSpec.IntValue PREREMOVAL_REPEAT_COOLDOWN_SECONDS;

    public static final ModConfigSpec.BooleanValue MIXIN_BODY_COUNTS_ENABLED;
    public static final ModConfigSpec.BooleanValue MIXIN_NAN_RECOVERY_AUDIT_ENABLED;
    public static final ModConfigSpec.BooleanValue MIXIN_REMOVAL_REASON_ENABLED;
    public static final ModConfigSpec.BooleanValue MIXIN_CREATE_CONTRAPTION_CONTEXT_ENABLED;

    public static final ModConfigSpec.IntValue FREEZE_MAX_CONCURRENT;
    public static final ModConfigSpec.BooleanValue FREEZE_PERSIST;

    public static final ModConfigSpec.IntValue WATCH_DEFAULT_DURATION_SECONDS;
    public static final ModConfigSpec.IntValue WATCH_MAX_DURATION_SECONDS;
    public static final ModConfigSpec.IntValue WATCH_MIN_TICKS_BETWEEN_EVENTS;

    public static final ModConfigSpec.IntValue AUDIT_QUERY_DEFAULT_LIMIT;
    public static final ModConfigSpec.IntValue AUDIT_QUERY_MAX_LIMIT;

    static {
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Everything below lives under this section, which the final pop before build closes. For
        // example, the log rate's full path is shtreimel.observability.logRatePerMinute.
        builder.comment("Shtreimel . server-only operator add-on.").push("shtreimel");

        builder.comment("Observability").push("observability");
        // The range allows 0. Values outside a defineInRange range fail the spec's validation when
        // the file loads and are corrected by NeoForge.
        OBSERVABILITY_LOG_RATE_PER_MINUTE = builder.comment("Maximum lifecycle log lines (add/remove) per dimension per minute.")
                .defineInRange("logRatePerMinute", 60, 0, 6000);
        LOG_LIFECYCLE_AT_INFO = builder.comment("Emit sub-level add/remove log lines at INFO; otherwise DEBUG.")
                .define("logLifecycleAtInfo", true);
        builder.pop();

        // Two levels are opened here, ranking and weights, which is why this block ends with
        // pop(2) rather than pop().
        builder.comment("Heuristic ranking weights. Score is a heuristic, not Rapier microseconds.")
                .push("ranking").push("weights");
        // Every weight accepts 0.0 through 100.0, so a weight can be set to zero.
        WEIGHT_VOLUME = builder.defineInRange("volume", 1.0, 0.0, 100.0);
        WEIGHT_FOOTPRINT = builder.defineInRange("footprint", 0.5, 0.0, 100.0);
        WEIGHT_LOADED_CHUNKS = builder.defineInRange("loadedChunks", 1.0, 0.0, 100.0);
        WEIGHT_BLOCK_ENTITIES = builder.defineInRange("blockEntities", 1.5, 0.0, 100.0);
        WEIGHT_TRACKING_PLAYERS = builder.defineInRange("trackingPlayers", 0.75, 0.0, 100.0);
        WEIGHT_LINEAR_SPEED = builder.defineInRange("linearSpeed", 0.5, 0.0, 100.0);
        WEIGHT_ANGULAR_SPEED = builder.defineInRange("angularSpeed", 0.5, 0.0, 100.0);
        WEIGHT_ENTITIES_IN_BB = builder.defineInRange("entitiesInBoundingBox", 1.0, 0.0, 100.0);
        builder.pop(2);

        // ranking is pushed again with the same name, so these entries share the earlier ranking
        // section as ranking.softCaps beside ranking.weights. Each cap has a positive minimum (1,
        // 0.1 or 0.01), so no cap can be configured as zero.
        builder.comment("Heuristic ranking soft-caps. A signal at or above its cap normalizes to 1.0.")
                .push("ranking").push("softCaps");
        SOFTCAP_VOLUME = builder.defineInRange("volume", 262144.0, 1.0, 1e12);
        SOFTCAP_FOOTPRINT = builder.defineInRange("footprint", 4096.0, 1.0, 1e9);
        SOFTCAP_LOADED_CHUNKS = builder.defineInRange("loadedChunks", 64, 1, 100000);
        SOFTCAP_BLOCK_ENTITIES = builder.defineInRange("blockEntities", 64, 1, 100000);
        SOFTCAP_TRACKING_PLAYERS = builder.defineInRange("trackingPlayers", 8, 1, 1000);
        SOFTCAP_LINEAR_SPEED = builder.defineInRange("linearSpeed", 20.0, 0.1, 1000.0);
        SOFTCAP_ANGULAR_SPEED = builder.defineInRange("angularSpeed", 6.28, 0.01, 1000.0);
        SOFTCAP_ENTITIES_IN_BB = builder.defineInRange("entitiesInBoundingBox", 32, 1, 100000);
        builder.pop(2);

        builder.comment("Snapshot writer. 0 disables. Snapshots land in <world>/shtreimel/snapshots/.")
                .push("snapshots");
        // Default 0 leaves scheduled snapshots off. The mod class multiplies this by 20 to get
        // ticks, so the maximum of 86400 seconds becomes 1,728,000 ticks.
        SNAPSHOT_INTERVAL_SECONDS = builder.defineInRange("intervalSeconds", 0, 0, 86400);
        // Passed to SnapshotWriter.prune after each scheduled dump. The minimum of 1 keeps the
        // count positive.
        SNAPSHOT_KEEP_COUNT = builder.defineInRange("keepCount", 48, 1, 100000);
        SNAPSHOT_FORMAT = builder.comment("Format(s) to write when a snapshot is dumped. JSON|CSV|BOTH.")
                .defineEnum("format", SnapshotFormat.JSON);
        builder.pop();

        builder.comment("Audit logging").push("audit");
        AUDIT_FILE_ENABLED = builder.comment("Append destructive audit lines to <world>/shtreimel/audit.log in addition to the server log.")
                .define("fileEnabled", true);
        AUDIT_FILE_MAX_BYTES = builder.comment("Soft size cap for the audit log file before rotation.")
                .defineInRange("fileMaxBytes", 10 * 1024 * 1024, 4096, Integer.MAX_VALUE);
        builder.pop();

        builder.comment("Destructive command safeguards").push("delete");
        REQUIRE_CONFIRM = builder.comment("If true, /shtreimel delete subcommands require an explicit --confirm flag.")
                .define("requireConfirm", true);
        REQUIRE_NAME_CONFIRM = builder.comment("If true, deleting a named sub-level requires re-typing the name as a confirm token.")
                .define("requireNameConfirm", false);
        builder.pop();

        // comment takes several strings, and each becomes its own comment line in the file, so the
        // trailing spaces stay inside each line.
        builder.comment("Lag heat detector. Logs which sub-level is the prime suspect when a dimension's ",
                        "physics-slice EWMA crosses the threshold. Strict cooldowns prevent log spam.")
                .push("lag");
        LAG_DETECT_ENABLED = builder.comment("Master switch for the heat detector.")
                .define("enabled", true);
        // Ranges from 0.1 ms up to 50 ms, one full tick at 20 ticks per second. Default 5.0.
        LAG_EWMA_THRESHOLD_MS = builder.comment(
                        "Per-dimension physics-slice EWMA above which the detector starts naming suspects, in milliseconds. ",
                        "Default 5.0 ms is well below a 50 ms tick budget; tune lower if you want earlier warnings.")
                .defineInRange("ewmaThresholdMs", 5.0, 0.1, 50.0);
        // Default 30 seconds, allowed from 1 second to 1 hour.
        LAG_SCAN_COOLDOWN_SECONDS = builder.comment(
                        "Minimum seconds between heat scans. The detector returns immediately if this hasn't elapsed ",
                        "since the last scan, so the per-tick cost on a healthy server is one config read.")
                .defineInRange("scanCooldownSeconds", 30, 1, 3600);
        // The minimum of 10 seconds means a suspect cannot be renamed faster than that, even with
        // the smallest setting.
        LAG_REPEAT_COOLDOWN_SECONDS = builder.comment(
                        "Minimum seconds before the same sub-level can be named again. Prevents log spam.")
                .defineInRange("repeatCooldownSeconds", 300, 10, 86400);
        builder.pop();

        // lag is reopened here as lag.autotune, sharing the section above, so two levels are
        // closed with pop(2).
        builder.comment("Lag autotuner. Records per-dimension EWMA samples in a ring buffer. ",
                        "Run /shtreimel lag autotune to print recommended thresholds based on observed history.")
                .push("lag").push("autotune");
        LAG_AUTOTUNE_RECORD = builder.comment("Master switch for the autotuner sample recorder. Has near-zero cost when off.")
                .define("recordSamples", true);
        LAG_AUTOTUNE_SAMPLE_INTERVAL_SECONDS = builder.comment(
                        "Seconds between recorded samples. Lower means a denser history at higher memory cost.")
                .defineInRange("sampleIntervalSeconds", 60, 5, 3600);
        LAG_AUTOTUNE_BUFFER_MINUTES = builder.comment(
                        "How many minutes of history to retain in the ring buffer.")
                .defineInRange("bufferMinutes", 60 * 24, 60, 60 * 24 * 7);
        builder.pop(2);

        builder.comment("Pre-removal warning. Audits a sub-level's full state ONE tick before Sable removes it ",
                        "(invalid mass tracker / NaN bounds / queued for removal). Cheap; capped per tick.")
                .push("preRemoval");
        PREREMOVAL_WARN_ENABLED = builder.define("enabled", true);
        // Default 4 per tick, bounded at 256.
        PREREMOVAL_SCAN_PER_TICK_CAP = builder.comment(
                        "Max sub-levels scanned per tick. Cap protects giant plotgrids from burst work.")
                .defineInRange("scanPerTickCap", 4, 1, 256);
        PREREMOVAL_REPEAT_COOLDOWN_SECONDS = builder.comment(
                        "Seconds before the same sub-level can warn again.")
                .defineInRange("repeatCooldownSeconds", 60, 1, 86400);
        builder.pop();

        builder.comment("Optional mixins. Each is off by default; defaultRequire=0 so a Sable refactor ",
                        "silently no-ops rather than breaking the server.")
                .push("mixins");
        MIXIN_BODY_COUNTS_ENABLED = builder.comment(
                        "Enrich /shtreimel physics-stats with per-tick (awake, total, asleep) body counts ",
                        "via a mixin into Sable's PhysicsPipeline.physicsTick.")
                .define("bodyCountsEnabled", false);
        MIXIN_NAN_RECOVERY_AUDIT_ENABLED = builder.comment(
                        "Audit Sable's NaN-recovery attempts (SubLevelPhysicsSystem#recoverSubLevel). ",
                        "Useful forensics when contraptions silently get removed.")
                .define("nanRecoveryAuditEnabled", false);
        MIXIN_REMOVAL_REASON_ENABLED = builder.comment(
                        "Capture the call stack class that triggered each ServerSubLevelContainer#removeSubLevel ",
                        "so audit lines distinguish player-deleted from Sable-evicted.")
                .define("removalReasonContextEnabled", false);
        // Defaults to true, unlike the other three flags in this section, which default to false.
        MIXIN_CREATE_CONTRAPTION_CONTEXT_ENABLED = builder.comment(
                        "Capture the contraption being processed inside Create's ContraptionCollider.collideEntities. ",
                        "When the server crashes inside that path (e.g. propeller-collision NPEs from Aeronautics), ",
                        "the Shtreimel crash header prints the contraption's coordinates and entity id. Requires ",
                        "Create at runtime; safe to leave on for servers without Create (the mixin no-ops).")
                .define("createContraptionContextEnabled", true);
        builder.pop();

        builder.comment("Per-body freeze: pin a sub-level's pose without dimension-wide pause. ",
                        "Cheap unless many sub-levels are frozen simultaneously.")
                .push("freeze");
        FREEZE_MAX_CONCURRENT = builder.comment(
                        "Max simultaneously-frozen sub-levels per dimension. Bounded so a runaway ",
                        "freeze script cannot induce per-tick work spikes.")
                .defineInRange("maxConcurrent", 16, 1, 1024);
        FREEZE_PERSIST = builder.comment(
                        "Persist the frozen-set across server restarts to <world>/shtreimel/state/frozen.json.")
                .define("persist", true);
        builder.pop();

        builder.comment("Watch command").push("watch");
        // The default and maximum durations are separate ranges. Nothing here ties one to the
        // other.
        WATCH_DEFAULT_DURATION_SECONDS = builder.defineInRange("defaultDurationSeconds", 30, 1, 3600);
        WATCH_MAX_DURATION_SECONDS = builder.defineInRange("maxDurationSeconds", 600, 1, 86400);
        WATCH_MIN_TICKS_BETWEEN_EVENTS = builder.comment(
                        "Minimum ticks between events delivered to a watcher. Prevents spam from a velocity-spinning sub-level.")
                .defineInRange("minTicksBetweenEvents", 2, 1, 200);
        builder.pop();

        builder.comment("Audit query commands").push("auditQuery");
        // Default 50 and maximum 1000 are independent ranges, just like the watch durations.
        AUDIT_QUERY_DEFAULT_LIMIT = builder.defineInRange("defaultLimit", 50, 1, 10000);
        AUDIT_QUERY_MAX_LIMIT = builder.defineInRange("maxLimit", 1000, 1, 100000);
        builder.pop();

        builder.comment("Sub-level archive (save/restore the NBT of a single plot)").push("archive");
        ARCHIVE_MAX_PER_UUID = builder.comment("Max archives to retain per sub-level UUID before pruning oldest.")
                .defineInRange("maxPerUuid", 16, 1, 4096);
        ARCHIVE_MAX_TOTAL = builder.comment("Hard cap across all sub-levels.")
                .defineInRange("maxTotal", 1024, 1, 100000);
        builder.pop();

        builder.comment("Crash report enrichment").push("crash");
        // Read by the crash header supplier in the mod class. When this is false, the supplier
        // returns an empty header.
        CRASH_HEADER_ENABLED = builder.comment("Register a CrashReportCallables header that lists loaded sub-levels and physics EWMA.")
                .define("headerEnabled", true);
        CRASH_MIXIN_ENABLED = builder.comment("Apply the optional fallback mixin into Sable's SubLevelPhysicsSystem.tick crash path. ",
                        "Off by default; fragile against upstream Sable refactors.")
                .define("mixinEnabled", false);
        CRASH_SUBLEVEL_LIMIT = builder.comment("Maximum sub-levels enumerated in crash output per dimension.")
                .defineInRange("subLevelLimit", 64, 1, 4096);
        builder.pop();

        // Closes the top-level shtreimel section. build must come after this so every section is
        // closed.
        builder.pop();
        SPEC = builder.build();
    }

    /**
     * Private so the class is only a holder for static handles and cannot be instantiated.
     */
    private ShtreimelConfig() {
    }
}
