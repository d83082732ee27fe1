// Stand-in for Minecraft, used only to build, test and run the mod here: a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private Component disconnectScreen;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Shows the player that screen and closes the connection, which takes the player off the server. */
    public void m_9942_(Component screen) {
        disconnectScreen = screen;
        player.receive("disconnected", screen);
        server.m_6846_().remove(player);
    }

    public Component getDisconnectScreen() { return disconnectScreen; }
}
