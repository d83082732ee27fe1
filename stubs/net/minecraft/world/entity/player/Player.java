// Stand-in for Minecraft, used only to build, test and run the mod here: any player.
package net.minecraft.world.entity.player;

public abstract class Player {
}
