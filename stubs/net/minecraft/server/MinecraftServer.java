// Stand-in for Minecraft, used only to build, test and run the mod here: the server's folders, players and ticks.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final File serverDir;
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    public MinecraftServer(File serverDir, Path worldDir) {
        this.serverDir = serverDir;
        this.worldDir = worldDir;
    }

    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public File m_6237_() { return serverDir; }

    public PlayerList m_6846_() { return playerList; }

    public int m_129921_() { return tickCount; }

    /** Runs the task right away, as the real server does on its own thread. */
    public void execute(Runnable task) { task.run(); }

    /** One tick: the count goes up, then ServerTickEvent is posted with phase START, then END. */
    public void tick() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}
