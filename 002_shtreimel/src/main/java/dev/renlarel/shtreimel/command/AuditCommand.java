/*
 * Registers the audit subcommand, whose four branches read recent lines from the world's
 * shtreimel/audit.log and its rotated sibling audit.log.1 and print them to the command source.
 * Each branch builds a reader closure, which runQuery calls with the configured maximum; runQuery
 * then prints at most the default limit of lines and records the query in the mod's audit log.
 * Unfiltered tails are read backwards from the end of each file in fixed chunks. Filtered queries
 * stream each file forward through AuditQuery.matches into a bounded ring. Both read paths stop
 * after a configurable byte budget per file, and every limit falls back to a built-in default
 * while the config spec isn't loaded.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.audit.AuditQuery;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

public final class AuditCommand {

    /**
     * Thrown from since when AuditQuery.parseDurationMs rejects the word, so Brigadier reports a
     * syntax error that lists example durations instead of an internal exception.
     */
    private static final SimpleCommandExceptionType ERROR_BAD_DURATION =
        new SimpleCommandExceptionType(Component.literal("Bad duration. Examples: 30s, 5m, 2h, 1d"));

    private AuditCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The whole audit tree is hidden from sources that fail the 'shtreimel.audit.read' check,
        // which is passed 3. The tail count is bounded by maxLimit as read at registration time.
        // The other branches each take a single word, and uuid offers suggestions from
        // SubLevelUuidArgument.
        root.then(Commands.literal("audit")
            .requires(s -> ShtreimelPermissions.check(s, "shtreimel.audit.read", 3))
            .then(Commands.literal("tail")
                .executes(ctx -> tail(ctx, defaultLimit()))
                .then(Commands.argument("n", IntegerArgumentType.integer(1, maxLimit()))
                    .executes(ctx -> tail(ctx, IntegerArgumentType.getInteger(ctx, "n")))))
            .then(Commands.literal("since")
                .then(Commands.argument("duration", StringArgumentType.word())
                    .executes(ctx -> since(ctx, StringArgumentType.getString(ctx, "duration")))))
            .then(Commands.literal("by")
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(ctx -> byName(ctx, StringArgumentType.getString(ctx, "name")))))
            .then(Commands.literal("uuid")
                .then(Commands.argument("uuid", StringArgumentType.word())
                    .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                    .executes(ctx -> byUuid(ctx, StringArgumentType.getString(ctx, "uuid"))))));
    }

    /**
     * Falls back to 50 until the config spec is loaded, so queries and registration before config
     * load still get a usable value.
     */
    private static int defaultLimit() {
        return ShtreimelConfig.SPEC.isLoaded() ? ShtreimelConfig.AUDIT_QUERY_DEFAULT_LIMIT.get() : 50;
    }

    private static int maxLimit() {
        return ShtreimelConfig.SPEC.isLoaded() ? ShtreimelConfig.AUDIT_QUERY_MAX_LIMIT.get() : 1000;
    }

    private static int tail(CommandContext<CommandSourceStack> ctx, int n) {
        // The requested n is clamped to the reader's limit, which is maxLimit: n=5000 with a
        // maximum of 1000 reads 1000 lines. runQuery still caps how many of those lines are
        // printed at the default limit.
        runQuery(ctx, "audit.tail", limit -> readTail(auditPath(ctx), Math.min(n, limit), null, null, null));
        return 1;
    }

    private static int since(CommandContext<CommandSourceStack> ctx, String dur) throws CommandSyntaxException {
        long cutoff;
        try {
            // The cutoff is an epoch-millisecond timestamp, now minus the parsed duration.
            // AuditQuery.matches compares each line against it.
            cutoff = System.currentTimeMillis() - AuditQuery.parseDurationMs(dur);
        } catch (IllegalArgumentException ex) {
            throw ERROR_BAD_DURATION.create();
        }
        runQuery(ctx, "audit.since", limit -> readTail(auditPath(ctx), limit, cutoff, null, null));
        return 1;
    }

    private static int byName(CommandContext<CommandSourceStack> ctx, String name) {
        runQuery(ctx, "audit.by", limit -> readTail(auditPath(ctx), limit, null, name, null));
        return 1;
    }

    private static int byUuid(CommandContext<CommandSourceStack> ctx, String uuid) {
        runQuery(ctx, "audit.uuid", limit -> readTail(auditPath(ctx), limit, null, null, uuid));
        return 1;
    }

    private static void runQuery(
        CommandContext<CommandSourceStack> ctx,
        String auditAction,
        IntFunction<List<String>> reader
    ) {
        // The query runs synchronously on the calling thread.
        int limit = defaultLimit();
        // The reader is always asked for up to maxLimit lines, independent of the count printed
        // below. hits comes back in file order, oldest first.
        List<String> hits = reader.apply(maxLimit());

        if (hits.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No matching audit lines.").withStyle(ChatFormatting.GRAY), false);
        } else {
            ctx.getSource().sendSuccess(() -> Component.literal("Audit hits: " + hits.size()).withStyle(ChatFormatting.GOLD), false);
            int shown = 0;
            for (String line : hits) {
                // After limit lines have been printed, this reports how many hits remain and
                // stops. For example, 120 hits with a limit of 50 prints the oldest 50 lines, then
                // '... 70 more'.
                if (shown >= limit) {
                    int remaining = hits.size() - shown;
                    ctx.getSource().sendSuccess(() -> Component.literal("  ... " + remaining + " more (raise audit.defaultLimit)").withStyle(ChatFormatting.DARK_GRAY), false);
                    break;
                }
                shown++;
                ctx.getSource().sendSuccess(() -> Component.literal("  ").append(CommandFormatting.copyable(line)), false);
            }
        }
        // Runs after all output, including the no-hits case, so every executed query is recorded
        // under its action name together with its source.
        Shtreimel.instance().auditLog().recordObserve(auditAction, ctx.getSource());
    }

    private static Path auditPath(CommandContext<CommandSourceStack> ctx) {
        // Resolves to <world root>/shtreimel/audit.log, from the server's world path on every
        // query.
        return ctx.getSource().getServer().getWorldPath(LevelResource.ROOT).resolve("shtreimel").resolve("audit.log");
    }

    static List<String> readTail(Path path, int limit, Long sinceMs, String byName, String subUuid) {
        // The rotated file is treated as holding older lines. It is read before the active file on
        // the filtered path and prepended to the result on the unfiltered one.
        Path rotated = path.resolveSibling(path.getFileName() + ".1");
        // With no filter only the last limit lines are needed, so the active file is read
        // backwards first and the rotated file fills any shortfall. For example, limit 50 with 30
        // active lines takes the last 20 lines of audit.log.1 and puts them in front.
        if (sinceMs == null && byName == null && subUuid == null) {
            List<String> active = readTailReverse(path, limit);
            if (active.size() >= limit) {
                return active;
            }
            List<String> previous = readTailReverse(rotated, limit - active.size());
            List<String> merged = new ArrayList<>(previous.size() + active.size());
            merged.addAll(previous);
            merged.addAll(active);
            return merged;
        }

        // filtered query path preserves the bounded ring to keep memory use flat.
        Deque<String> buffer = new ArrayDeque<>(limit + 1);
        readFiltered(rotated, limit, sinceMs, byName, subUuid, buffer);
        readFiltered(path, limit, sinceMs, byName, subUuid, buffer);
        return new ArrayList<>(buffer);
    }

    private static void readFiltered(Path path, int limit, Long sinceMs, String byName, String subUuid, Deque<String> buffer) {
        if (!Files.exists(path)) {
            return;
        }
        long bytesScanned = 0;
        long maxScan = maxScanBytes();
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Counts the encoded bytes plus one for the stripped terminator, so a CRLF counts
                // as one byte. The budget counts from the start of each file, and scanning that
                // file ends at the first line that pushes the total past it.
                bytesScanned += line.getBytes(StandardCharsets.UTF_8).length + 1;
                if (bytesScanned > maxScan) {
                    break;
                }
                if (line.isBlank()) {
                    continue;
                }
                if (AuditQuery.matches(line, sinceMs, byName, subUuid)) {
                    buffer.addLast(line);
                    // Dropping from the head keeps only the most recent limit matches, so memory
                    // stays at limit lines whatever the file size.
                    while (buffer.size() > limit) {
                        buffer.pollFirst();
                    }
                }
            }
        } catch (IOException ignored) {
            // read error: keep the lines collected so far.
        }
    }

    /**
     * Returns up to limit non-blank lines from the end of path, in file order. It returns an empty
     * list for a non-positive limit, a path that isn't a regular file, or any read error. For
     * 'a\nbc\n' the trailing newline emits nothing, then 'c' and 'b' followed by the newline emit
     * 'bc', and the leftover 'a' is emitted after the loop. That gives ['bc','a'], which is
     * reversed to ['a','bc'].
     */
    private static List<String> readTailReverse(Path path, int limit) {
        if (limit <= 0 || !Files.isRegularFile(path)) {
            return Collections.emptyList();
        }

        ArrayList<String> newestFirst = new ArrayList<>(limit);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            long position = channel.size();
            long bytesScanned = 0L;
            long maxScan = maxScanBytes();
            ByteArrayOutputStream reversedLine = new ByteArrayOutputStream(256);
            ByteBuffer buffer = ByteBuffer.allocate(8192);

            while (position > 0L && newestFirst.size() < limit && bytesScanned < maxScan) {
                // A chunk is at most the buffer's capacity and never more than the bytes left
                // before position. For a 10000-byte file the first chunk covers bytes 1808..9999
                // and the next covers 0..1807.
                int toRead = (int) Math.min(buffer.capacity(), position);
                position -= toRead;
                buffer.clear();
                buffer.limit(toRead);
                channel.position(position);

                // A single read may return fewer bytes than asked, so reading repeats until the
                // chunk is full or the channel makes no progress.
                while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                    // keep filling the buffer until the requested chunk has been read.
                }
                buffer.flip();

                // Bytes are taken by absolute index from the end of the chunk backwards. Carriage
                // returns are dropped so that CRLF lines decode without a trailing '\r'.
                for (int i = toRead - 1; i >= 0 && newestFirst.size() < limit; i--) {
                    byte value = buffer.get(i);
                    bytesScanned++;
                    if (value == '\n') {
                        appendReversedLine(reversedLine, newestFirst);
                    } else if (value != '\r') {
                        reversedLine.write(value);
                    }
                    if (bytesScanned >= maxScan) {
                        break;
                    }
                }
            }

            // The bytes before the earliest newline reached are still pending here. They are the
            // file's oldest line, or the part scanned when the byte budget ran out.
            if (newestFirst.size() < limit) {
                appendReversedLine(reversedLine, newestFirst);
            }
        } catch (IOException ignored) {
            return Collections.emptyList();
        }

        // Lines were collected newest first. Reversing them restores file order, which matches the
        // order the filtered path returns.
        Collections.reverse(newestFirst);
        return newestFirst;
    }

    /**
     * Buffering raw bytes until a whole line is collected means a multi-byte UTF-8 character split
     * across a chunk boundary is rebuilt before decoding. Empty and blank lines are dropped, and
     * the buffer is reset for the next line.
     */
    private static void appendReversedLine(ByteArrayOutputStream reversed, List<String> output) {
        if (reversed.size() == 0) {
            return;
        }
        byte[] bytes = reversed.toByteArray();
        // stored as newest byte first, then reversed into file order for decoding.
        for (int left = 0, right = bytes.length - 1; left < right; left++, right--) {
            byte tmp = bytes[left];
            bytes[left] = bytes[right];
            bytes[right] = tmp;
        }
        String line = new String(bytes, StandardCharsets.UTF_8);
        if (!line.isBlank()) {
            output.add(line);
        }
        reversed.reset();
    }

    private static long maxScanBytes() {
        try {
            // Uses 32 MiB when the spec is unloaded or reading the value throws, so both read
            // paths always have a bound.
            return ShtreimelConfig.SPEC.isLoaded() ? ShtreimelConfig.AUDIT_QUERY_MAX_SCAN_BYTES.get() : 32L * 1024L * 1024L;
        } catch (Throwable ignored) {
            return 32L * 1024L * 1024L;
        }
    }

}
