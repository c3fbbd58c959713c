/*
 * Registers the guard subcommands on a caller-supplied root node. Each handler reads guard
 * settings, claim providers, ship ownership, occupants or the audit log and sends the results to
 * the command source as chat lines. Only the owner clear and set branches write anything: they
 * change ownership through ShipOwnership and record a GuardAudit event. Ship lookups go through
 * findShip, which parses the uuid argument and searches the mod registry. Claim-provider calls in
 * check and test go through safeClaim and safeDescribe, so a provider that throws yields "no
 * claim" or its owner key instead of aborting the command.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.guard.AssemblyGuard;
import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardAudit;
import dev.renlarel.shtreimel.guard.GuardHooks;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.Principal;
import dev.renlarel.shtreimel.guard.ShipOccupants;
import dev.renlarel.shtreimel.guard.ShipOwnership;
import dev.renlarel.shtreimel.guard.claim.ClaimProvider;
import dev.renlarel.shtreimel.guard.claim.ClaimProviders;
import dev.renlarel.shtreimel.guard.claim.ClaimRef;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** {@code /shtreimel guard} — the claim-guard runbook surface. Read-only except {@code owner}. */
public final class GuardCommand {

    /**
     * Thrown by findShip when the uuid argument text does not parse as a UUID.
     */
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
            new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));
    /**
     * Thrown by findShip when the text parses but the registry has no matching sub-level.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
            new SimpleCommandExceptionType(Component.literal("No sub-level with that UUID is loaded."));
    /**
     * Thrown by resolvePlayer only after the online-name, UUID and profile-cache lookups have all
     * failed.
     */
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(Component.literal("Unknown player (use an online name, a cached name, or a UUID)."));

    private GuardCommand() {}

    /**
     * The requires on the guard node gates every branch below it, because Brigadier hides children
     * of a node the source cannot use. The nested requires on denials, owner clear and owner set
     * therefore need both shtreimel.observe (op 2 fallback) and their own node (op 3 fallback).
     * Owner show needs only observe. Denials defaults to 20 entries, and its limit argument is
     * bounded to 1..1000, so denials never receives a value outside that range.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("guard")
                // not gated on guard.enabled, so the status stays visible while the guard is off
                .requires(src -> ShtreimelPermissions.check(src, "shtreimel.observe", 2))
                .then(Commands.literal("status").executes(GuardCommand::status))
                .then(Commands.literal("hooks").executes(GuardCommand::hooks))
                .then(Commands.literal("denials")
                        .requires(src -> ShtreimelPermissions.check(src, "shtreimel.audit.read", 3))
                        .executes(ctx -> denials(ctx, 20))
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 1000))
                                .executes(ctx -> denials(ctx, IntegerArgumentType.getInteger(ctx, "limit")))))
                // one ship, judged the way the guard would judge it: owner, passengers, and whose
                // claim it sits under (and whether it's trusted there)
                .then(Commands.literal("check")
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(GuardCommand::check)))
                // the live test: run the real check at a position, as you
                .then(Commands.literal("test")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(GuardCommand::test)))
                .then(Commands.literal("owner")
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(GuardCommand::ownerShow)
                                // clear just the pin: the next player to board it adopts it
                                .then(Commands.literal("clear")
                                        .requires(src -> ShtreimelPermissions.check(src, "shtreimel.guard.admin", 3))
                                        .executes(GuardCommand::ownerClear))
                                // reassign
                                .then(Commands.literal("set")
                                        .requires(src -> ShtreimelPermissions.check(src, "shtreimel.guard.admin", 3))
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(GuardCommand::ownerSet))))));
    }

    // ---- status ---------------------------------------------------------------------------

    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The false broadcast flag keeps these report lines out of the admin broadcast. Only
        // ownerClear and ownerSet pass true.
        src.sendSuccess(() -> Component.literal("Shtreimel claim guard: " + (GuardSettings.enabled ? "ON" : "OFF"))
                .withStyle(GuardSettings.enabled ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        // An empty provider map is treated as "nothing detected yet" rather than "no claim mods";
        // each entry maps a provider id to its state text.
        Map<String, String> providers = ClaimProviders.status();
        if (providers.isEmpty()) {
            src.sendSuccess(() -> Component.literal("  claim mods: none detected yet (server not started?)")
                    .withStyle(ChatFormatting.GRAY), false);
        } else {
            providers.forEach((id, state) -> {
                // The constant is on the left, so a null state is shown gray instead of throwing;
                // any state other than exactly "active" is gray.
                boolean active = "active".equals(state);
                src.sendSuccess(() -> Component.literal("  " + id + ": " + state)
                        .withStyle(active ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
            });
        }
        // every protection toggle on one line
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "  ships\u2192claims %s | parked ships %s | assembly %s | contraptions %s | cross-claim machines %s/%s | entities %s | impacts %s | explosions %s | tools %s",
                on(GuardSettings.protectClaimsFromShips), on(GuardSettings.protectShipsInClaims),
                on(GuardSettings.assemblyProtection), on(GuardSettings.contraptionProtection),
                on(GuardSettings.crossClaimBlockEntities), on(GuardSettings.crossClaimInventories),
                on(GuardSettings.entityProtection), on(GuardSettings.impactProtection),
                on(GuardSettings.explosionProtection), on(GuardSettings.toolsEnabled))), false);
        // the safety settings on one line too
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "  safety: speed %s (%.0f b/s, %.1f rad/s) | border %s (margin %.0f) | assembly dupe guard %s",
                on(GuardSettings.speedEnabled), GuardSettings.maxLinearSpeed, GuardSettings.maxAngularSpeed,
                on(GuardSettings.borderEnabled), GuardSettings.borderMargin,
                on(GuardSettings.suppressAssemblyDrops))), false);
        // These are running totals kept by GuardAudit, not windowed counts.
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "  since start: %d blocked action(s), %d duplicate drop(s) refused, %d governor correction(s)",
                GuardAudit.deniedTotal(), GuardAudit.suppressedDropsTotal(), GuardAudit.governorTotal()))
                .withStyle(ChatFormatting.AQUA), false);

        // hooks summary in the status screen too, red when any hook is missing
        java.util.List<GuardHooks.Result> hooks = GuardHooks.check(Shtreimel.instance().platform());
        // Only a MISSING result turns the line red; ABSENT and NOT_INSTALLED do not. An empty hook
        // list also counts as all hooked.
        boolean allHooked = hooks.stream().noneMatch(r -> r.status() == GuardHooks.Status.MISSING);
        src.sendSuccess(() -> Component.literal("  hooks: " + GuardHooks.summary(hooks)
                        + (allHooked ? "" : " (see /shtreimel guard hooks)"))
                .withStyle(allHooked ? ChatFormatting.GRAY : ChatFormatting.RED), false);
        // Returns 1 whatever the guard or hook state is, so the command result carries no status
        // information.
        return 1;
    }

    // ---- hooks ----------------------------------------------------------------------------

    private static int hooks(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        java.util.List<GuardHooks.Result> results =
                GuardHooks.check(dev.renlarel.shtreimel.Shtreimel.instance().platform());
        src.sendSuccess(() -> Component.literal("Claim guard hooks: " + GuardHooks.summary(results))
                .withStyle(ChatFormatting.GOLD), false);
        // Prints one line per hook result, in the order GuardHooks.check returned them.
        for (GuardHooks.Result r : results) {
            GuardHooks.Hook h = r.hook();
            // The bracketed mod name is appended only when the hook names a mod.
            String mod = h.mod() == null ? "" : " [" + h.mod() + "]";
            // A switch expression over an enum with no default must cover every constant, so
            // adding a Status value fails compilation here until it gets a colour.
            ChatFormatting colour = switch (r.status()) {
                case ACTIVE -> ChatFormatting.GREEN;
                case MISSING -> ChatFormatting.RED;
                case ABSENT, NOT_INSTALLED -> ChatFormatting.GRAY;
            };
            // Lowercasing with Locale.ROOT keeps the text the same on any server locale, so
            // NOT_INSTALLED prints as not_installed.
            src.sendSuccess(() -> Component.literal("  " + r.status().name().toLowerCase(Locale.ROOT)
                    + "  " + h.label() + mod).withStyle(colour), false);
        }
        return 1;
    }

    // ---- denials --------------------------------------------------------------------------

    private static int denials(CommandContext<CommandSourceStack> ctx, int n) {
        // Entries come back newest first, as the header says, and at most n of them.
        java.util.List<GuardAudit.Entry> entries = GuardAudit.recent(n);
        CommandSourceStack src = ctx.getSource();
        if (entries.isEmpty()) {
            src.sendSuccess(() -> Component.literal("Nothing blocked since the server started.")
                    .withStyle(ChatFormatting.GRAY), false);
            // Returns 0 when empty and otherwise the number of entries printed, so the command
            // result counts the lines shown.
            return 0;
        }
        src.sendSuccess(() -> Component.literal("Recent guard events (newest first), full lines in the audit log:")
                .withStyle(ChatFormatting.GOLD), false);
        // The current time is taken once so that every entry's age is measured from the same
        // instant.
        java.time.Instant now = java.time.Instant.now();
        for (GuardAudit.Entry e : entries) {
            // Negative durations, from an entry stamped after now, are clamped to 0, and
            // getSeconds drops the fraction. For example, 90.8 s becomes 90, which ago renders as
            // "1m ago".
            long ago = Math.max(0, java.time.Duration.between(e.time(), now).getSeconds());
            // Actions starting with guard.deny are red; every other action, such as a suppressed
            // drop or a governor correction, is yellow.
            src.sendSuccess(() -> Component.literal("  " + ago(ago) + " " + e.render())
                    .withStyle(e.action().startsWith("guard.deny") ? ChatFormatting.RED : ChatFormatting.YELLOW), false);
        }
        return entries.size();
    }

    // ---- check ----------------------------------------------------------------------------

    private static int check(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // findShip throws before anything is printed, so a bad or unknown uuid produces only the
        // error message.
        ServerSubLevel ship = findShip(ctx);
        CommandSourceStack src = ctx.getSource();

        // The owner record may be null; describeOwner renders both null and empty records as "none
        // recorded".
        ShipOwnership.Owner owner = ShipOwnership.read(ship);
        src.sendSuccess(() -> Component.literal("Ship ").withStyle(ChatFormatting.GOLD)
                .append(CommandFormatting.clickableUuid(ship.getUniqueId())), false);
        src.sendSuccess(() -> Component.literal("  owner: " + describeOwner(owner)), false);
        Collection<UUID> occ = ShipOccupants.of(ship.getUniqueId());
        src.sendSuccess(() -> Component.literal("  aboard: " + (occ.isEmpty() ? "nobody" : names(occ))), false);

        ServerLevel level = ship.getLevel();
        Vector3d c = ship.logicalPose().position();
        // BlockPos.containing floors each coordinate, so a pose centre of (10.7, 64.2, -3.5) is
        // tested at block (10, 64, -4). Only this single block is checked, not the ship's full
        // extent.
        BlockPos at = BlockPos.containing(c.x(), c.y(), c.z());
        // The ship's principal is resolved once and reused for every provider's trust check.
        Principal who = ClaimGuard.principalOfShip(ship);
        boolean found = false;
        // Every active provider is asked in turn, so a position claimed under two mods prints two
        // lines, one per provider.
        for (ClaimProvider p : ClaimProviders.active()) {
            ClaimRef claim = safeClaim(p, level, at);
            if (claim == null) continue;
            found = true;
            // A null Denial from AssemblyGuard.check is what counts as trusted; any non-null value
            // prints "NOT trusted".
            AssemblyGuard.Denial why = AssemblyGuard.check(who, level, at);
            String label = safeDescribe(p, claim, level);
            src.sendSuccess(() -> Component.literal("  under it (" + p.id() + "): claim of " + label
                            + (why == null ? " — ship is trusted here" : " — ship is NOT trusted here"))
                    .withStyle(why == null ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        }
        // found stays false when every provider returned null, including providers that threw and
        // were mapped to null by safeClaim, so those also show as wilderness.
        if (!found) {
            src.sendSuccess(() -> Component.literal("  under it: wilderness (no claim)").withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    // ---- test -----------------------------------------------------------------------------

    private static int test(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // getLoadedBlockPos rejects positions that are unloaded or outside the world with a
        // command syntax error before any provider is asked.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
        // The level comes from the command source, so the position is read in the executor's
        // dimension.
        ServerLevel level = src.getLevel();
        if (ClaimProviders.active().length == 0) {
            src.sendSuccess(() -> Component.literal("No claim mod is active.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        // getPlayer is null for non-player sources such as the console. In that case the trust
        // suffix stays empty and only the claim owner is listed.
        ServerPlayer actor = src.getPlayer();
        for (ClaimProvider p : ClaimProviders.active()) {
            ClaimRef claim = safeClaim(p, level, pos);
            if (claim == null) {
                src.sendSuccess(() -> Component.literal("  " + p.id() + ": wilderness").withStyle(ChatFormatting.GRAY), false);
                continue;
            }
            String owner = safeDescribe(p, claim, level);
            String trust = "";
            if (actor != null) {
                // Tests the EDIT action for the executing player. A null result means allowed; any
                // returned denial text prints "NOT trusted".
                String denial = ClaimGuard.playerDeniedAt(actor, level, pos, ClaimProvider.Action.EDIT);
                trust = denial == null ? " — you are trusted" : " — you are NOT trusted";
            }
            // The line is copied into a final local because trust is reassigned above and a lambda
            // can only capture effectively final variables.
            final String line = "  " + p.id() + ": claim of " + owner + " (" + claim.ownerKey() + ")" + trust;
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    // ---- owner ----------------------------------------------------------------------------

    private static int ownerShow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerSubLevel ship = findShip(ctx);
        ShipOwnership.Owner owner = ShipOwnership.read(ship);
        ctx.getSource().sendSuccess(() -> Component.literal("Owner of " + ship.getUniqueId() + ": "
                + describeOwner(owner)), false);
        // Returns 0 only when there is no owner record at all. An empty record still returns 1
        // even though it prints "none recorded".
        return owner == null ? 0 : 1;
    }

    /**
     * Writes a null owner, records a "ship.owner"/"cleared" audit event naming the executor with
     * no target player, and broadcasts the confirmation to admins.
     */
    private static int ownerClear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerSubLevel ship = findShip(ctx);
        ShipOwnership.write(ship, null);
        GuardAudit.event("ship.owner", "cleared", ctx.getSource().getTextName(), null,
                ship.getUniqueId(), ship.getLevel().dimension(), null, "by command");
        ctx.getSource().sendSuccess(() -> Component.literal("Cleared the owner of " + ship.getUniqueId()
                + ". The next player to board it in wilderness or their own claim adopts it.")
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    /**
     * The player is resolved before anything is written, so an unknown name aborts with
     * ERROR_UNKNOWN_PLAYER and leaves the ship unchanged.
     */
    private static int ownerSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerSubLevel ship = findShip(ctx);
        GameProfile player = resolvePlayer(ctx.getSource().getServer(),
                StringArgumentType.getString(ctx, "player"));
        // keep the ship's origin keys, change the owner
        ShipOwnership.Owner prev = ShipOwnership.read(ship);
        // The new record keeps the previous origin keys (an empty list when there was no record),
        // stamps the current epoch millis as since and sets how to "admin", which describeOwner
        // later prints.
        ShipOwnership.write(ship, new ShipOwnership.Owner(player.getId(), player.getName(),
                prev == null ? java.util.List.of() : prev.originKeys(), System.currentTimeMillis(), "admin"));
        // The audit event carries the new owner's UUID as the target, unlike the clear event,
        // which passes null.
        GuardAudit.event("ship.owner", "set", ctx.getSource().getTextName(), player.getId(),
                ship.getUniqueId(), ship.getLevel().dimension(), null,
                "owner set to " + player.getName() + " by command");
        ctx.getSource().sendSuccess(() -> Component.literal("Owner of " + ship.getUniqueId()
                + " is now " + player.getName()).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ---- helpers --------------------------------------------------------------------------

    private static ServerSubLevel findShip(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        UUID uuid;
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text; it is turned into
            // a command error so the user sees a message instead of a stack trace.
            uuid = UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (IllegalArgumentException e) {
            throw ERROR_INVALID_UUID.create();
        }
        // A registry hit is unwrapped to its sub-level, and an empty Optional becomes
        // ERROR_NOT_FOUND.
        return Shtreimel.instance().registry().findByUuid(uuid)
                .map(hit -> hit.subLevel())
                .orElseThrow(ERROR_NOT_FOUND::create);
    }

    /** Online name, raw UUID, or a name the profile cache knows. */
    private static GameProfile resolvePlayer(MinecraftServer server, String input) throws CommandSyntaxException {
        // Lookup order is online player name first, then UUID text, then the server profile cache;
        // the first that succeeds wins.
        ServerPlayer online = server.getPlayerList().getPlayerByName(input);
        if (online != null) return online.getGameProfile();
        try {
            // Any well-formed UUID is accepted even for a player the server has never seen. The
            // profile name falls back to the UUID string when ClaimGuard.nameOf returns null.
            UUID id = UUID.fromString(input);
            String name = ClaimGuard.nameOf(id);
            return new GameProfile(id, name == null ? id.toString() : name);
        } catch (IllegalArgumentException ignored) {
        }
        // The profile cache can be null, in which case name lookup skips straight to the error.
        GameProfileCache cache = server.getProfileCache();
        if (cache != null) {
            Optional<GameProfile> prof = cache.get(input);
            if (prof.isPresent()) return prof.get();
        }
        throw ERROR_UNKNOWN_PLAYER.create();
    }

    /**
     * Builds one line as name, optional origin claims, then how and since in parentheses. For
     * example: "Alex, assembled in claim k1, k2 (admin, <instant>)". The name falls back to the
     * owner UUID and then to "no player".
     */
    private static String describeOwner(@Nullable ShipOwnership.Owner o) {
        if (o == null || o.isEmpty()) {
            return "none recorded (adopted by the first player to board it where they are trusted)";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(o.ownerName() != null ? o.ownerName() : (o.owner() != null ? o.owner().toString() : "no player"));
        if (!o.originKeys().isEmpty()) {
            sb.append(", assembled in claim ").append(String.join(", ", o.originKeys()));
        }
        sb.append(" (").append(o.how());
        // since is appended only when positive and is printed in Instant's ISO-8601 UTC form.
        if (o.since() > 0) sb.append(", ").append(java.time.Instant.ofEpochMilli(o.since()));
        sb.append(')');
        return sb.toString();
    }

    private static String names(Collection<UUID> ids) {
        StringBuilder sb = new StringBuilder();
        for (UUID id : ids) {
            // The separator goes before every element except the first, so ids a and b give "a,
            // b". Players without a known name are printed by UUID.
            if (sb.length() > 0) sb.append(", ");
            String n = ClaimGuard.nameOf(id);
            sb.append(n == null ? id.toString() : n);
        }
        return sb.toString();
    }

    // ---- fenced provider calls ------------------------------------------------------------
    // A provider that throws is reported to ClaimProviders and treated as "no claim here".

    @Nullable
    private static ClaimRef safeClaim(ClaimProvider p, ServerLevel level, BlockPos at) {
        // Catches Throwable, so errors as well as exceptions from a provider are reported to
        // ClaimProviders.fail and yield null.
        try {
            return p.claimAt(level, at);
        } catch (Throwable t) {
            ClaimProviders.fail(p, t);
            return null;
        }
    }

    /** Falls back to the claim's owner key if the provider's describe throws. */
    private static String safeDescribe(ClaimProvider p, ClaimRef claim, ServerLevel level) {
        // Unlike safeClaim, a failure here is not passed to ClaimProviders.fail; only the owner
        // key is shown instead.
        try {
            return p.describe(claim, level);
        } catch (Throwable t) {
            return claim.ownerKey();
        }
    }

    private static String on(boolean b) {
        return b ? "on" : "off";
    }

    /**
     * Integer division truncates and hours is the largest unit: 59 gives "59s ago", 3599 gives
     * "59m ago", and 7300 gives "2h ago".
     */
    private static String ago(long seconds) {
        if (seconds < 60) return seconds + "s ago";
        if (seconds < 3600) return (seconds / 60) + "m ago";
        return (seconds / 3600) + "h ago";
    }
}
