// Stand-in for Minecraft, used only to build, test and run the mod here: a piece of chat text.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text of this part and of the parts appended to it. */
    String getString();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    static MutableComponent m_237119_() { return new MutableComponent(""); }
}
