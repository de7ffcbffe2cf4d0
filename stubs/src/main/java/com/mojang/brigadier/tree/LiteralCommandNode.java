// Stand-in for Brigadier's LiteralCommandNode: a word of the command tree with its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class LiteralCommandNode<S> {
    private final String literal;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        this.literal = literal;
        this.command = command;
        this.requirement = requirement;
    }

    public String getLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public LiteralCommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child; one with the same word is merged into the existing one. */
    public void addChild(LiteralCommandNode<S> node) {
        LiteralCommandNode<S> old = children.putIfAbsent(node.literal, node);
        if (old != null) {
            if (node.command != null) {
                old.command = node.command;
            }
            node.children.values().forEach(old::addChild);
        }
    }
}
