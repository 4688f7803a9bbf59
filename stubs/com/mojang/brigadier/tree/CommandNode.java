// Stand-in for Mojang's Brigadier (not served by any registry here): one node of the command tree, a literal (type null) or an argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }
    public List<CommandNode<S>> getChildren() { return Collections.unmodifiableList(children); }

    /** Adds a child; a same-named literal already present is merged with it instead. */
    public void addChild(CommandNode<S> node) {
        for (CommandNode<S> old : children) {
            if (old.type == null && node.type == null && old.name.equals(node.name)) {
                if (node.command != null) old.command = node.command;
                for (CommandNode<S> grandchild : node.children) old.addChild(grandchild);
                return;
            }
        }
        children.add(node);
    }
}
