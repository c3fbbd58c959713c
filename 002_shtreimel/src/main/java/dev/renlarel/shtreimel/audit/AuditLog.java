/*
 * Records audit events for destructive actions by sending each formatted line to the
 * shtreimel.audit logger and, when the file channel is enabled, appending it to a size-capped file
 * under the world folder. openForServer must run before file output begins. Until then, or after
 * close or a failed open, the writer is null and record and recordLine fall back to logger-only
 * output. The writer, file path and byte counter are shared state, guarded by one lock during
 * writes, rotation and close. recordObserve only emits a debug logger line and never reaches the
 * file, while AuditRecord.toLine builds the key=value line that record writes.
 */
package dev.renlarel.shtreimel.audit;

import dev.renlarel.shtreimel.ShtreimelConfig;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-channel audit pipeline for destructive Shtreimel actions.
 *
 * <p>Every audit event is written via the {@code shtreimel.audit} SLF4J logger (so it shows up in
 * {@code latest.log} and any appender the operator has configured) and, if configured, additionally written
 * to a flushed file at {@code <world>/shtreimel/audit.log}.
 *
 * <p>Records carry the schema:
 * {@code action, result, issuer, dimension, sublevel_uuid, sublevel_name, plot, center, bb, ts, mod}.
 */
public final class AuditLog
{
    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.audit");

    /**
     * Serializes appends, rotation and close so lines from different threads don't interleave and
     * the writer isn't swapped in the middle of a write.
     */
    private final ReentrantLock fileLock = new ReentrantLock();
    private @Nullable Path file;
    private @Nullable BufferedWriter writer;
    /**
     * Running byte total of the current file, compared against the cap before each append. It is
     * seeded from the file's size on open and reset to zero on rotation or close.
     */
    private long bytesWritten = 0L;

    /** Opens the file writer if enabled in config. */
    public void openForServer(final MinecraftServer server)
    {
        // Boolean.TRUE.equals treats a null config value as disabled.
        if (!Boolean.TRUE.equals(ShtreimelConfig.AUDIT_FILE_ENABLED.get()))
        {
            return;
        }
        try
        {
            final Path worldDir = server.getWorldPath(LevelResource.ROOT);
            final Path opsDir = worldDir.resolve("shtreimel");
            Files.createDirectories(opsDir);
            this.file = opsDir.resolve("audit.log");
            // CREATE with APPEND keeps earlier audit lines across restarts instead of truncating
            // the file.
            this.writer = Files.newBufferedWriter(this.file,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Starting the count at the current size means a file already past the cap is rotated
            // on the first append after startup.
            this.bytesWritten = Files.exists(this.file) ? Files.size(this.file) : 0;
            LOG.info("Audit log opened at {}", this.file);
        }
        catch (final Throwable t)
        {
            // Any failure, config or IO, leaves both fields null so appendToFile quietly skips the
            // file channel from then on.
            LOG.warn("Failed to open audit log file; continuing with logger-only audit.", t);
            this.file = null;
            this.writer = null;
        }
    }

    /** Close the file writer. Safe to call multiple times. */
    public void close()
    {
        this.fileLock.lock();
        try
        {
            if (this.writer != null)
            {
                // Flush and close errors are swallowed so the fields are still cleared. A second
                // call sees a null writer and only resets the fields.
                try { this.writer.flush(); this.writer.close(); }
                catch (final IOException ignored) { }
            }
            this.writer = null;
            this.file = null;
            this.bytesWritten = 0;
        }
        finally { this.fileLock.unlock(); }
    }

    public void record(final AuditRecord record)
    {
        final String line = record.toLine();
        LOG.info("{}", line);
        this.appendToFile(line);
    }

    public void recordLine(final String line)
    {
        LOG.info("{}", line);
        this.appendToFile(line);
    }

    public void recordObserve(final String action, final CommandSourceStack source)
    {
        final String line = String.format("OBSERVE action=%s issuer=%s ts=%s",
                action, describeSource(source), Instant.now().toString());
        // Observe events reach only the logger at debug level, so they show only when that logger
        // is set to debug, and they are never written to the audit file.
        LOG.debug("{}", line);
    }

    private void appendToFile(final String line)
    {
        // The null check runs before the lock is taken, so a closed or never-opened log costs no
        // locking.
        if (this.writer == null)
        {
            return;
        }
        this.fileLock.lock();
        try
        {
            // Rotation is checked before the write, so a file can exceed the cap by one line. With
            // cap 4096 and 4090 bytes counted, a 200-byte line is still appended, and the next
            // call rotates.
            this.maybeRotate();
            this.writer.write(line);
            this.writer.newLine();
            this.writer.flush();
            // Counts UTF-8 bytes rather than chars and adds the platform line separator that
            // newLine wrote, so the total tracks growth on disk.
            this.bytesWritten += line.getBytes(StandardCharsets.UTF_8).length
                    + System.lineSeparator().getBytes(StandardCharsets.UTF_8).length;
        }
        catch (final Throwable t)
        {
            // Write errors are logged and swallowed so an audit failure never aborts the caller.
            // The line was already handed to the logger channel.
            LOG.warn("Audit log file write failed", t);
        }
        finally
        {
            this.fileLock.unlock();
        }
    }

    private void maybeRotate() throws IOException
    {
        if (this.file == null || this.writer == null)
        {
            return;
        }
        // The configured cap is floored at 4096 bytes, so a setting of 1000 still rotates only at
        // 4096.
        final int cap = Math.max(4096, ShtreimelConfig.AUDIT_FILE_MAX_BYTES.get());
        if (this.bytesWritten < cap)
        {
            return;
        }
        try { this.writer.flush(); this.writer.close(); }
        catch (final IOException ignored) { }
        // Only one backup is kept; REPLACE_EXISTING overwrites the previous audit.log.1.
        final Path backup = this.file.resolveSibling("audit.log.1");
        // If the move fails, the warning is logged and the writer reopens the same file in append
        // mode, with the counter still reset to zero.
        try { Files.move(this.file, backup, StandardCopyOption.REPLACE_EXISTING); }
        catch (final IOException io) { LOG.warn("Audit rotation: could not move {} -> {}: {}", this.file, backup, io.toString()); }
        this.writer = Files.newBufferedWriter(this.file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        this.bytesWritten = 0L;
    }

    public static String describeSource(final CommandSourceStack source)
    {
        try
        {
            final Entity entity = source.getEntity();
            if (entity != null)
            {
                // Entity sources render as name(uuid), sources without an entity as
                // name(non-entity), and any exception yields <unknown>.
                return String.format("%s(%s)", source.getTextName(), entity.getUUID());
            }
            return source.getTextName() + "(non-entity)";
        }
        catch (final Throwable t)
        {
            return "<unknown>";
        }
    }

    /** Single audit event. */
    public record AuditRecord(
            String action,
            String result,
            String issuer,
            ResourceKey<Level> dimension,
            UUID subLevelUuid,
            @Nullable String subLevelName,
            int plotX, int plotZ,
            double centerX, double centerY, double centerZ,
            double bbMinX, double bbMinY, double bbMinZ,
            double bbMaxX, double bbMaxY, double bbMaxZ,
            Instant timestamp)
    {
        public String toLine()
        {
            // Locale.ROOT keeps '.' as the decimal separator, so a center of 1.234 prints as 1.23
            // and bb values get one decimal. The name is quoted when present and printed as bare
            // null otherwise. AuditQuery relies on the ts=, issuer= and sublevel_uuid= fields of
            // this layout.
            return String.format(Locale.ROOT,
                    "AUDIT %s result=%s issuer=%s dim=%s sublevel_uuid=%s sublevel_name=%s plot=%d,%d "
                            + "center=%.2f,%.2f,%.2f bb=%.1f,%.1f,%.1f..%.1f,%.1f,%.1f ts=%s mod=shtreimel",
                    this.action,
                    this.result,
                    this.issuer,
                    this.dimension.location(),
                    this.subLevelUuid,
                    this.subLevelName == null ? "null" : ("\"" + this.subLevelName + "\""),
                    this.plotX, this.plotZ,
                    this.centerX, this.centerY, this.centerZ,
                    this.bbMinX, this.bbMinY, this.bbMinZ,
                    this.bbMaxX, this.bbMaxY, this.bbMaxZ,
                    this.timestamp.toString());
        }
    }
}
