// Stand-in for Minecraft's Style: colour, formats, click/hover events and insertion of a chat text.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class), null, null, null);
    private final @Nullable ChatFormatting color;
    private final Set<ChatFormatting> formats;
    private final @Nullable ClickEvent clickEvent;
    private final @Nullable HoverEvent hoverEvent;
    private final @Nullable String insertion;

    private Style(@Nullable ChatFormatting color, Set<ChatFormatting> formats, @Nullable ClickEvent click,
                  @Nullable HoverEvent hover, @Nullable String insertion) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = click;
        this.hoverEvent = hover;
        this.insertion = insertion;
    }

    public Style applyFormat(ChatFormatting format) {
        // RESET is taken as a colour here, while Minecraft's applyFormat returns EMPTY for it.
        if (!format.isFormat()) return new Style(format, formats, clickEvent, hoverEvent, insertion);
        EnumSet<ChatFormatting> f = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        f.add(format);
        return new Style(color, f, clickEvent, hoverEvent, insertion);
    }

    public Style withClickEvent(@Nullable ClickEvent e) { return new Style(color, formats, e, hoverEvent, insertion); }
    public Style withHoverEvent(@Nullable HoverEvent e) { return new Style(color, formats, clickEvent, e, insertion); }
    public Style withInsertion(@Nullable String s) { return new Style(color, formats, clickEvent, hoverEvent, s); }

    /** This style laid over {@code parent}: values set here win. */
    public Style applyTo(Style parent) {
        EnumSet<ChatFormatting> f = EnumSet.noneOf(ChatFormatting.class);
        f.addAll(parent.formats);
        f.addAll(formats);
        return new Style(color != null ? color : parent.color, f, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, insertion != null ? insertion : parent.insertion);
    }
}
