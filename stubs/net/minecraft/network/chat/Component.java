// Stand-in for Minecraft 1.20.1 (not served by any registry here): a chat text.
package net.minecraft.network.chat;

public interface Component {
    /** A literal text component. */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    /** The whole text, its appended parts included. */
    String getString();
}
