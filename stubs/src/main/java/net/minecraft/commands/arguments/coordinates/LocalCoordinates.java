// Stand-in for Minecraft's LocalCoordinates: ^left ^up ^forwards offsets along the source entity's facing.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record LocalCoordinates(double left, double up, double forwards) implements Coordinates {
    public static final SimpleCommandExceptionType ERROR_MIXED_TYPE =
            new SimpleCommandExceptionType(Component.literal("Cannot mix world & local coordinates (everything must either use ^ or not)"));

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Entity entity = source.getEntity();
        double yaw = Math.toRadians((entity == null ? 0 : entity.getYRot()) + 90.0F);
        double pitch = Math.toRadians(entity == null ? 0 : -entity.getXRot());
        double pitchUp = Math.toRadians((entity == null ? 0 : -entity.getXRot()) + 90.0F);
        // Unit vectors: where the entity looks, its "up", and its left (up x forward).
        double fx = Math.cos(yaw) * Math.cos(pitch), fy = Math.sin(pitch), fz = Math.sin(yaw) * Math.cos(pitch);
        double ux = Math.cos(yaw) * Math.cos(pitchUp), uy = Math.sin(pitchUp), uz = Math.sin(yaw) * Math.cos(pitchUp);
        double lx = -(fy * uz - fz * uy), ly = -(fz * ux - fx * uz), lz = -(fx * uy - fy * ux);
        Vec3 base = source.getPosition();
        return new Vec3(base.x + fx * forwards + ux * up + lx * left,
                base.y + fy * forwards + uy * up + ly * left,
                base.z + fz * forwards + uz * up + lz * left);
    }

    /** Reads "^a ^b ^c" (each number optional). */
    public static LocalCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double left = readAxis(reader, start);
        expectSeparator(reader, start);
        double up = readAxis(reader, start);
        expectSeparator(reader, start);
        double forwards = readAxis(reader, start);
        return new LocalCoordinates(left, up, forwards);
    }

    private static double readAxis(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead()) {
            reader.setCursor(start);
            throw BlockPosArgument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        if (reader.peek() != '^') {
            throw ERROR_MIXED_TYPE.createWithContext(reader);
        }
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
    }

    static void expectSeparator(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw BlockPosArgument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
    }
}
