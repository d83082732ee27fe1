/*
 * Enforces a daily play-time limit per player on a Forge server, counting one second for each
 * online player every 20 server ticks. Forge events drive all of it. Startup loads the JSON config
 * and the current day's counts. Login and logout show or remove each player's boss bar. The
 * end-of-tick handler rolls the day over at the reset time, runs pending kicks, counts seconds,
 * warns players and schedules a kick once the limit is reached. The shared secondsToday map is
 * written to a JSON file per date in the world folder on logout, at rollover and when the value of
 * m_129921_ is a multiple of 1200.
 */
package com.selnono.timelimiter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("timelimiter")
public class TimeLimiterMod {

    public TimeLimiterMod() {
        // Registering the instance is what lets the @SubscribeEvent methods below receive server,
        // player and tick events; without it nothing is counted.
        MinecraftForge.EVENT_BUS.register(this);
    }

    // ====== Config ======
    private static class Config {
        /**
         * A limit of zero or less means unlimited: every caller multiplies by 60 and treats a
         * result of zero or less as no limit.
         */
        public int dailyLimitMinutes = 180;
        /**
         * Kept as strings and parsed again every counted second; only the first two values produce
         * chat warnings.
         */
        public List<String> warnPercents = Arrays.asList("80","90","100");
        public ResetCfg reset = new ResetCfg();
        public MsgCfg messages = new MsgCfg();
        public BarCfg bossbar = new BarCfg();
        /**
         * Keys are matched first as a UUID string, then as a player name, by getLimitMinutesFor.
         */
        public Map<String,Integer> perUserMinutes = new HashMap<>();
        /**
         * Converted to ticks at login and never below 20 ticks; with the default of 10 the kick
         * comes 200 ticks after joining.
         */
        public int graceOnLoginSeconds = 10;
    }
    private static class ResetCfg { String time = "00:00"; String timezone = "America/Mexico_City"; }
    private static class MsgCfg {
        String timeExpired = "Tu tiempo de juego de hoy ha terminado. \u00a1Nos vemos ma\u00f1ana!";
        String welcome = "\u00a1Bienvenido! Te quedan %time% de juego para hoy.";
        String timeAdded = "Se han a\u00f1adido %time% a tu sesi\u00f3n.";
        String timeRemoved = "Se han descontado %time% de tu sesi\u00f3n.";
        String timeReset = "Tu tiempo ha sido reiniciado a %time%.";
        String paused = "\u2728 Tu tiempo est\u00e1 actualmente en pausa.";
        String timeExpiredScreen = "\u00a7cEXPULSADO DEL SERVIDOR!\n\u00a77Has usado todo tu tiempo de juego por hoy.\n\u00a77Vuelve ma\u00f1ana para seguir jugando.\n\n\u00a7eCREADO POR ADMINEJEMPLO UNICAMENTE";
    }
    private static class BarCfg { String message = "Tienes %time% para jugar."; String color = "RED"; String timeColor = "YELLOW"; }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ====== Estado ======
    private MinecraftServer server;
    private Config config = new Config();
    /**
     * Seconds played in the counting day named by currentDate, keyed by player UUID; it is the
     * only data saved to the day files.
     */
    private final Map<UUID, Integer> secondsToday = new HashMap<>();
    private final Map<UUID, ServerBossEvent> bars = new HashMap<>();
    /**
     * Ticks left before each scheduled kick; onServerTick counts every entry down by one per tick.
     */
    private final Map<UUID, Integer> pendingKickTicks = new HashMap<>();

    private ZoneId zoneId = ZoneId.systemDefault();
    private LocalTime resetTime = LocalTime.MIDNIGHT;
    /**
     * The date whose day file the in-memory counts belong to; it can be yesterday's date while the
     * reset time has not yet passed.
     */
    private LocalDate currentDate = LocalDate.now(ZoneId.systemDefault());
    /**
     * Used by the tick handler so that the rollover runs at most once per calendar date.
     */
    private LocalDate lastResetDate = currentDate.minusDays(1);

    private int tickCounter = 0;

    private Path configPath;
    private Path dataDir;

    // ====== Inicio ======
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent e) {
        this.server = e.getServer();
        // The world folder holds the daily count files, so each world keeps its own counts, while
        // the config sits under the server's config folder.
        Path worldRoot = server.m_129843_(LevelResource.f_78182_);
        dataDir = worldRoot.resolve("timelimiter");
        configPath = server.m_6237_().toPath().resolve("config").resolve("timelimiter.json");
        try {
            Files.createDirectories(dataDir);
            Files.createDirectories(configPath.getParent());
        } catch (IOException ex) {
            System.err.println("[TimeLimiter] No pude crear carpetas: " + ex.getMessage());
        }
        // Order matters: the config must be loaded before applyResetConfig reads its timezone and
        // reset time, and both must be set before the day file is chosen.
        loadConfig();
        applyResetConfig();
        // Before today's reset time the counts still belong to the day of the last reset.
        ZonedDateTime nowZ = ZonedDateTime.now(zoneId);
        // Example: with a reset at 06:00 and a start at 03:00 on the 10th, counts load from the
        // file for the 9th.
        currentDate = nowZ.toLocalTime().isBefore(resetTime) ? nowZ.toLocalDate().minusDays(1) : nowZ.toLocalDate();
        loadDayFile(currentDate);
        System.out.println("[TimeLimiter] Mod cargado correctamente!");
    }

    private void applyResetConfig() {
        // An unknown zone id or a bad time string falls back to the system zone or midnight
        // instead of stopping startup.
        try { zoneId = ZoneId.of(config.reset.timezone); } catch (Exception ignored) { zoneId = ZoneId.systemDefault(); }
        try { resetTime = LocalTime.parse(config.reset.time); } catch (Exception ignored) { resetTime = LocalTime.MIDNIGHT; }
        currentDate = LocalDate.now(zoneId);
        // Starting one day back makes the tick handler's rollover check pass on the first tick
        // after today's reset time.
        lastResetDate = currentDate.minusDays(1);
    }

    // ====== Jugadores ======
    @SubscribeEvent
public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent e) {
    if (!(e.getEntity() instanceof ServerPlayer sp)) return;
    UUID id = sp.m_20148_();
    // Puts a zero entry so the later get calls never unbox null; an existing count from earlier
    // today is kept, so relogging does not refresh the time.
    secondsToday.putIfAbsent(id, 0);

    int limitSecs = getLimitMinutesFor(sp) * 60;
    updateBar(sp, secondsToday.get(id), limitSecs);

    int remaining = limitSecs <= 0
            ? Integer.MAX_VALUE
            : Math.max(0, limitSecs - secondsToday.get(id));
    sp.m_213846_(Component.m_237113_(config.messages.welcome.replace("%time%", limitSecs <= 0 ? "tiempo ilimitado" : formatHMS(remaining))));

    // Si ya está agotado al entrar, mostrar y programar kick con gracia
    if (limitSecs > 0 && secondsToday.get(id) >= limitSecs) {
        sp.m_5661_(Component.m_237113_(config.messages.timeExpired), true);
        // The player may join, see the message and the full bar, and is kicked only when this
        // countdown reaches zero in onServerTick.
        pendingKickTicks.put(id, Math.max(20, config.graceOnLoginSeconds * 20));
    }
}


    @SubscribeEvent
public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent e) {
    if (!(e.getEntity() instanceof ServerPlayer sp)) return;
    removeBar(sp);
    // Dropping the pending kick stops a later tick from acting on a player who has already left;
    // the seconds count stays in memory.
    pendingKickTicks.remove(sp.m_20148_());
    saveDayFile(currentDate);
}


    // ====== Loop principal ======
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent ev) {
    // The handler runs only in the END phase, so each server tick is counted once.
    if (ev.phase != TickEvent.Phase.END) return;
    if (server == null) return;

    // Reset diario
    ZonedDateTime nowZ = ZonedDateTime.now(zoneId);
    ZonedDateTime todayReset = nowZ.toLocalDate().atTime(resetTime).atZone(zoneId);
    // Strictly after the reset instant, and once per date. Example: with a midnight reset, the
    // first tick after 00:00 on the 11th saves the file for the 10th, switches to the 11th, clears
    // the counts, then loads any file already saved for the 11th.
    if (nowZ.isAfter(todayReset) && !lastResetDate.equals(nowZ.toLocalDate())) {
        // The old day is saved before the counts are cleared; reversing these steps would lose the
        // previous day's totals.
        saveDayFile(currentDate);
        currentDate = nowZ.toLocalDate();
        lastResetDate = currentDate;
        secondsToday.clear();
        loadDayFile(currentDate);
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            int limitSecs = getLimitMinutesFor(sp) * 60;
            updateBar(sp, 0, limitSecs);
            sp.m_213846_(Component.m_237113_(
                    config.messages.timeReset.replace("%time%", limitSecs <= 0 ? "tiempo ilimitado" : formatHMS(limitSecs))
            ));
        }
    }

    // ===== expulsiones pendientes (cada tick) =====
    if (!pendingKickTicks.isEmpty()) {
        // recoger IDs a expulsar este tick
        List<UUID> doKick = new ArrayList<>();
        // Loops over a copy of the entries so the map can be updated or removed from inside the
        // loop.
        for (Map.Entry<UUID,Integer> entry : new ArrayList<>(pendingKickTicks.entrySet())) {
            int left = entry.getValue() - 1;
            if (left <= 0) {
                doKick.add(entry.getKey());
            } else {
                pendingKickTicks.put(entry.getKey(), left);
            }
        }
        for (UUID id : doKick) {
            // The player is looked up again by UUID, so a kick for someone who has gone offline is
            // dropped without error.
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp != null && sp.f_8906_ != null) {
                sp.m_5661_(Component.m_237113_(config.messages.timeExpired), true);
                Component screen = buildKickScreen(config.messages.timeExpiredScreen);
                // The disconnect is handed to server.execute rather than run inside the countdown
                // loop; any Throwable is ignored, and the finally block still hides the bar.
                server.execute(() -> {
                    try {
                        if (sp.f_8906_ != null) {
                            // desconectar con pantalla personalizada
                            sp.f_8906_.m_9942_(screen);
                        }
                    } catch (Throwable ignored) {
                    
                    } finally {
                        removeBar(sp);
                    }
                });
            }
            // Removed whether or not the player was found, so each scheduled kick is attempted
            // once.
            pendingKickTicks.remove(id);
        }
    }

    // ===== cada 1s =====
    tickCounter++;
    // Seconds are derived from ticks: 20 handler calls add one second to every online player.
    if (tickCounter < 20) return;
    tickCounter = 0;

    // Parse warnings
    int warn1 = 80, warn2 = 90, warn3 = 100;
    // A non-numeric entry stops the parsing at that entry, and the warnings not yet read keep
    // their defaults of 80 and 90.
    try{
        if(config.warnPercents.size()>=1) warn1 = Integer.parseInt(config.warnPercents.get(0));
        if(config.warnPercents.size()>=2) warn2 = Integer.parseInt(config.warnPercents.get(1));
        if(config.warnPercents.size()>=3) warn3 = Integer.parseInt(config.warnPercents.get(2));
    }catch(NumberFormatException ignored){}

    for (ServerPlayer sp : server.m_6846_().m_11314_()) {
        UUID id = sp.m_20148_();
        // Players with no entry yet start from zero, so the count after this line is at least one.
        int secs = secondsToday.getOrDefault(id, 0) + 1;
        secondsToday.put(id, secs);

        int limitSecs = getLimitMinutesFor(sp) * 60;
        // Unlimited players get the bar with 0 used and 0 limit, which shows the unlimited text
        // and full progress.
        if (limitSecs > 0) updateBar(sp, secs, limitSecs); else updateBar(sp, 0, 0);

       // Avisos
if (limitSecs > 0) {
    // Example: 8640 of 10800 seconds gives 80. The percent stays at 80 for every second until
    // 8748, so the warning is sent on each of those seconds.
    int percent = (int) Math.floor((secs * 100.0) / limitSecs);
    if (percent == warn1 || percent == warn2 ) {
        sp.m_213846_(Component.m_237113_(
            "[TimeLimiter] Llevas " + formatHMS(secs) + " de " + formatHMS(limitSecs) + " (" + percent + "%). Te queda poco tiempo hoy."
        ));
    }
}

        // Si excede el límite, mostrar y cerrar sesión
        if (limitSecs > 0 && secs >= limitSecs && !pendingKickTicks.containsKey(id)) {
    // Pins the bar at zero remaining. The containsKey check above means a player who is already
    // waiting for a kick is not scheduled again.
    updateBar(sp, limitSecs, limitSecs);
    sp.m_5661_(Component.m_237113_(config.messages.timeExpired), true);
    // Programar expulsión en 1s
    pendingKickTicks.put(id, 20);
}
    }

    // Guardado cada minuto
    if (server.m_129921_() % 1200 == 0) saveDayFile(currentDate);
}


    // ===== BossBar =====
    private BossEvent.BossBarColor parseColor(String s) {
        // Any name that is not a BossBarColor constant, in any letter case, gives RED.
        try { return BossEvent.BossBarColor.valueOf(s.toUpperCase(Locale.ROOT)); }
        catch (Exception e) { return BossEvent.BossBarColor.RED; }
    }
    private ChatFormatting parseChatColor(String s) {
        ChatFormatting col = ChatFormatting.m_126657_(s.toUpperCase(Locale.ROOT));
        return col != null ? col : ChatFormatting.YELLOW;
    }
    /**
     * The three boolean setters on the bar are all called with false. The bar is then shown only
     * to this player, and one bar exists per UUID.
     */
    private ServerBossEvent makeBar(ServerPlayer sp) {
        ServerBossEvent bar = new ServerBossEvent(
                Component.m_237113_("Tiempo restante"),
                parseColor(config.bossbar.color),
                BossEvent.BossBarOverlay.PROGRESS
        );
        bar.m_7006_(false);
        bar.m_7003_(false);
        bar.m_7005_(false);
        bar.m_6543_(sp);
        return bar;
    }
    private ServerBossEvent getOrCreateBar(ServerPlayer sp) {
        // Creates the bar lazily on first use, so updateBar can be called at login, rollover or
        // each second without a separate setup step.
        return bars.computeIfAbsent(sp.m_20148_(), id -> makeBar(sp));
    }
    private void updateBar(ServerPlayer sp, int secsUsed, int limitSecs) {
        ServerBossEvent bar = getOrCreateBar(sp);
        // Integer.MAX_VALUE is only a marker for unlimited and is never formatted, because the
        // text branch checks limitSecs first.
        int remaining = limitSecs <= 0 ? Integer.MAX_VALUE : Math.max(0, limitSecs - secsUsed);
        Component text;
        if (limitSecs <= 0) {
            text = Component.m_237113_("Tiempo ilimitado hoy.");
        } else {
            String timeStr = formatHMS(remaining);
            text = Component.m_237113_("Tienes ")
                .m_7220_(Component.m_237113_(timeStr)
                    .m_130940_(parseChatColor(config.bossbar.timeColor)))
                .m_7220_(Component.m_237113_(" para jugar."));
        }
        bar.m_6456_(text);
        // Example: 5400 seconds used of 10800 gives progress 0.5 and the text "Tienes 3h 0m 0s"...
        // more precisely 1h 30m 0s remaining; use past the limit is clamped to 0.
        float progress = limitSecs <= 0 ? 1f : Math.max(0f, 1f - (float)secsUsed / limitSecs);
        bar.m_142711_(progress);
    }
    private void removeBar(ServerPlayer sp) {
        ServerBossEvent bar = bars.remove(sp.m_20148_());
        // Hides the bar from the player after taking it out of the map, so the next updateBar
        // builds a fresh one.
        if (bar != null) bar.m_6539_(sp);
    }

    // ===== Helpers pantallas =====
    private static final Pattern URL_RE = Pattern.compile("(https?://\\S+|\\b\\w+\\.\\w{2,}\\S*)");

    private Component buildKickScreen(String text) {
        // Soporta "\\n" en una sola línea del JSON y reales "\n"
        String[] lines = text.split("\\\\n|\\n");
        MutableComponent result = Component.m_237119_();
        for (int i = 0; i < lines.length; i++) {
            Component line = parseColorsAndLinks(lines[i]);
            result = result.m_7220_(line);
            // A newline component goes only between lines, never after the last one.
            if (i < lines.length - 1) result = result.m_7220_(Component.m_237113_("\n"));
        }
        return result;
    }

    /**
     * Only link matches get styling, an AQUA color and a click event. The text between them,
     * including any section-sign color codes, is appended as plain literal text.
     */
    private Component parseColorsAndLinks(String raw) {
        MutableComponent out = Component.m_237119_();
        int last = 0;
        Matcher m = URL_RE.matcher(raw);
        while (m.find()) {
            if (m.start() > last) out = out.m_7220_(Component.m_237113_(raw.substring(last, m.start())));
            String url = m.group();
            String click = url.startsWith("http") ? url : "https://" + url;
            out = out.m_7220_(
                Component.m_237113_(url).m_130938_(
                    style -> style.m_131140_(ChatFormatting.AQUA).m_131162_(true)
                                  .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, click))
                )
            );
            last = m.end();
        }
        if (last < raw.length()) out = out.m_7220_(Component.m_237113_(raw.substring(last)));
        return out;
    }

    // ====== Utilidades ======
    private int getLimitMinutesFor(ServerPlayer sp) {
        // A UUID-string key wins over a name key for the same player, and the global daily limit
        // is the fallback.
        Integer v = config.perUserMinutes.get(sp.m_20148_().toString());
        if (v != null) return v;
        v = config.perUserMinutes.get(sp.m_36316_().getName());
        if (v != null) return v;
        return config.dailyLimitMinutes;
    }

    private static String formatHMS(int secs) {
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, printed as "1h 2m 5s";
        // hours are not wrapped at 24.
        int h = secs / 3600;
        int m = (secs % 3600) / 60;
        int s = secs % 60;
        return String.format("%dh %dm %ds", h, m, s);
    }

    private Path dayFile(LocalDate date) {
        // Files are named by the ISO date, such as 2024-01-10.json style names, so each counting
        // day has its own file.
        return dataDir.resolve(date.toString() + ".json");
    }

    private void loadDayFile(LocalDate date) {
        Path p = dayFile(date);
        // With no file, the in-memory counts are left as they are rather than cleared.
        if (!Files.exists(p)) return;
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            JsonObject players = root.getAsJsonObject("players");
            // The map is cleared only after the root and its players object have been read. An
            // entry that fails later in the loop still leaves the entries read before it in the
            // map.
            secondsToday.clear();
            for (Map.Entry<String, JsonElement> e : players.entrySet()) {
                UUID id = UUID.fromString(e.getKey());
                secondsToday.put(id, e.getValue().getAsInt());
            }
        } catch (Exception ex) {
            System.err.println("[TimeLimiter] Error cargando " + p + ": " + ex.getMessage());
            // The next save rewrites p from memory, so the unreadable file is kept beside it.
            try { Files.copy(p, p.resolveSibling(p.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING); } catch (IOException ignored) {}
        }
    }

    private void saveDayFile(LocalDate date) {
        Path p = dayFile(date);
        JsonObject root = new JsonObject();
        JsonObject players = new JsonObject();
        // Writes every in-memory count, including players who are offline, in the shape
        // {"players": {uuid: seconds}}, overwriting the whole file.
        for (Map.Entry<UUID, Integer> e : secondsToday.entrySet()) {
            players.addProperty(e.getKey().toString(), e.getValue());
        }
        root.add("players", players);
        try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            GSON.toJson(root, w);
        } catch (IOException ex) {
            System.err.println("[TimeLimiter] Error guardando " + p + ": " + ex.getMessage());
        }
    }

    private void loadConfig() {
        if (!Files.exists(configPath)) {
            // On first start the defaults in Config are written out, so an admin has a complete
            // file to edit.
            saveDefaultConfig();
            return;
        }
        try (Reader r = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            // Gson builds Config through its no-argument constructor, so keys missing from the
            // file keep the defaults above; an empty file yields null and the current config is
            // kept.
            Config c = GSON.fromJson(r, Config.class);
            if (c != null) config = c;
        } catch (Exception ex) {
            System.err.println("[TimeLimiter] Error leyendo config: " + ex.getMessage());
        }
    }
    private void saveDefaultConfig() {
        try (Writer w = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            GSON.toJson(config, w);
        } catch (IOException ex) {
            System.err.println("[TimeLimiter] No pude crear config: " + ex.getMessage());
        }
    }
}
