// Stand-in for Minecraft, used only to build, test and run the mod here: the colour, underline and click of a text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, Boolean underlined, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style m_131140_(ChatFormatting colour) { return new Style(colour, underlined, clickEvent); }

    public Style m_131162_(Boolean underline) { return new Style(color, underline, clickEvent); }

    public Style m_131142_(ClickEvent click) { return new Style(color, underlined, click); }
}
