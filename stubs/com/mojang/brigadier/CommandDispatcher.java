// Stand-in for Mojang's Brigadier (not served by any registry here): holds the command tree, parses a line against it and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match;
        try {
            // Runs of spaces, leading ones too, are skipped here and after every word; real
            // Brigadier wants exactly one space between arguments.
            match = walk(root, input, skip(input, 0), source, new HashMap<>());
        } catch (Fail fail) {
            throw fail.error;
        }
        return match.node().getCommand().run(new CommandContext<>(source, match.args()));
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> args) {}

    /** A parse failure and where in the line it happened; the furthest one wins when branches compete. */
    private static final class Fail extends Exception {
        final int at;
        final CommandSyntaxException error;

        Fail(int at, CommandSyntaxException error) {
            super(null, null, false, false);
            this.at = at;
            this.error = error;
        }
    }

    private Match<S> walk(CommandNode<S> node, String in, int pos, S src, Map<String, Object> args) throws Fail {
        if (pos >= in.length()) {
            if (node.getCommand() != null) return new Match<>(node, args);
            throw fail("Unknown or incomplete command", in, pos);
        }
        int end = in.indexOf(' ', pos);
        if (end < 0) end = in.length();
        String word = in.substring(pos, end);
        for (CommandNode<S> child : node.getChildren())
            if (child.getType() == null && child.getName().equals(word) && child.canUse(src))
                return walk(child, in, skip(in, end), src, args);
        Fail best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null || !child.canUse(src)) continue;
            // An argument gets one space-delimited word here, or the rest of the line when greedy;
            // in real Brigadier the argument type reads the line itself and chooses how far.
            int stop = child.getType().greedy() ? in.length() : end;
            Fail failed;
            try {
                Map<String, Object> next = new HashMap<>(args);
                next.put(child.getName(), child.getType().parse(in.substring(pos, stop)));
                return walk(child, in, skip(in, stop), src, next);
            } catch (CommandSyntaxException e) {
                failed = new Fail(pos, e);
            } catch (Fail f) {
                failed = f;
            }
            if (best == null || failed.at > best.at) best = failed;
        }
        if (best != null) throw best;
        throw fail(node.getCommand() != null ? "Incorrect argument for command" : "Unknown or incomplete command", in, pos);
    }

    private static Fail fail(String message, String in, int pos) { return new Fail(pos, new CommandSyntaxException(message + " at position " + pos + ": " + in.substring(0, pos) + "<--[HERE]")); }

    private static int skip(String in, int pos) {
        while (pos < in.length() && in.charAt(pos) == ' ') pos++;
        return pos;
    }
}
