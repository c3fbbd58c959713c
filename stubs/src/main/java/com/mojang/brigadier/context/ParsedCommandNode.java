// Stand-in for Brigadier's ParsedCommandNode: a tree node matched by a span of the input.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
    public CommandNode<S> getNode() { return node; }
    public StringRange getRange() { return range; }
}
