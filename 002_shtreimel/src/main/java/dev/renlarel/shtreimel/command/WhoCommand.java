/*
 * Reports which players are on a sub-level, either live or from recorded occupancy history, and
 * which sub-levels a given player has been on. register attaches three branches under "who":
 * "recent <uuid> [limit]" and "player <name-or-uuid> [limit]" read the occupancy store, while the
 * bare "<uuid>" branch inspects a currently loaded sub-level through the registry. Both history
 * branches first call reportDisabled, which stops when tracking is switched off in config and only
 * warns when tracking is degraded. Output rows carry buttons whose command strings re-enter these
 * same branches, so renaming a literal in register means updating those strings too. A listing
 * that reaches its end writes an audit entry and returns its row count as the command result.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.renlarel.shtreimel.occupancy.Visit;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class WhoCommand {

    /**
     * Thrown by parseUuid: the argument is a plain word, so Brigadier accepts any token and the
     * UUID syntax is only checked here.
     */
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
            new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));
    /**
     * Thrown by live both when the registry has no entry for the UUID and when the server has no
     * level for the recorded dimension.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_LOADED =
            new SimpleCommandExceptionType(Component.literal("No sub-level with that UUID is loaded."));

    // Suggests sub-level ids from the occupancy store merged with the currently loaded sub-levels.
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_KNOWN_SUBLEVELS = (ctx, builder) -> {
        // Any exception or error from the store or registry yields an empty suggestion list, so
        // tab completion degrades instead of failing.
        try {
            // LinkedHashSet keeps insertion order and drops duplicates, so a loaded id that is
            // also in the store appears once, at its store position.
            LinkedHashSet<String> values = new LinkedHashSet<>(Shtreimel.instance().occupancy().store().knownSubLevelIds());
            Shtreimel.instance().registry().snapshot().values().stream()
                    .flatMap(container -> container.getAllSubLevels().stream())
                    .map(SubLevel::getUniqueId)
                    .map(UUID::toString)
                    .forEach(values::add);
            // SharedSuggestionProvider.suggest keeps only values matching what the user has typed
            // so far.
            return SharedSuggestionProvider.suggest(values, builder);
        } catch (Throwable ignored) {
            return builder.buildFuture();
        }
    };

    /**
     * Online names are inserted first and lead the list; stored names equal to one are skipped,
     * but the comparison is case-sensitive, so "Alex" and "alex" would both be offered.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_KNOWN_PLAYERS = (ctx, builder) -> {
        try {
            LinkedHashSet<String> values = new LinkedHashSet<>();
            for (ServerPlayer player : ctx.getSource().getServer().getPlayerList().getPlayers()) {
                values.add(player.getGameProfile().getName());
            }
            values.addAll(Shtreimel.instance().occupancy().store().knownPlayerNames());
            return SharedSuggestionProvider.suggest(values, builder);
        } catch (Throwable ignored) {
            return builder.buildFuture();
        }
    };

    private WhoCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Every branch sits behind one ShtreimelPermissions.check on "shtreimel.observe" with 2 as
        // the level argument; limits outside 1 to 512 are rejected by Brigadier before recent or
        // byPlayer runs.
        root.then(Commands.literal("who")
                        .requires(src -> ShtreimelPermissions.check(src, "shtreimel.observe", 2))
                        .then(Commands.literal("recent")
                                .then(Commands.argument("uuid", StringArgumentType.word())
                                        .suggests(SUGGEST_KNOWN_SUBLEVELS)
                                        .executes(ctx -> recent(ctx, defaultLimit()))
                                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 512))
                                                .executes(ctx -> recent(ctx, IntegerArgumentType.getInteger(ctx, "limit"))))))
                        .then(Commands.literal("player")
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(SUGGEST_KNOWN_PLAYERS)
                                        .executes(ctx -> byPlayer(ctx, defaultLimit()))
                                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 512))
                                                .executes(ctx -> byPlayer(ctx, IntegerArgumentType.getInteger(ctx, "limit"))))))
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(WhoCommand::live)));
    }

    // Lists the online players whose position lies inside the sub-level's bounding box in its
    // host dimension, the players tracking it, and the last recorded occupant.
    private static int live(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Parsing comes before the lookup, so malformed text reports an invalid UUID rather than a
        // missing sub-level.
        UUID id = parseUuid(ctx, "uuid");
        SubLevelRegistry.DimensionAndSubLevel hit = Shtreimel.instance().registry().findByUuid(id)
                .orElseThrow(ERROR_NOT_LOADED::create);
        ServerSubLevel sub = hit.subLevel();
        // The dimension comes from the registry hit; a null level is treated the same as an
        // unloaded sub-level.
        ServerLevel level = ctx.getSource().getServer().getLevel(hit.dimension());
        if (level == null) {
            throw ERROR_NOT_LOADED.create();
        }
        BoundingBox3dc b = sub.boundingBox();

        List<String> occupants = new ArrayList<>();
        // Only players in the host dimension are tested, and every bound is inclusive: with minY
        // 64 and maxY 70 a player at y 70.0 counts, one at 70.01 does not.
        for (ServerPlayer player : level.players()) {
            if (player.getX() >= b.minX() && player.getX() <= b.maxX()
                    && player.getY() >= b.minY() && player.getY() <= b.maxY()
                    && player.getZ() >= b.minZ() && player.getZ() <= b.maxZ()) {
                occupants.add(player.getGameProfile().getName());
            }
        }

        List<String> tracking = new ArrayList<>();
        // Tracking players who are not online are listed by UUID string instead of name.
        for (UUID playerId : sub.getTrackingPlayers()) {
            ServerPlayer player = ctx.getSource().getServer().getPlayerList().getPlayer(playerId);
            tracking.add(player != null ? player.getGameProfile().getName() : playerId.toString());
        }

        // Passing false to sendSuccess keeps these lines from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal("Sub-level ").append(CommandFormatting.clickableUuid(id)), false);
        ctx.getSource().sendSuccess(() -> Component.literal(
                        String.format(Locale.ROOT, "  inside bbox: %d (%s)", occupants.size(), String.join(", ", occupants)))
                .withStyle(occupants.isEmpty() ? ChatFormatting.DARK_GRAY : ChatFormatting.WHITE), false);
        ctx.getSource().sendSuccess(() -> Component.literal(
                        String.format(Locale.ROOT, "  tracking:    %d (%s)", tracking.size(), String.join(", ", tracking)))
                .withStyle(tracking.isEmpty() ? ChatFormatting.DARK_GRAY : ChatFormatting.WHITE), false);
        sendLastAboard(ctx, id);
        Shtreimel.instance().auditLog().recordObserve("who", ctx.getSource());
        // The result counts players inside the box, not tracking players.
        return occupants.size();
    }

    // Last recorded occupant from the occupancy store; [history] runs the recent listing for this
    // exact sub-level.
    private static void sendLastAboard(CommandContext<CommandSourceStack> ctx, UUID id) {
        // Checked before the store is read, so a disabled config shows a note instead of stale
        // history.
        if (trackingDisabled()) {
            ctx.getSource().sendSuccess(() -> Component.literal("  last aboard: <occupancy tracking disabled>")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
            return;
        }
        Optional<Visit> last = Shtreimel.instance().occupancy().store().lastOccupantOf(id);
        if (last.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("  last aboard: <none recorded>")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
            return;
        }
        Visit visit = last.get();
        // The [history] command string must match the "recent" path declared in register.
        ctx.getSource().sendSuccess(() -> Component.literal("  last aboard: ").withStyle(ChatFormatting.GRAY)
                .append(playerName(visit))
                .append(Component.literal(" " + describeWhen(visit)).withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  "))
                .append(CommandFormatting.runCommandButton("[history]",
                        "/shtreimel who recent " + id, ChatFormatting.YELLOW)), false);
    }

    private static int recent(CommandContext<CommandSourceStack> ctx, int limit) throws CommandSyntaxException {
        // The sub-level need not be loaded here; the UUID is parsed before the disabled check, so
        // bad text errors even when tracking is off.
        UUID id = parseUuid(ctx, "uuid");
        if (reportDisabled(ctx)) {
            return 0;
        }
        // At most limit visits come back; this loop does not sort, so the "newest first" header
        // describes the order the store returns.
        List<Visit> occupants = Shtreimel.instance().occupancy().store().occupantsOf(id, limit);
        if (occupants.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "No recorded occupancy for that sub-level.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Players last aboard ").withStyle(ChatFormatting.GOLD)
                .append(CommandFormatting.clickableUuid(id))
                .append(Component.literal(" (newest first): " + occupants.size()).withStyle(ChatFormatting.GOLD)), false);
        for (Visit visit : occupants) {
            ctx.getSource().sendSuccess(() -> Component.literal("  ")
                    .append(aboardMarker(visit))
                    .append(playerName(visit))
                    .append(Component.literal("  " + describeWhen(visit)
                            + "  for " + describeDuration(visit.durationMs())).withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("  "))
                    .append(CommandFormatting.runCommandButton("[player]",
                            "/shtreimel who player " + playerLookupToken(visit), ChatFormatting.AQUA)), false);
        }
        Shtreimel.instance().auditLog().recordObserve("who.recent", ctx.getSource());
        return occupants.size();
    }

    private static int byPlayer(CommandContext<CommandSourceStack> ctx, int limit) {
        // The raw token, not a resolved name, is echoed in every message below.
        String token = StringArgumentType.getString(ctx, "player");
        if (reportDisabled(ctx)) {
            return 0;
        }
        // A null result means the token was neither a UUID, an online name nor a stored name.
        UUID player = resolvePlayer(ctx, token);
        if (player == null) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "No player matching '" + token + "' is online or has recorded history.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        List<Visit> visits = Shtreimel.instance().occupancy().store().visitsOf(player, limit);
        if (visits.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "No recorded sub-level visits for " + token + ".").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
                        "Sub-levels " + token + " has been on (newest first): " + visits.size())
                .withStyle(ChatFormatting.GOLD), false);
        for (Visit visit : visits) {
            ctx.getSource().sendSuccess(() -> Component.literal("  ")
                    .append(aboardMarker(visit))
                    .append(Component.literal("[" + visit.dimension + "] ").withStyle(ChatFormatting.DARK_AQUA))
                    .append(CommandFormatting.clickableUuid(visit.subLevelId))
                    .append(Component.literal("  ")).append(subLevelName(visit))
                    .append(Component.literal(String.format(Locale.ROOT, "  at=(%.1f,%.1f,%.1f)  %s  for %s",
                            visit.x, visit.y, visit.z, describeWhen(visit), describeDuration(visit.durationMs())))
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("  "))
                    .append(CommandFormatting.runCommandButton("[who]",
                            "/shtreimel who recent " + visit.subLevelId, ChatFormatting.YELLOW)), false);
        }
        Shtreimel.instance().auditLog().recordObserve("who.player", ctx.getSource());
        return visits.size();
    }

    @Nullable
    private static UUID resolvePlayer(CommandContext<CommandSourceStack> ctx, String token) {
        try {
            // A well-formed UUID is returned without checking any history; byPlayer then reports
            // no visits if the store has none.
            return UUID.fromString(token);
        } catch (IllegalArgumentException ignored) {
            // Not a UUID - an online player must win over unattributed historical names.
        }
        for (ServerPlayer online : ctx.getSource().getServer().getPlayerList().getPlayers()) {
            if (online.getGameProfile().getName().equalsIgnoreCase(token)) {
                return online.getUUID();
            }
        }
        return Shtreimel.instance().occupancy().store().resolvePlayerName(token).orElse(null);
    }

    // Recorded name when present, otherwise the player's UUID.
    private static MutableComponent playerName(Visit visit) {
        // Blank names are treated like missing ones.
        String label = visit.playerName != null && !visit.playerName.isBlank()
                ? visit.playerName
                : visit.playerId.toString();
        return Component.literal(label).withStyle(ChatFormatting.WHITE);
    }

    /**
     * Uses the same fallback as playerName, so the [player] button passes whatever the row shows,
     * which resolvePlayer can take as a name or UUID.
     */
    private static String playerLookupToken(Visit visit) {
        return visit.playerName != null && !visit.playerName.isBlank()
                ? visit.playerName
                : visit.playerId.toString();
    }

    private static MutableComponent subLevelName(Visit visit) {
        if (visit.subLevelName != null && !visit.subLevelName.isBlank()) {
            // Named sub-levels are quoted; unnamed ones get a dimmed placeholder.
            return Component.literal("\"" + visit.subLevelName + "\"").withStyle(ChatFormatting.AQUA);
        }
        return Component.literal("<unnamed>").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
    }

    private static MutableComponent aboardMarker(Visit visit) {
        // The non-ongoing marker is two spaces, the same width as "* ", so rows stay aligned.
        return visit.ongoing
                ? Component.literal("* ").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                : Component.literal("  ");
    }

    /**
     * Ongoing visits say "aboard now" instead of computing elapsed time from lastSeenMs.
     */
    private static String describeWhen(Visit visit) {
        if (visit.ongoing) {
            return "aboard now";
        }
        return describeDuration(System.currentTimeMillis() - visit.lastSeenMs) + " ago";
    }

    private static String describeDuration(long millis) {
        // Negative input is clamped to zero, and each larger unit drops the smallest: 3,725,000 ms
        // is 3725 s, 62 min, giving "1h 2m"; 90,061,000 ms is 1501 min, 25 h, giving "1d 1h".
        long seconds = Math.max(0L, millis) / 1000L;
        if (seconds < 60L) {
            return seconds + "s";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m " + (seconds % 60L) + "s";
        }
        long hours = minutes / 60L;
        if (hours < 24L) {
            return hours + "h " + (minutes % 60L) + "m";
        }
        return (hours / 24L) + "d " + (hours % 24L) + "h";
    }

    /**
     * Only an explicit FALSE in a loaded config disables tracking; an unloaded spec or any
     * exception counts as enabled.
     */
    private static boolean trackingDisabled() {
        try {
            return ShtreimelConfig.SPEC.isLoaded()
                    && Boolean.FALSE.equals(ShtreimelConfig.OCCUPANCY_ENABLED.get());
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Config off wins over the degraded verdict; the degraded notice only prefixes
    // queries that would actually run.
    private static boolean trackingDegraded() {
        // Any failure reading the occupancy state is treated as not degraded.
        try {
            return Shtreimel.instance().occupancy().degraded();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true only when tracking is disabled, after telling the user; the degraded warning is
     * sent but the query still runs.
     */
    private static boolean reportDisabled(CommandContext<CommandSourceStack> ctx) {
        if (trackingDisabled()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Occupancy tracking is disabled, so no history is being recorded. "
                            + "Enable shtreimel.occupancy.enabled in the server config.").withStyle(ChatFormatting.YELLOW), false);
            return true;
        }
        if (trackingDegraded()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Warning: Sable exposed no usable boarding lookup this session, so history below "
                            + "stops at the last successful sample.").withStyle(ChatFormatting.YELLOW), false);
        }
        return false;
    }

    /**
     * Falls back to 10 when the config is not loaded or reading it throws.
     */
    private static int defaultLimit() {
        try {
            return ShtreimelConfig.SPEC.isLoaded() ? ShtreimelConfig.OCCUPANCY_QUERY_DEFAULT_LIMIT.get() : 10;
        } catch (Throwable ignored) {
            return 10;
        }
    }

    /**
     * Only IllegalArgumentException is mapped to ERROR_INVALID_UUID; the text itself was accepted
     * as a word by Brigadier.
     */
    private static UUID parseUuid(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        try {
            return UUID.fromString(StringArgumentType.getString(ctx, name));
        } catch (IllegalArgumentException ignored) {
            throw ERROR_INVALID_UUID.create();
        }
    }
}
