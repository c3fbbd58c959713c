// Stand-in for Minecraft's WorldCoordinate: one axis, absolute or relative (~) to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record WorldCoordinate(boolean relative, double value) {
    public double get(double base) {
        return relative ? base + value : value;
    }

    /** Reads "~", "~offset" or an integer. */
    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') {
            throw LocalCoordinates.ERROR_MIXED_TYPE.createWithContext(reader);
        }
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            return new WorldCoordinate(true, offset);
        }
        return new WorldCoordinate(false, reader.readInt());
    }
}
