// Stand-in for Brigadier's DynamicCommandExceptionType: an error kind whose message is built from arguments.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

import java.util.function.Function;

public class DynamicCommandExceptionType {
    private final Function<Object[], Message> function;

    public DynamicCommandExceptionType(Function<Object[], Message> function) {
        this.function = function;
    }

    /**
     * Brigadier's create takes a single argument; this stub passes every argument to the function
     * as one array.
     */
    public CommandSyntaxException create(Object... args) {
        return new CommandSyntaxException(function.apply(args));
    }

    public CommandSyntaxException createWithContext(StringReader reader, Object... args) {
        return new CommandSyntaxException(function.apply(args), reader.getString(), reader.getCursor());
    }
}
