// Stand-in for the host: Brigadier's dispatcher. Registers literal trees and runs a typed line
// word by word; a node whose requirement the source fails is treated as absent.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        Map<String, LiteralArgumentBuilder<S>> level = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : line.trim().split("\\s+")) {
            node = level.get(word);
            if (node == null || !node.getRequirement().test(source)) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + line);
            }
            level = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
