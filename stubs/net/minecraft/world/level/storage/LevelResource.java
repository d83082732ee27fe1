// Stand-in for Minecraft, used only to build, test and run the mod here: a place in the world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource f_78182_ = new LevelResource(".");
}
