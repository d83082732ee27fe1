// Stand-in for Minecraft, used only to build, test and run the mod here: the chat colours.
package net.minecraft;

public enum ChatFormatting {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY,
    DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE;

    /** The colour of that name, or null when there is none. */
    public static ChatFormatting m_126657_(String name) {
        // This matches only the exact upper-case constant name; Minecraft's lookup by name ignores
        // case.
        for (ChatFormatting f : values()) if (f.name().equals(name)) return f;
        return null;
    }
}
