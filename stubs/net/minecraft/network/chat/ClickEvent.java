// Stand-in for Minecraft 1.20.1 (not served by any registry here): what clicking a chat text does.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action { RUN_COMMAND }

    private final String value;

    /** Every click event here runs a command. */
    public ClickEvent(Action action, String value) { this.value = value; }

    public String getValue() { return value; }
}
