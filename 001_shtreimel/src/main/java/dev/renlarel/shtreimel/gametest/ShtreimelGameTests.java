/*
 * Runs in-world GameTests on the "empty_platform" template that check Shtreimel's wiring around
 * Sable sub-levels, its load scoring, audit line format, crash report header and the server
 * command tree. The sub-level tests get the level's ServerSubLevelContainer, allocate sub-levels
 * at fixed poses and check what SubLevelRegistry, LoadAnalyzer and Sable report about them. On
 * their success path they remove those sub-levels again with plot coordinates taken relative to
 * the container origin. Each test reports the first failed check through helper.fail and returns,
 * and calls helper.succeed only after every check passes.
 */
package dev.renlarel.shtreimel.gametest;

import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.diagnostics.LoadAnalyzer;
import dev.renlarel.shtreimel.diagnostics.SubLevelRegistry;
import dev.renlarel.shtreimel.filter.AuditEvents;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.CrashReport;
import net.minecraft.ReportType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.synchronization.ArgumentTypeInfos;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Vector2i;
import org.joml.Vector3d;

/**
 * GameTests for Shtreimel's Sable integration, crash report hook and
 * command tree.
 */
@GameTestHolder("shtreimel")
@PrefixGameTestTemplate(false) // template names are not prefixed with the class name
public final class ShtreimelGameTests {

    /**
     * The class holds only static test methods, so it is never instantiated.
     */
    private ShtreimelGameTests() {}

    /**
     * Allocates a sub-level, checks that the registry sees it, that its load
     * score is in range and that an audit line is formatted as expected, then
     * removes it and checks that both the registry and Sable forget it.
     */
    @GameTest(template = "empty_platform", timeoutTicks = 200, setupTicks = 0L)
    public static void testSubLevelLifecycle(final GameTestHelper helper) {
        // A null container means Sable did not attach to this dimension; the return keeps the
        // later steps from running against a null container.
        final ServerLevel level = helper.getLevel();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            helper.fail("Sable did not initialize a ServerSubLevelContainer for " + level.dimension());
            return;
        }

        final SubLevelRegistry registry = Shtreimel.instance().registry();
        // Identity comparison: the registry must hold the very container Sable created, not an
        // equal copy.
        if (registry.containerFor(level) != container) {
            helper.fail("Shtreimel did not bind its observer to " + level.dimension());
            return;
        }

        final Pose3d pose = new Pose3d();
        pose.position().set(new Vector3d(0.5, 200.0, 0.5));
        final SubLevel sub = container.allocateNewSubLevel(pose);
        final UUID uuid = sub.getUniqueId();
        // The registry is queried right after allocation, with no tick in between, so the test
        // needs the registry to learn of new sub-levels while allocateNewSubLevel runs.
        if (registry.findByUuid(uuid).isEmpty()) {
            helper.fail("Sub-level " + uuid + " not visible through SubLevelRegistry.findByUuid");
            return;
        }

        // The pattern variable serverSub is needed for getPlot and boundingBox, which the audit
        // line and the removal below read.
        if (!(sub instanceof ServerSubLevel serverSub)) {
            helper.fail("Allocated sub-level was not a ServerSubLevel");
            return;
        }

        // load index must be a finite value in [0, 1], suspect score in [0, 100]
        final LoadAnalyzer.LoadScore score = LoadAnalyzer.score(level, serverSub);
        // The isFinite check is needed because NaN fails every comparison: with a NaN load index,
        // NaN < 0.0 and NaN > 1.0 are both false, so the range test alone would let it pass.
        if (!Double.isFinite(score.loadIndex()) || score.loadIndex() < 0.0 || score.loadIndex() > 1.0
                || score.suspect() < 0 || score.suspect() > 100) {
            helper.fail("HeuristicScorer produced out-of-range result: " + score);
            return;
        }

        // The record takes action, result, issuer, dimension, UUID, name, plot x/z, pose position,
        // bounding box min/max and a timestamp; the check below expects the first three to lead
        // the line as key=value pairs.
        final String line = new AuditEvents.AuditRecord("delete", "ok", "GameTest(non-entity)", level.dimension(),
                uuid, sub.getName(), serverSub.getPlot().plotPos.x, serverSub.getPlot().plotPos.z,
                pose.position().x, pose.position().y, pose.position().z, serverSub.boundingBox().minX(),
                serverSub.boundingBox().minY(), serverSub.boundingBox().minZ(), serverSub.boundingBox().maxX(),
                serverSub.boundingBox().maxY(), serverSub.boundingBox().maxZ(), Instant.now()).toLine();
        // "mod=shtreimel" is not among the arguments, so toLine must add it on its own.
        if (!line.startsWith("AUDIT delete result=ok issuer=GameTest(non-entity)")
                || !line.contains("sublevel_uuid=" + uuid) || !line.contains("mod=shtreimel")) {
            helper.fail("AuditRecord.toLine produced unexpected format:\n  " + line);
            return;
        }

        final Vector2i origin = container.getOrigin();
        // removeSubLevel takes plot coordinates relative to the container origin, and Vector2i's y
        // holds the z axis; e.g. plotPos (5, -3) with origin (2, -4) gives (3, 1).
        container.removeSubLevel(serverSub.getPlot().plotPos.x - origin.x, serverSub.getPlot().plotPos.z - origin.y, SubLevelRemovalReason.REMOVED);
        // Both the registry and Sable's own container are checked, since either could keep a stale
        // entry after removal.
        if (registry.findByUuid(uuid).isPresent()) {
            helper.fail("Sub-level " + uuid + " was not removed by canonical removeSubLevel");
            return;
        }
        if (container.getSubLevel(uuid) != null) {
            helper.fail("Sable container still reports the sub-level as present after REMOVED");
            return;
        }

        helper.succeed();
    }

    /**
     * Bootstrap reaches a known-good state inside a freshly loaded
     * dimension. Catches silent failures in the Sable
     * {@code ForgeSableSubLevel*} listener wiring.
     */
    @GameTest(template = "empty_platform", timeoutTicks = 60, setupTicks = 0L)
    public static void testBootstrap(final GameTestHelper helper) {
        // Catching Throwable turns any exception or linkage error during bootstrap into a test
        // failure with its message.
        try {
            final Shtreimel shtreimel = Shtreimel.instance();
            if (shtreimel == null) {
                helper.fail("Shtreimel.instance() returned null");
                return;
            }

            // required dependency: sable
            if (!ModList.get().isLoaded("sable")) {
                helper.fail("required mod 'sable' is not loaded; dependency resolution broken");
                return;
            }

            // Sable should have fired
            // ForgeSableSubLevelContainerReadyEvent for this dim, which our
            // SubLevelRegistry listens for. If the registry is empty, the
            // listener wiring is broken.
            if (shtreimel.registry().containers().isEmpty()) {
                helper.fail("SubLevelRegistry is empty . ForgeSableSubLevelContainerReadyEvent listener never fired");
                return;
            }

            // Audit log must exist; the slice timer must be reachable.
            if (shtreimel.auditLog() == null) {
                helper.fail("AuditLog instance is null");
                return;
            }
            // Calling reset shows the accessor returns a usable object; a null here would throw
            // and be reported by the catch below.
            shtreimel.sliceTimer().reset();

            helper.succeed();
        } catch (Throwable t) {
            helper.fail("bootstrap test threw: " + t);
        }
    }

    /**
     * Plot lookup and removal via {@link SubLevelContainer#getPlot} and
     * {@link ServerSubLevelContainer#removeSubLevel}.
     */
    @GameTest(template = "empty_platform", timeoutTicks = 200, setupTicks = 0L)
    public static void testPlotLookupAndRemoval(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            helper.fail("Sable container missing");
            return;
        }

        final Pose3d pose = new Pose3d();
        pose.position().set(new Vector3d(0.5, 250.0, 0.5));
        final SubLevel sub = container.allocateNewSubLevel(pose);
        if (!(sub instanceof ServerSubLevel serverSub)) {
            helper.fail("allocateNewSubLevel did not return a ServerSubLevel");
            return;
        }

        final int logPlotSize = container.getLogPlotSize();
        // Plot coordinates become chunk coordinates by shifting left by the log plot size; e.g.
        // logPlotSize 3 and plotPos.x 2 give chunk 16.
        final int plotChunkX = serverSub.getPlot().plotPos.x << logPlotSize;
        final int plotChunkZ = serverSub.getPlot().plotPos.z << logPlotSize;
        // A block one in from the plot's first chunk corner; look up the
        // plot through that block's chunk coordinates.
        final BlockPos probe = new BlockPos((plotChunkX << 4) + 1, 250, (plotChunkZ << 4) + 1);
        // getPlot is given absolute chunk coordinates, unlike removeSubLevel below, which takes
        // coordinates relative to the origin.
        final LevelPlot plot = container.getPlot(probe.getX() >> 4, probe.getZ() >> 4);
        if (plot == null) {
            helper.fail("container.getPlot(chunkX, chunkZ) returned null for a plot we just allocated");
            return;
        }

        // Identity check: the plot found by chunk lookup must point back to the same sub-level
        // object that allocation returned.
        if (plot.getSubLevel() != sub) {
            helper.fail("LevelPlot.getSubLevel() did not match the just-allocated ServerSubLevel");
            return;
        }

        final UUID uuid = sub.getUniqueId();
        final Vector2i origin = container.getOrigin();
        container.removeSubLevel(serverSub.getPlot().plotPos.x - origin.x, serverSub.getPlot().plotPos.z - origin.y, SubLevelRemovalReason.REMOVED);
        if (container.getSubLevel(uuid) != null) {
            // The failure text names "at" resolution; the check itself only asks Sable by UUID.
            helper.fail("sub-level still present after removeSubLevel via 'at' resolution");
            return;
        }

        helper.succeed();
    }

    /**
     * Verifies that {@link LoadAnalyzer} ranks a larger sub-level above a
     * smaller one.
     */
    @GameTest(template = "empty_platform", timeoutTicks = 200, setupTicks = 0L)
    public static void testLoadIndexOrdersBySize(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            helper.fail("Sable container missing");
            return;
        }

        final Pose3d pose = new Pose3d();
        pose.position().set(new Vector3d(0.5, 300.0, 0.5));
        // Two sub-levels are allocated at different poses so each gets its own plot.
        final SubLevel smallSub = container.allocateNewSubLevel(pose);

        final Pose3d pose2 = new Pose3d();
        pose2.position().set(new Vector3d(64.5, 300.0, 64.5));
        final SubLevel bigSub = container.allocateNewSubLevel(pose2);

        if (!(smallSub instanceof ServerSubLevel small) || !(bigSub instanceof ServerSubLevel big)) {
            helper.fail("allocateNewSubLevel produced non-server sub-level");
            return;
        }

        // small gets 1 block, big gets a 3x3x4 block of stone; tick both so
        // their bounding boxes are updated before scoring.
        fillSingleStone(small);
        // The big sub-level gets 3 × 3 × 4 = 36 stone blocks against the small one's single block.
        fillStoneWalls(big);
        small.tick();
        small.updateBoundingBox();
        big.tick();
        big.updateBoundingBox();

        final LoadAnalyzer.LoadScore smallScore = LoadAnalyzer.score(level, small);
        final LoadAnalyzer.LoadScore bigScore = LoadAnalyzer.score(level, big);
        // Suspect is an integer score, so the two may tie and only a lower big score fails; the
        // load index below must be strictly higher.
        if (bigScore.suspect() < smallScore.suspect()) {
            helper.fail(String.format(
                    "Larger sub-level expected to rank >= smaller. "
                            + "small.suspect=%d big.suspect=%d  "
                            + "(small.load=%.4f big.load=%.4f)",
                    smallScore.suspect(), bigScore.suspect(), smallScore.loadIndex(), bigScore.loadIndex()));
            return;
        }
        if (bigScore.loadIndex() <= smallScore.loadIndex()) {
            helper.fail(String.format(
                    "Larger sub-level should have a strictly higher load_index. " + "small=%.4f big=%.4f",
                    smallScore.loadIndex(), bigScore.loadIndex()));
            return;
        }

        // Tear down both sub-levels.
        final Vector2i origin = container.getOrigin();
        // The two sub-levels are removed only on this path; an earlier failure returns without
        // removing them.
        container.removeSubLevel(small.getPlot().plotPos.x - origin.x, small.getPlot().plotPos.z - origin.y, SubLevelRemovalReason.REMOVED);
        container.removeSubLevel(big.getPlot().plotPos.x - origin.x, big.getPlot().plotPos.z - origin.y, SubLevelRemovalReason.REMOVED);
        helper.succeed();
    }

    /**
     * Creates the plot's center chunk first so the write has a chunk to land in, then sets one
     * stone block at the origin of the embedded accessor's coordinates; flag 3 is the vanilla
     * combination of block update and client notify.
     */
    private static void fillSingleStone(final ServerSubLevel sub) {
        final ServerLevelPlot plot = sub.getPlot();
        plot.newEmptyChunk(plot.getCenterChunk());
        plot.getEmbeddedLevelAccessor().setBlock(BlockPos.ZERO, Blocks.STONE.defaultBlockState(), 3);
    }

    /**
     * Fills a solid 3 × 3 footprint around the embedded origin, four blocks high (dy 0 to 3),
     * giving 36 stone blocks in the center chunk created first.
     */
    private static void fillStoneWalls(final ServerSubLevel sub) {
        final ServerLevelPlot plot = sub.getPlot();
        plot.newEmptyChunk(plot.getCenterChunk());
        final EmbeddedPlotLevelAccessor embedded = plot.getEmbeddedLevelAccessor();
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy < 4; dy++)
                    embedded.setBlock(BlockPos.ZERO.offset(dx, dy, dz), Blocks.STONE.defaultBlockState(), 3);
    }

    /**
     * Exercises {@link CrashReport#forThrowable} and verifies that the
     * Shtreimel snapshot header appears in the friendly report, i.e. that
     * the registration works.
     */
    @GameTest(template = "empty_platform", timeoutTicks = 100, setupTicks = 0L)
    public static void testCrashHeaderRendersInFriendlyReport(final GameTestHelper helper) {
        try {
            // The report is only built and rendered, never thrown, so the test cannot crash the
            // server; the check passes only if the rendered text contains the "Shtreimel snapshot"
            // header.
            final CrashReport report = CrashReport.forThrowable(new RuntimeException("synthetic crash from shtreimel gametest"), "Shtreimel gametest synthetic crash");
            final String friendly = report.getFriendlyReport(ReportType.CRASH);
            if (!friendly.contains("Shtreimel snapshot")) {
                helper.fail("CrashReport.getFriendlyReport did not include the Shtreimel snapshot "
                        + "header. Layer A registration is broken.");
                return;
            }
            helper.succeed();
        } catch (Throwable t) {
            helper.fail("crashHeaderRendersInFriendlyReport threw: " + t);
        }
    }

    /**
     * Verifies every registered server command serializes its argument types cleanly via
     * {@link net.minecraft.commands.synchronization.ArgumentTypeInfos#unpack unpack}().
     *
     * <p>Iterates each top-level brigadier command node and its descendants
     * and calls {@code unpack()} on each {@code ArgumentCommandNode}.
     */
    @GameTest(template = "empty_platform", timeoutTicks = 60, setupTicks = 0L)
    public static void testCommandTreeSerialization(final GameTestHelper helper) {
        try {
            // Starts from each direct child of the dispatcher root, so every registered top-level
            // command, from any mod, is walked.
            for (final CommandNode<CommandSourceStack> root : helper.getLevel().getServer().getCommands().getDispatcher().getRoot().getChildren())
                serializeCommandNode(root);
            // Reaching succeed means no unpack call threw; any exception goes to the catch and
            // names itself in the failure.
            helper.succeed();
        } catch (Throwable t) {
            helper.fail("command tree serialization threw: " + t);
        }
    }

    /**
     * Depth-first walk: each argument node's type is passed to ArgumentTypeInfos.unpack, then
     * every child is visited recursively. Only getChildren is followed, not redirect targets, so
     * redirect loops do not recurse forever and the depth equals the tree depth.
     */
    private static void serializeCommandNode(final CommandNode<CommandSourceStack> node) {
        if (node instanceof final ArgumentCommandNode<?, ?> argNode)
            ArgumentTypeInfos.unpack(argNode.getType());
        for (final CommandNode<CommandSourceStack> child : node.getChildren())
            serializeCommandNode(child);
    }
}
