// Stand-in for Minecraft, used only to build, test and run the mod here: the boss bar's looks.
package net.minecraft.world;

public abstract class BossEvent {
    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS }
}
