// Stand-in for Minecraft, used only to build, test and run the mod here: what clicking a text does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action { OPEN_URL }
}
