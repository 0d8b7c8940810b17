// Stand-in for the host: who runs a command, with a permission level; answers go to an output.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final String name;
    private final int permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(String name, int permissionLevel, Consumer<String> output) {
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get().getString());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        output.accept(message.getString());
    }

    /** getTextName */
    public String m_81368_() {
        return name;
    }
}
