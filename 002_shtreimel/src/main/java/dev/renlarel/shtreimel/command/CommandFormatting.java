/*
 * Builds styled chat components for the mod's command output: colored labels and values,
 * threshold-colored numbers, and clickable text that runs a command, copies text or inserts it
 * into chat. The static helpers compose with one another: subLevelLine assembles clickableUuid,
 * name and tpButton into one listing row for a sub-level, and the audit command wraps each log
 * line in copyable. None of them keep state.
 */
package dev.renlarel.shtreimel.command;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public final class CommandFormatting {
    private CommandFormatting() {}

    public static MutableComponent header(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    public static MutableComponent label(String key) {
        return Component.literal(key).withStyle(ChatFormatting.GRAY);
    }

    public static MutableComponent value(String v) {
        return Component.literal(v).withStyle(ChatFormatting.WHITE);
    }

    /**
     * Displays the dimension key's resource location text in gold.
     */
    public static MutableComponent dim(ResourceKey<Level> dim) {
        return Component.literal(dim.location().toString()).withStyle(ChatFormatting.GOLD);
    }

    /**
     * Uses three bands: below 30 is green, 30 to 69 is yellow, and 70 or above is red. For
     * example, 45 is yellow and 70 is red. Negative scores fall in the green band.
     */
    public static MutableComponent suspectScore(int score) {
        ChatFormatting color;
        if (score < 30) {
            color = ChatFormatting.GREEN;
        } else if (score < 70) {
            color = ChatFormatting.YELLOW;
        } else {
            color = ChatFormatting.RED;
        }
        return Component.literal(Integer.toString(score)).withStyle(color);
    }

    /**
     * Uses the same banding on a fraction: below 0.3 is green, below 0.7 is yellow, and anything
     * else is red. The value is printed with four decimals under Locale.ROOT so the separator is
     * always a dot; for example, 0.5 shows as 0.5000 in yellow.
     */
    public static MutableComponent loadIndex(double idx) {
        ChatFormatting color;
        if (idx < 0.3) {
            color = ChatFormatting.GREEN;
        } else if (idx < 0.7) {
            color = ChatFormatting.YELLOW;
        } else {
            color = ChatFormatting.RED;
        }
        return Component.literal(String.format(Locale.ROOT, "%.4f", idx)).withStyle(color);
    }

    /**
     * A plain click runs '/shtreimel info <uuid>', a shift-click inserts the UUID through the
     * insertion style, and hovering describes both actions.
     */
    public static MutableComponent clickableUuid(UUID uuid) {
        String s = uuid.toString();
        String cmd = "/shtreimel info " + s;
        return Component.literal(s)
            .withStyle(Style.EMPTY
                .applyFormat(ChatFormatting.AQUA)
                .applyFormat(ChatFormatting.UNDERLINE)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withInsertion(s)
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("Click: ")
                        .append(Component.literal(cmd).withStyle(ChatFormatting.WHITE))
                        .append(Component.literal("\nShift-click: insert UUID into chat box")))));
    }

    /**
     * The displayed text and the text copied to the clipboard on click are the same string.
     */
    public static MutableComponent copyable(String text) {
        return Component.literal(text).withStyle(Style.EMPTY
            .applyFormat(ChatFormatting.GRAY)
            .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, text))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to copy"))));
    }

    /**
     * Renders a bold green label that runs targetCmd on click and shows that command on hover.
     * runCommandButton below does the same with a caller-chosen color.
     */
    public static MutableComponent tpButton(String targetCmd, String label) {
        return Component.literal(label).withStyle(Style.EMPTY
            .applyFormat(ChatFormatting.GREEN)
            .applyFormat(ChatFormatting.BOLD)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, targetCmd))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                Component.literal("Click to run: ").append(Component.literal(targetCmd).withStyle(ChatFormatting.WHITE)))));
    }

    public static MutableComponent runCommandButton(String label, String cmd, ChatFormatting color) {
        return Component.literal(label).withStyle(Style.EMPTY
            .applyFormat(color)
            .applyFormat(ChatFormatting.BOLD)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                Component.literal("Click to run: ").append(Component.literal(cmd).withStyle(ChatFormatting.WHITE)))));
    }

    /**
     * A null name renders as a dim italic placeholder. Any other name, even an empty one, is shown
     * in quotes.
     */
    public static MutableComponent name(ServerSubLevel sub) {
        String n = sub.getName();
        if (n == null) {
            return Component.literal("<unnamed>").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
        }
        return Component.literal("\"" + n + "\"").withStyle(ChatFormatting.AQUA);
    }

    /**
     * Renders one indented row: the dimension, clickable UUID, name, plot coordinates, pose
     * position to two decimals, bounding-box extent per axis, and linear and angular speed as
     * vector lengths, followed by a [tp] button for '/shtreimel tp <uuid>'. Any throwable raised
     * while reading the sub-level yields a red row containing the throwable's text, so one failing
     * entry doesn't abort a whole listing.
     */
    public static MutableComponent subLevelLine(ResourceKey<Level> dim, ServerSubLevel sub) {
        try {
            Pose3dc pose = sub.logicalPose();
            Vector3dc p = pose.position();
            BoundingBox3dc bb = sub.boundingBox();
            UUID uuid = sub.getUniqueId();
            String tpCmd = "/shtreimel tp " + uuid;
            return Component.literal("  ")
                .append(Component.literal("[" + dim.location() + "] ").withStyle(ChatFormatting.DARK_AQUA))
                .append(clickableUuid(uuid))
                .append(Component.literal("  "))
                .append(name(sub))
                .append(Component.literal(String.format(Locale.ROOT,
                    "  plot=(%d,%d)  center=(%.2f,%.2f,%.2f)  bb=%.1fx%.1fx%.1f  spd=(%.2f,%.2f)  ",
                    sub.getPlot().plotPos.x, sub.getPlot().plotPos.z,
                    p.x(), p.y(), p.z(),
                    bb.maxX() - bb.minX(), bb.maxY() - bb.minY(), bb.maxZ() - bb.minZ(),
                    sub.latestLinearVelocity.length(), sub.latestAngularVelocity.length())).withStyle(ChatFormatting.GRAY))
                .append(tpButton(tpCmd, "[tp]"));
        } catch (Throwable t) {
            return Component.literal("  [render failed: " + t + "]").withStyle(ChatFormatting.RED);
        }
    }

    /**
     * Prints the components in x, y, z, w order with four decimals under Locale.ROOT.
     */
    public static String quaternionDescriptor(Quaterniondc q) {
        return String.format(Locale.ROOT, "(x=%.4f, y=%.4f, z=%.4f, w=%.4f)", q.x(), q.y(), q.z(), q.w());
    }
}
