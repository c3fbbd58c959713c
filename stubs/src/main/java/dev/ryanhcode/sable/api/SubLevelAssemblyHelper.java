// Stand-in for Sable's SubLevelAssemblyHelper: gathers connected blocks and assembles them into a new ship by moving
// them out of the level into the ship's plot.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /** Maps positions of the source side to the destination level by a translation. */
    public static class AssemblyTransform {
        private final ServerLevel level;
        private final BlockPos from;
        private final BlockPos to;

        /** Moves into {@code level}, carrying {@code from} to {@code to}. */
        public AssemblyTransform(ServerLevel level, BlockPos from, BlockPos to) {
            this.level = level;
            this.from = from;
            this.to = to;
        }

        /** The destination level. */
        public ServerLevel getLevel() {
            return level;
        }

        public BlockPos apply(BlockPos pos) {
            return new BlockPos(pos.getX() - from.getX() + to.getX(), pos.getY() - from.getY() + to.getY(),
                    pos.getZ() - from.getZ() + to.getZ());
        }
    }

    /** Decides whether the gather spreads from {@code from} into the neighbour {@code to}. */
    @FunctionalInterface
    public interface FrontierPredicate {
        boolean test(BlockPos from, BlockPos to, BlockState state);
    }

    public record GatherResult(@Nullable Set<BlockPos> blocks, int checkedBlocks, @Nullable BoundingBox3i boundingBox,
                               State assemblyState) {
        public enum State {
            SUCCESS,
            NO_BLOCKS,
            TOO_MANY_BLOCKS
        }
    }

    /** Block at a position, read from the ship plot when the position is in the plot grid. */
    public static BlockState getBlockState(ServerLevel level, BlockPos pos) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null && container.inBounds(pos)) {
            LevelPlot plot = container.getPlot(pos.getX() >> 4, pos.getZ() >> 4);
            return plot == null ? Blocks.AIR.defaultBlockState() : plot.getBlockState(pos);
        }
        return level.getBlockState(pos);
    }

    /** Non-air blocks face-connected to {@code start}, at most {@code maxBlocks}. */
    public static GatherResult gatherConnectedBlocks(BlockPos start, ServerLevel level, int maxBlocks,
                                                     @Nullable FrontierPredicate frontierPredicate) {
        Set<BlockPos> found = new LinkedHashSet<>();
        Set<BlockPos> seen = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        seen.add(start.immutable());
        BoundingBox3i box = null;
        int checked = 0;
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            checked++;
            if (getBlockState(level, pos).isAir()) continue;
            if (found.size() >= maxBlocks) {
                return new GatherResult(null, checked, null, GatherResult.State.TOO_MANY_BLOCKS);
            }
            found.add(pos);
            box = box == null ? new BoundingBox3i(pos) : box.include(pos);
            for (Direction d : Direction.values()) {
                BlockPos next = pos.relative(d);
                if (seen.contains(next)) continue;
                BlockState state = getBlockState(level, next);
                if (state.isAir() || (frontierPredicate != null && !frontierPredicate.test(pos, next, state))) continue;
                seen.add(next);
                queue.add(next);
            }
        }
        if (found.isEmpty()) return new GatherResult(null, checked, null, GatherResult.State.NO_BLOCKS);
        return new GatherResult(found, checked, box, GatherResult.State.SUCCESS);
    }

    /** Moves blocks from {@code level} to {@code transform}'s level (plot or world on either side); sources become air. */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        ServerSubLevelContainer source = SubLevelContainer.getContainer(level);
        ServerSubLevelContainer destination = SubLevelContainer.getContainer(transform.getLevel());
        BlockState air = Blocks.AIR.defaultBlockState();
        for (BlockPos pos : blocks) {
            BlockState state = getBlockState(level, pos);
            if (state.isAir()) continue;
            BlockPos to = transform.apply(pos);
            if (destination != null && destination.inBounds(to)) {
                LevelPlot plot = destination.getPlot(to.getX() >> 4, to.getZ() >> 4);
                if (plot == null) throw new IllegalStateException("No plot at " + to);
                plot.setBlockState(to, state);
            } else {
                transform.getLevel().setBlock(to, state, 3);
            }
            if (source != null && source.inBounds(pos)) {
                LevelPlot plot = source.getPlot(pos.getX() >> 4, pos.getZ() >> 4);
                if (plot != null) plot.setBlockState(pos, air);
            } else {
                level.getChunkAt(pos).setBlockState(pos, air, false);
            }
        }
    }

    /**
     * Makes a ship of these blocks: a new sub-level in a free plot receives them (anchor at the plot centre), its pose
     * puts them back where they were (position at the blocks' centre), and it joins the level's container.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks,
                                                @Nullable BoundingBox3ic mergeBounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) throw new IllegalStateException("No sub-level container for " + level.dimension());
        List<BlockPos> solid = new ArrayList<>();
        BoundingBox3i box = null;
        for (BlockPos pos : blocks) {
            if (getBlockState(level, pos).isAir()) continue;
            solid.add(pos.immutable());
            box = box == null ? new BoundingBox3i(pos) : box.include(pos);
        }
        if (box == null) throw new IllegalArgumentException("No blocks to assemble");
        ServerSubLevel sub = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d());
        BlockPos plotAnchor = sub.getPlot().getCenterBlock(anchor.getY());
        AssemblyTransform transform = new AssemblyTransform(level, anchor, plotAnchor);
        moveBlocks(level, transform, solid);
        double cx = (box.minX + box.maxX + 1) / 2.0, cy = (box.minY + box.maxY + 1) / 2.0, cz = (box.minZ + box.maxZ + 1) / 2.0;
        Pose3d pose = sub.logicalPose();
        pose.position().set(cx, cy, cz);
        pose.rotationPoint().set(cx - anchor.getX() + plotAnchor.getX(), cy - anchor.getY() + plotAnchor.getY(),
                cz - anchor.getZ() + plotAnchor.getZ());
        container.addSubLevel(sub);
        return sub;
    }
}
