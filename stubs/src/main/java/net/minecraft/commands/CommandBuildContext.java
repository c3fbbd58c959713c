// Stand-in for Minecraft's CommandBuildContext: registry access handed to command registration (holds nothing here).
package net.minecraft.commands;

public interface CommandBuildContext {
    static CommandBuildContext simple() {
        return new CommandBuildContext() {};
    }
}
