/*
 * Runs the time-limit mod end to end: a test writes a config into a temporary folder or leaves it
 * out, builds a new mod object and MinecraftServer, posts ServerStartingEvent, then joins players,
 * ticks, and reads their messages, boss bars and the JSON files. Time moves only by ticks, twenty
 * to a second, so a one-minute limit runs out after 1200 ticks. The mod object is taken off the
 * shared static event bus before each restart and after each test, so no earlier instance hears
 * later events. Day counts live in world/timelimiter/<date>.json under the same folder, so they
 * carry across restarts within one test.
 */
package com.selnono.timelimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.BossEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.common.Mod;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the mod as the host does and drives it through the event bus. */
class TimeLimiterModTest {
    /**
     * The action-bar line a player is expected to get once the day's time is used up, in the
     * "where: text" form ServerPlayer records.
     */
    private static final String EXPIRED = "action bar: Tu tiempo de juego de hoy ha terminado. \u00a1Nos vemos ma\u00f1ana!";

    /**
     * Acts as the server folder: config/ holds the config and world/ the day files, so both
     * outlive restarts within one test.
     */
    @TempDir Path dir;
    /**
     * Every mod instance started in the test; unregistering one that is already gone does nothing,
     * as removeIf finds no handlers.
     */
    private final List<Object> mods = new ArrayList<>();
    private MinecraftServer server;

    @AfterEach
    void stopMods() { mods.forEach(MinecraftForge.EVENT_BUS::unregister); }

    /** Starts (or restarts) the server with that config file; null leaves the file as it is. */
    private void start(String config) throws IOException {
        // Drops the previous instance's handlers first; otherwise both instances would get every
        // tick and join event.
        stopMods();
        // With null, an existing file is kept, and if there is none the mod writes its defaults,
        // as loadWritesDefaultConfigAndDataFolder checks.
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/timelimiter.json"), config);
        }
        // The test never registers the mod, so it relies on the constructor putting this very
        // object on MinecraftForge.EVENT_BUS; stopMods can only remove handlers registered on it.
        mods.add(new TimeLimiterMod());
        // A new server starts again at tick 0 with no players, while the files under dir stay.
        server = new MinecraftServer(dir.toFile(), dir.resolve("world"));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    /**
     * Joins with the offline-mode UUID of that name, so one name keeps one saved count across
     * restarts.
     */
    private ServerPlayer join(String name) { return server.m_6846_().join(name); }

    private void tick(int n) { for (int i = 0; i < n; i++) server.tick(); }

    private boolean online(ServerPlayer p) { return server.m_6846_().m_11314_().contains(p); }

    /**
     * The mod's bar is taken to be the player's first.
     */
    private static ServerBossEvent bar(ServerPlayer p) { return p.getBossBars().get(0); }

    private Path dayFile() {
        // One file per day in the reset timezone, named by LocalDate's ISO form; the zone must
        // match the default that loadWritesDefaultConfigAndDataFolder asserts.
        return dir.resolve("world/timelimiter/" + LocalDate.now(ZoneId.of("America/Mexico_City")) + ".json");
    }

    /** The part of the bar's text that holds the time left. */
    private static MutableComponent timePart(ServerBossEvent bar) {
        // The bar's name is a parent part whose first appended part carries the time, so its style
        // holds timeColor.
        return (MutableComponent) ((MutableComponent) bar.getName()).getSiblings().get(0);
    }

    private int savedSeconds(String name) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(dayFile())).getAsJsonObject();
        // Under "players" the day file maps UUID strings to seconds played.
        return root.getAsJsonObject("players").get(PlayerList.offlineUuid(name).toString()).getAsInt();
    }

    @Test
    void loadWritesDefaultConfigAndDataFolder() throws IOException {
        // Checks that META-INF/mods.toml declares the same modId as the @Mod annotation.
        String modsToml = new String(getClass().getResourceAsStream("/META-INF/mods.toml").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(modsToml.contains("modId=\"" + TimeLimiterMod.class.getAnnotation(Mod.class).value() + "\""));

        start(null);
        String text = Files.readString(dir.resolve("config/timelimiter.json"));
        // The default file is pretty-printed with a two-space indent, and its keys keep insertion
        // order.
        assertTrue(text.contains("\n  \"dailyLimitMinutes\": 180,"), text);
        JsonObject config = JsonParser.parseString(text).getAsJsonObject();
        assertEquals(List.of("dailyLimitMinutes", "warnPercents", "reset", "messages", "bossbar", "perUserMinutes", "graceOnLoginSeconds"),
                List.copyOf(config.keySet()));
        assertEquals("America/Mexico_City", config.getAsJsonObject("reset").get("timezone").getAsString());
        assertEquals(7, config.getAsJsonObject("messages").size());
        assertTrue(Files.isDirectory(dir.resolve("world/timelimiter")));
    }

    @Test
    void joinShowsWelcomeAndBar() throws IOException {
        // 90 minutes reads as 1h 30m 0s; lowercase colour names select BLUE and AQUA.
        start("{\"dailyLimitMinutes\": 90, \"bossbar\": {\"color\": \"blue\", \"timeColor\": \"aqua\"}}");
        ServerPlayer p = join("Alice");
        assertEquals(List.of("chat: \u00a1Bienvenido! Te quedan 1h 30m 0s de juego para hoy."), p.received);
        ServerBossEvent bar = bar(p);
        assertEquals("Tienes 1h 30m 0s para jugar.", bar.getName().getString());
        assertEquals(ChatFormatting.AQUA, timePart(bar).getStyle().color());
        assertEquals(BossEvent.BossBarColor.BLUE, bar.getColor());
        assertEquals(1f, bar.getProgress());
    }

    @Test
    void playTimeWarnsThenDisconnects() throws IOException {
        start("{\"dailyLimitMinutes\": 1}");
        ServerPlayer p = join("Alice");
        // The first 19 ticks change nothing; the 20th completes a second and takes 60 s to 59 s.
        tick(19);
        assertEquals("Tienes 0h 1m 0s para jugar.", bar(p).getName().getString());
        tick(1);
        assertEquals("Tienes 0h 0m 59s para jugar.", bar(p).getName().getString());
        // 1200 ticks in all is 60 s, the whole limit, so the bar reads 0s and progress is 0.
        tick(1180);
        assertEquals("Tienes 0h 0m 0s para jugar.", bar(p).getName().getString());
        assertEquals(0f, bar(p).getProgress());
        // With the default percents the warnings come at 80% and 90% of 60 s, that is at 48 s and
        // 54 s.
        assertEquals(List.of("chat: [TimeLimiter] Llevas 0h 0m 48s de 0h 1m 0s (80%). Te queda poco tiempo hoy.",
                "chat: [TimeLimiter] Llevas 0h 0m 54s de 0h 1m 0s (90%). Te queda poco tiempo hoy."),
                p.received.stream().filter(l -> l.contains("Llevas")).toList());
        assertTrue(p.received.contains(EXPIRED));
        // The disconnect comes one second, 20 ticks, after the time runs out, not on the same
        // tick.
        tick(19);
        assertTrue(online(p));
        tick(1);
        assertFalse(online(p));
        assertEquals("\u00a7cEXPULSADO DEL SERVIDOR!\n\u00a77Has usado todo tu tiempo de juego por hoy.\n"
                + "\u00a77Vuelve ma\u00f1ana para seguir jugando.\n\n\u00a7eCREADO POR ADMINEJEMPLO UNICAMENTE",
                p.f_8906_.getDisconnectScreen().getString());
    }

    @Test
    void leaveDropsBarAndSavesCounts() throws IOException {
        start(null);
        ServerPlayer p = join("Alice");
        // 100 ticks is 5 s; leaving writes the count at once, before any minute has passed.
        tick(100);
        server.m_6846_().remove(p);
        assertTrue(p.getBossBars().isEmpty());
        assertEquals(5, savedSeconds("Alice"));
    }

    @Test
    void countsAreSavedEveryMinuteAndSurviveTheDailyReset() throws IOException {
        // Seeds today's file with 30 s for Alice, so a 3-minute limit shows 2m 30s left on join.
        Files.createDirectories(dayFile().getParent());
        Files.writeString(dayFile(), "{\"players\": {\"" + PlayerList.offlineUuid("Alice") + "\": 30}}");
        start("{\"dailyLimitMinutes\": 3}");
        ServerPlayer p = join("Alice");
        assertEquals("Tienes 0h 2m 30s para jugar.", bar(p).getName().getString());
        // The reset fires on the first tick: the player is told and the bar is full again.
        tick(1);
        assertTrue(p.received.contains("chat: Tu tiempo ha sido reiniciado a 0h 3m 0s."));
        assertEquals(1f, bar(p).getProgress());
        // After 1200 ticks in all, one minute, the file holds 30 + 60 = 90 s: the day's earlier
        // seconds stay saved although the bar was reset, and the reset is announced once.
        tick(1199);
        assertEquals(90, savedSeconds("Alice"));
        assertEquals(1, p.received.stream().filter(l -> l.contains("reiniciado")).count());
    }

    @Test
    void resetWaitsForResetTimeAndCountsUntilThenBelongToTheDayBefore() throws IOException {
        // The count sits in yesterday's file and the reset time is the last moment of the day, so
        // until then yesterday's 30 s still apply: 3h minus 30 s is 2h 59m 30s.
        Path yesterday = dayFile().resolveSibling(LocalDate.now(ZoneId.of("America/Mexico_City")).minusDays(1) + ".json");
        Files.createDirectories(yesterday.getParent());
        Files.writeString(yesterday, "{\"players\": {\"" + PlayerList.offlineUuid("Alice") + "\": 30}}");
        start("{\"reset\": {\"time\": \"23:59:59.999\"}}");
        ServerPlayer p = join("Alice");
        assertTrue(p.received.get(0).contains("Te quedan 2h 59m 30s"));
        tick(40);
        assertFalse(p.received.stream().anyMatch(l -> l.contains("reiniciado")));
    }

    @Test
    void limitComesFromUuidThenNameThenDailyLimit() throws IOException {
        // A dailyLimitMinutes of 0 means no limit. Alice has a UUID and a name entry and gets the
        // UUID's 2 min, Bob matches by name for 3 min, and Carol has no entry and falls back to
        // the unlimited daily limit.
        start("{\"dailyLimitMinutes\": 0, \"perUserMinutes\": {\"" + PlayerList.offlineUuid("Alice") + "\": 2, \"Alice\": 5, \"Bob\": 3}}");
        ServerPlayer alice = join("Alice"), bob = join("Bob"), carol = join("Carol");
        assertTrue(alice.received.get(0).contains("Te quedan 0h 2m 0s"));
        assertTrue(bob.received.get(0).contains("Te quedan 0h 3m 0s"));
        // 4000 ticks is 200 s, past 120 s and 180 s plus the one-second delay.
        tick(4000);
        assertFalse(online(alice));
        assertFalse(online(bob));
        assertTrue(online(carol));
        assertEquals("Tiempo ilimitado hoy.", bar(carol).getName().getString());
        assertEquals(1f, bar(carol).getProgress());
        assertFalse(carol.received.contains(EXPIRED));
    }

    @Test
    void warnPercentsStopAtTheFirstNonNumber() throws IOException {
        // "50" counts and "x" ends the list, so 70 is never warned; the 90% warning still comes.
        start("{\"dailyLimitMinutes\": 1, \"warnPercents\": [\"50\", \"x\", \"70\"]}");
        ServerPlayer p = join("Alice");
        tick(1200);
        assertEquals(List.of("(50%)", "(90%)"), p.received.stream()
                .filter(l -> l.contains("Llevas")).map(l -> l.replaceAll(".*(\\(\\d+%\\)).*", "$1")).toList());
    }

    @Test
    void disconnectScreenSplitsLinesAndLinksAddresses() throws IOException {
        // After JSON decoding the text holds a backslash followed by n, and a real newline; both
        // are expected to split lines.
        start("""
                {"dailyLimitMinutes": 1, "messages": {"timeExpiredScreen": "Bye\\\\nsee example.com/rules\\nvia http://x.org/a"}}""");
        ServerPlayer p = join("Alice");
        tick(1220);
        Component screen = p.f_8906_.getDisconnectScreen();
        assertEquals("Bye\nsee example.com/rules\nvia http://x.org/a", screen.getString());
        assertEquals(5, ((MutableComponent) screen).getSiblings().size(), "three lines and two line breaks");
        Map<String, Style> links = new HashMap<>();
        collectLinks(screen, links);
        assertEquals(Map.of(
                "example.com/rules", new Style(ChatFormatting.AQUA, true, new ClickEvent(ClickEvent.Action.OPEN_URL, "https://example.com/rules")),
                "http://x.org/a", new Style(ChatFormatting.AQUA, true, new ClickEvent(ClickEvent.Action.OPEN_URL, "http://x.org/a"))),
                links);
    }

    /**
     * Walks the parts depth first and keys each clickable part by its plain text.
     */
    private static void collectLinks(Component c, Map<String, Style> links) {
        MutableComponent part = (MutableComponent) c;
        if (part.getStyle().clickEvent() != null) links.put(part.getString(), part.getStyle());
        part.getSiblings().forEach(s -> collectLinks(s, links));
    }

    @Test
    void unknownColoursFallBack() throws IOException {
        start("{\"bossbar\": {\"color\": \"nope\", \"timeColor\": \"nope\"}}");
        ServerBossEvent bar = bar(join("Alice"));
        // Unknown names fall back to a red bar and yellow time text.
        assertEquals(BossEvent.BossBarColor.RED, bar.getColor());
        assertEquals(ChatFormatting.YELLOW, timePart(bar).getStyle().color());
    }

    @Test
    void configKeepsDefaultsForWhatItLacksOrCannotRead() throws IOException {
        // Only welcome is overridden; the unknown zone and the out-of-range time keep the
        // defaults, so the reset still fires on the first tick with its default message.
        start("{\"messages\": {\"welcome\": \"Hola %time%\"}, \"reset\": {\"timezone\": \"Mars/Base\", \"time\": \"25:99\"}}");
        ServerPlayer p = join("Alice");
        tick(1);
        assertEquals(List.of("chat: Hola 3h 0m 0s", "chat: Tu tiempo ha sido reiniciado a 3h 0m 0s."), p.received);

        // Unreadable JSON: the mod runs on defaults and leaves the broken file as it was.
        start("{not json");
        assertTrue(join("Bob").received.contains("chat: \u00a1Bienvenido! Te quedan 3h 0m 0s de juego para hoy."));
        assertEquals("{not json", Files.readString(dir.resolve("config/timelimiter.json")));
    }

    @Test
    void countsSurviveARestartAndAnOutOfTimePlayerIsDisconnectedAfterTheGrace() throws IOException {
        // Limit 60 s, with a 2 s grace after login.
        String config = "{\"dailyLimitMinutes\": 1, \"graceOnLoginSeconds\": 2}";
        start(config);
        ServerPlayer p = join("Alice");
        tick(100);
        server.m_6846_().remove(p);

        start(config);
        p = join("Alice");
        // 60 - 5 = 55 s left after the restart.
        assertTrue(p.received.get(0).contains("Te quedan 0h 0m 55s"));
        // 1120 ticks is 56 s: 55 s to run out plus the one-second delay before the disconnect.
        tick(1120);
        assertFalse(online(p));

        start(config);
        p = join("Alice");
        // A player with no time left gets the expired notice at once on login.
        assertEquals(List.of("chat: \u00a1Bienvenido! Te quedan 0h 0m 0s de juego para hoy.", EXPIRED), p.received);
        // The 2 s grace, 40 ticks, holds the disconnect off until the 40th tick.
        tick(39);
        assertTrue(online(p));
        tick(1);
        assertFalse(online(p));

        // With grace 0 the usual one-second delay still applies, so the player goes on the 20th
        // tick.
        start("{\"dailyLimitMinutes\": 1, \"graceOnLoginSeconds\": 0}");
        p = join("Alice");
        tick(19);
        assertTrue(online(p));
        tick(1);
        assertFalse(online(p));
    }
}
