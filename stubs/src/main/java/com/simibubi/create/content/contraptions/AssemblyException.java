// Stand-in for Create's AssemblyException: a checked failure to assemble or disassemble, with a message for the player.
package com.simibubi.create.content.contraptions;

import net.minecraft.network.chat.Component;

public class AssemblyException extends Exception {
    public AssemblyException(Component component) {
        super(component.getString());
    }
}
