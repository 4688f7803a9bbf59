// Stand-in for Minecraft 1.20.1 (not served by any registry here): a chat style; only its click event is kept.
package net.minecraft.network.chat;

public class Style {
    public static final Style EMPTY = new Style(null);

    private final ClickEvent clickEvent;

    private Style(ClickEvent clickEvent) { this.clickEvent = clickEvent; }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) { return new Style(event); }

    public ClickEvent getClickEvent() { return clickEvent; }
}
