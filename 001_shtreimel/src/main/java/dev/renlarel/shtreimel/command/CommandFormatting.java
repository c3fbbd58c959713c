/*
 * Builds the styled chat components that the shtreimel subcommands put together into their
 * replies: threshold-colored numbers, clickable UUIDs and buttons, plain labels, and a one-line
 * sub-level summary. Every method is static and returns a new component or string, so the class
 * holds no state and its methods can be called in any order. The clickable pieces attach click and
 * hover events, so a reader can run follow-up commands such as info or tp, or copy text, straight
 * from chat. subLevelLine combines several of the other helpers into one listing row.
 */
package dev.renlarel.shtreimel.command;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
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

/** Shared chat-component helpers for subcommands. No behavior, just colors and layout. */
public final class CommandFormatting {

    /**
     * Private constructor so this holder of static helpers cannot be instantiated.
     */
    private CommandFormatting() {}

    /**
     * Picks a color from two thresholds: below 30 is green, 30 to 69 is yellow, and 70 or more is
     * red. For example, 29 is green, 30 is yellow and 70 is red, and any negative score falls into
     * green.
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
     * Uses the same three bands as suspectScore, with thresholds at 0.3 and 0.7. NaN fails both
     * comparisons and so falls through to red.
     */
    public static MutableComponent loadIndex(double value) {
        ChatFormatting color;
        if (value < 0.3) {
            color = ChatFormatting.GREEN;
        } else if (value < 0.7) {
            color = ChatFormatting.YELLOW;
        } else {
            color = ChatFormatting.RED;
        }
        // The band is chosen before rounding, so 0.69999 is shown as "0.7000" but colored yellow.
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale is.
        return Component.literal(String.format(Locale.ROOT, "%.4f", value)).withStyle(color);
    }

    /**
     * Click-to-info UUID with hover and insertion on Shift-click.
     * Click: runs {@code /shtreimel info <uuid>}
     * Shift-click: {@code insertion} writes the UUID into the chat box
     */
    public static MutableComponent clickableUuid(UUID uuid) {
        // The same string is used as the shown text, the command argument and the shift-click
        // insertion, so all three always agree.
        String str = uuid.toString();
        String cmd = "/shtreimel info " + str;
        // The hover text shows the exact command the click will run, so the reader sees it before
        // clicking.
        return Component.literal(str).withStyle(
                Style.EMPTY
                        .applyFormat(ChatFormatting.AQUA)
                        .applyFormat(ChatFormatting.UNDERLINE)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                        .withInsertion(str)
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Click: ")
                                        .append(Component.literal(cmd).withStyle(ChatFormatting.WHITE))
                                        .append(Component.literal("\nShift-click: insert UUID into chat box")))));
    }

    /** Copy-to-clipboard chat chip — clicking writes {@code display} into the player's clipboard. */
    public static MutableComponent copyable(String display) {
        // The same string is both the visible text and the clipboard payload, so what the player
        // copies is exactly what they see.
        return Component.literal(display).withStyle(
                Style.EMPTY
                        .applyFormat(ChatFormatting.GRAY)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, display))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to copy"))));
    }

    /** Click-to-teleport chat chip that runs {@code cmd} when clicked. */
    public static MutableComponent tpButton(String cmd, String label) {
        // cmd is run as given. Note that the parameter order here is (cmd, label), the reverse of
        // runCommandButton's (label, cmd).
        return Component.literal(label).withStyle(
                Style.EMPTY
                        .applyFormat(ChatFormatting.GREEN)
                        .applyFormat(ChatFormatting.BOLD)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Click to run: ").append(Component.literal(cmd).withStyle(ChatFormatting.WHITE)))));
    }

    /** Label-styled chat chip that runs {@code cmd} when clicked. */
    public static MutableComponent runCommandButton(String label, String cmd, ChatFormatting color) {
        // The caller's color is applied first and BOLD is added on top of it. The hover repeats
        // cmd so the reader can see what a click runs.
        return Component.literal(label).withStyle(
                Style.EMPTY
                        .applyFormat(color)
                        .applyFormat(ChatFormatting.BOLD)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Click to run: ").append(Component.literal(cmd).withStyle(ChatFormatting.WHITE)))));
    }

    /** Colored dimension-id chip. */
    public static MutableComponent dim(ResourceKey<Level> dim) {
        // Shows the full namespaced location of the dimension key, for example
        // minecraft:overworld.
        return Component.literal(dim.location().toString()).withStyle(ChatFormatting.GOLD);
    }

    public static MutableComponent header(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    public static MutableComponent label(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }

    public static MutableComponent value(String text) {
        return Component.literal(text).withStyle(ChatFormatting.WHITE);
    }

    /**
     * A null name is shown as an italic dark-gray "<unnamed>" rather than the text "null". A
     * non-null name is wrapped in double quotes so that leading or trailing spaces stay visible.
     */
    public static MutableComponent name(ServerSubLevel sl) {
        String n = sl.getName();
        if (n == null) {
            return Component.literal("<unnamed>").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
        }
        return Component.literal("\"" + n + "\"").withStyle(ChatFormatting.AQUA);
    }

    /** One row of a sub-level listing — a clickable UUID plus short metrics. */
    public static MutableComponent subLevelLine(ResourceKey<Level> dim, ServerSubLevel sl) {
        // Any Throwable raised while reading the sub-level's pose, bounds, plot or velocities
        // becomes a red single-line placeholder holding the throwable's text. One bad entry
        // therefore cannot abort a whole listing.
        try {
            Vector3dc position = sl.logicalPose().position();
            BoundingBox3dc bounds = sl.boundingBox();
            UUID u = sl.getUniqueId();
            // The extent on each axis is max minus min. For example, minX 10 and maxX 13.5 give
            // 3.5, which is printed as "3.5".
            double bbX = bounds.maxX() - bounds.minX();
            double bbY = bounds.maxY() - bounds.minY();
            double bbZ = bounds.maxZ() - bounds.minZ();
            // Row order is: indent, dimension tag, clickable UUID, name, gray metrics, then a tp
            // button. spd shows the magnitudes of the linear and angular velocity vectors, not
            // their components.
            return Component.literal("  ")
                    .append(Component.literal("[" + dim.location() + "] ").withStyle(ChatFormatting.DARK_AQUA))
                    .append(clickableUuid(u))
                    .append(Component.literal("  "))
                    .append(name(sl))
                    .append(Component.literal(String.format(Locale.ROOT,
                            "  plot=(%d,%d)  center=(%.2f,%.2f,%.2f)  bb=%.1fx%.1fx%.1f  spd=(%.2f,%.2f)  ",
                            sl.getPlot().plotPos.x, sl.getPlot().plotPos.z,
                            position.x(), position.y(), position.z(),
                            bbX, bbY, bbZ,
                            sl.latestLinearVelocity.length(), sl.latestAngularVelocity.length()))
                            .withStyle(ChatFormatting.GRAY))
                    .append(tpButton("/shtreimel tp " + u, "[tp]"));
        } catch (Throwable t) {
            return Component.literal("  [render failed: " + t + "]").withStyle(ChatFormatting.RED);
        }
    }

    /** Human-friendly one-line quaternion summary. */
    public static String quaternionDescriptor(Quaterniondc q) {
        // Four decimals with Locale.ROOT, printed in x, y, z, w order.
        return String.format(Locale.ROOT, "(x=%.4f, y=%.4f, z=%.4f, w=%.4f)",
                q.x(), q.y(), q.z(), q.w());
    }
}
