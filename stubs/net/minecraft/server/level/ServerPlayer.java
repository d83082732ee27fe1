// Stand-in for Minecraft, used only to build, test and run the mod here: a player on the server.
// What the player gets is printed with the player's name and kept in received.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final GameProfile profile;
    public ServerGamePacketListenerImpl f_8906_;
    public final List<String> received = new ArrayList<>();
    final List<ServerBossEvent> bossBars = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        this.profile = profile;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public UUID m_20148_() { return profile.id(); }

    public GameProfile m_36316_() { return profile; }

    public void m_213846_(Component message) { receive("chat", message); }

    public void m_5661_(Component message, boolean actionBar) { receive(actionBar ? "action bar" : "chat", message); }

    public List<ServerBossEvent> getBossBars() { return bossBars; }

    public void receive(String where, Component message) {
        String line = where + ": " + message.getString().replace("\n", " | ");
        received.add(line);
        System.out.println(profile.getName() + " " + line);
    }
}
