// Stand-in for Minecraft, used only to build, test and run the mod here: a boss bar and the players it is shown to.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private Component name;
    private float progress = 1f;
    private final BossBarColor color;
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    /**
     * The overlay is ignored in this stub; Minecraft's bar keeps it.
     */
    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
    }

    // Darkened sky, boss music and fog: client effects, with nothing to show here.
    public void m_7006_(boolean darkenScreen) { }

    public void m_7003_(boolean playMusic) { }

    public void m_7005_(boolean createWorldFog) { }

    public void m_6543_(ServerPlayer player) {
        if (players.add(player)) player.bossBars.add(this);
    }

    public void m_6539_(ServerPlayer player) {
        if (players.remove(player)) player.bossBars.remove(this);
    }

    public void m_6456_(Component name) { this.name = name; }

    public void m_142711_(float progress) { this.progress = progress; }

    public Component getName() { return name; }

    public float getProgress() { return progress; }

    public BossBarColor getColor() { return color; }
}
