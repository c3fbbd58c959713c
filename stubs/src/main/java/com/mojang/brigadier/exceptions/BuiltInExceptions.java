// Stand-in for Brigadier's built-in exception kinds (reader, argument range and dispatcher errors), with their texts.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Brigadier exposes these through getters, with two-value kinds as Dynamic2CommandExceptionType;
 * here all are public fields of one varargs type.
 */
public final class BuiltInExceptions {
    public static final DynamicCommandExceptionType INTEGER_TOO_LOW = format("Integer must not be less than %s, found %s");
    public static final DynamicCommandExceptionType INTEGER_TOO_HIGH = format("Integer must not be more than %s, found %s");
    public static final SimpleCommandExceptionType READER_EXPECTED_INT = simple("Expected integer");
    public static final DynamicCommandExceptionType READER_INVALID_INT = format("Invalid integer '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE = simple("Expected double");
    public static final DynamicCommandExceptionType READER_INVALID_DOUBLE = format("Invalid double '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_START_OF_QUOTE = simple("Expected quote to start a string");
    public static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    public static final DynamicCommandExceptionType READER_INVALID_ESCAPE = format("Invalid escape sequence '\\%s' in quoted string");
    public static final DynamicCommandExceptionType LITERAL_INCORRECT = format("Expected literal %s");
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = simple("Unknown command");
    public static final SimpleCommandExceptionType DISPATCHER_INCOMPLETE_COMMAND = simple("Unknown or incomplete command, see below for error");
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    public static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");

    private BuiltInExceptions() {}

    public static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    public static DynamicCommandExceptionType format(String pattern) {
        return new DynamicCommandExceptionType(args -> new LiteralMessage(String.format(pattern, args)));
    }
}
