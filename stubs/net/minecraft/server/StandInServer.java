// Stand-in for a Forge dedicated server, used only to run the mod here: it loads the mod named in
// its argument, runs in run/ (world run/world) and takes commands from standard input:
// join NAME, leave NAME, tick N, list, stop.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.common.Mod;

public class StandInServer {
    public static void main(String[] args) throws Exception {
        Class<?> modClass = Class.forName(args[0]);
        String modId = modClass.getAnnotation(Mod.class).value();
        if (!listedInModsToml(modId)) throw new IllegalStateException("No META-INF/mods.toml lists modId " + modId);
        modClass.getConstructor().newInstance();

        // Unlike a real dedicated server, no world is loaded or generated; run/world is only a
        // path handed to the server for the mod's files.
        MinecraftServer server = new MinecraftServer(new File("run"), Path.of("run", "world"));
        // Only ServerStartingEvent is posted; a Forge server also posts about-to-start and started
        // events, and stopping and stopped events at shutdown, none of which come here.
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "join" -> server.m_6846_().join(arg);
                case "leave" -> {
                    ServerPlayer player = server.m_6846_().m_11259_(PlayerList.offlineUuid(arg));
                    if (player != null) server.m_6846_().remove(player); else System.out.println("No player " + arg);
                }
                case "tick" -> { for (int i = Integer.parseInt(arg); i > 0; i--) server.tick(); }
                case "list" -> {
                    for (ServerPlayer p : server.m_6846_().m_11314_()) {
                        System.out.println(p.m_36316_().getName() + " online" + (p.getBossBars().isEmpty() ? ", no bar" : ""));
                        for (ServerBossEvent bar : p.getBossBars())
                            System.out.printf(Locale.ROOT, "  bar: %s (%.2f)%n", bar.getName().getString(), bar.getProgress());
                    }
                }
                case "" -> { }
                default -> System.out.println("Commands: join NAME, leave NAME, tick N, list, stop");
            }
        }
        // A shutdown disconnects every player.
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) server.m_6846_().remove(p);
    }

    private static boolean listedInModsToml(String modId) throws Exception {
        Pattern entry = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"" + Pattern.quote(modId) + "\"");
        for (URL url : Collections.list(StandInServer.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            try (InputStream s = url.openStream()) {
                if (entry.matcher(new String(s.readAllBytes(), StandardCharsets.UTF_8)).find()) return true;
            }
        }
        return false;
    }
}
