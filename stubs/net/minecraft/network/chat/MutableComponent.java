// Stand-in for Minecraft, used only to build, test and run the mod here: text with a style and appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) { this.text = text; }

    public MutableComponent m_7220_(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting colour) {
        style = style.m_131140_(colour);
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public List<Component> getSiblings() { return siblings; }

    public Style getStyle() { return style; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component part : siblings) sb.append(part.getString());
        return sb.toString();
    }
}
