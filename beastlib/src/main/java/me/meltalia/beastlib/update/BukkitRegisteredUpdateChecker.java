/*
 * Tracks whether a plugin has newer free or premium builds and announces them on the console and
 * to admins who join. start() first classifies the running build by reading a marker field through
 * reflection. It then schedules checks that run off the main thread: one queries a Modrinth
 * version list for the free channel, the other the SpigotMC legacy update endpoint for the premium
 * channel. Results go into two volatile version states, which main-thread tasks and the join
 * listener read to choose a banner. Tasks and the listener exist only after start(), and
 * shutdown() cancels and unregisters them.
 */
package me.meltalia.beastlib.update;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.meltalia.beastlib.BeastLib;
import me.meltalia.beastlib.api.update.RegisteredUpdateChecker;
import me.meltalia.beastlib.api.update.UpdateBuildChannel;
import me.meltalia.beastlib.api.update.UpdateProductProfile;
import me.meltalia.beastlib.lib.gson.JsonArray;
import me.meltalia.beastlib.lib.gson.JsonElement;
import me.meltalia.beastlib.lib.gson.JsonObject;
import me.meltalia.beastlib.lib.gson.JsonParser;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Both the update-checker API and the Bukkit listener that reacts to player joins; the build
 * channel decides which endpoints are queried and which banners are shown.
 */
final class BukkitRegisteredUpdateChecker implements RegisteredUpdateChecker, Listener {

    /**
     * Base addresses of the two update endpoints; system properties may point them elsewhere.
     */
    private static final String FREE_API_PROPERTY = "beastlib.update.freeApi";
    private static final String PREMIUM_API_PROPERTY = "beastlib.update.premiumApi";
    /**
     * Each request runs on a scheduler worker thread, so one request can block it for up to five
     * seconds to connect plus five seconds per read.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;
    /**
     * Colour fragments use '&' codes, which send() converts into real colour codes after
     * substituting the prefix.
     */
    private static final String RED = "&4&l";
    private static final String BLUE = "&b&l";
    private static final String DARK_GRAY = "&8";
    private static final String GRAY = "&7";
    private static final String WHITE = "&f";
    private static final String OK = "&a";
    private static final String BAD = "&c";
    private static final String YELLOW = "&e";

    /**
     * Owns the registered listener and supplies its own version to the user agent, while tasks are
     * scheduled under the checked plugin.
     */
    private final BeastLib beastLib;
    private final JavaPlugin plugin;
    private final UpdateProductProfile profile;

    /**
     * Written by the background checks and read by main-thread banner code.
     */
    private final VersionState freeState = new VersionState();
    private final VersionState premiumState = new VersionState();
    /**
     * Every scheduled task is kept here so shutdown() can cancel it; only start-up paths add to
     * it.
     */
    private final List<BukkitTask> tasks = new ArrayList<BukkitTask>();
    /**
     * Time in epoch milliseconds of the last join banner per player, consulted and updated by
     * isOnCooldown().
     */
    private final Map<UUID, Long> joinCooldown = new HashMap<UUID, Long>();

    /**
     * Volatile because the async check threads read it while start() writes it on the caller's
     * thread; it stays UNKNOWN until start() runs.
     */
    private volatile UpdateBuildChannel buildChannel = UpdateBuildChannel.UNKNOWN;
    private volatile boolean shutdown;
    /**
     * Lets shutdown() unregister only when start() actually registered the listener.
     */
    private boolean listenerRegistered;

    BukkitRegisteredUpdateChecker(BeastLib beastLib, JavaPlugin plugin, UpdateProductProfile profile) {
        this.beastLib = beastLib;
        this.plugin = plugin;
        this.profile = profile;
    }

    /**
     * Classifies the build, schedules the matching checks and registers the join listener.
     */
    void start() {
        buildChannel = detectBuildChannel();

        // An invalid marker stops here, so no checks are scheduled and no listener is registered;
        // checkNow() also refuses to run for this channel.
        if (buildChannel == UpdateBuildChannel.INVALID) {
            sendInvalidBuildWarning();
            return;
        }

        if (buildChannel == UpdateBuildChannel.PREMIUM) {
            startPremiumChecks();
        } else if (buildChannel == UpdateBuildChannel.FREE) {
            startFreeChecks();
        } else {
            startUnknownChecks();
        }

        plugin.getServer().getPluginManager().registerEvents(this, beastLib);
        listenerRegistered = true;
    }

    @Override
    public JavaPlugin getPlugin() {
        return plugin;
    }

    @Override
    public UpdateProductProfile getProfile() {
        return profile;
    }

    @Override
    public UpdateBuildChannel getBuildChannel() {
        return buildChannel;
    }

    @Override
    public boolean isPremiumBuild() {
        return buildChannel == UpdateBuildChannel.PREMIUM;
    }

    /**
     * Features outside the premium set are always available; premium features are available only
     * on a PREMIUM build, so UNKNOWN and FREE builds get false.
     */
    @Override
    public boolean isFeatureAvailable(String featureKey) {
        if (!profile.isPremiumFeature(featureKey)) {
            return true;
        }

        return buildChannel == UpdateBuildChannel.PREMIUM;
    }

    @Override
    public boolean isFreeUpdateAvailable() {
        return freeState.updateAvailable;
    }

    @Override
    public boolean isPremiumUpdateAvailable() {
        return premiumState.updateAvailable;
    }

    @Override
    public String getLatestFreeVersion() {
        return freeState.latestVersion;
    }

    @Override
    public String getLatestPremiumVersion() {
        return premiumState.latestVersion;
    }

    /**
     * Runs one round of checkChannels() on a worker thread; it does nothing after shutdown, while
     * the plugin is disabled, or for an invalid build.
     */
    @Override
    public void checkNow() {
        if (shutdown || !plugin.isEnabled() || buildChannel == UpdateBuildChannel.INVALID) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                checkChannels();
            }
        });
    }

    /**
     * Sets the flag first so a startup message that fires later prints nothing, then cancels tasks
     * and drops listener and cooldown state.
     */
    @Override
    public void shutdown() {
        shutdown = true;

        for (BukkitTask task : tasks) {
            task.cancel();
        }
        tasks.clear();

        if (listenerRegistered) {
            HandlerList.unregisterAll(this);
            listenerRegistered = false;
        }

        joinCooldown.clear();
    }

    /**
     * An admin is a holder of the profile's admin permission, or any operator when the profile
     * names no permission; the config switch and the per-player cooldown are checked before any
     * banner is sent.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!isAdminJoinEnabled()) {
            return;
        }

        Player player = event.getPlayer();
        String permission = profile.getAdminPermission();
        if (permission != null && !player.hasPermission(permission)) {
            return;
        }

        if (permission == null && !player.isOp()) {
            return;
        }

        if (isOnCooldown(player)) {
            return;
        }

        sendJoinMessage(player);
    }

    private void startFreeChecks() {
        // Free builds run an async check after the startup delay, then send the startup message once that result is ready.
        addTask(Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
                    @Override
                    public void run() {
                        checkFree();
                        checkPremium(); // also check premium, so the premium info and promo can be shown
                        Bukkit.getScheduler().runTask(plugin, new Runnable() {
                            @Override
                            public void run() {
                                sendStartupConsoleMessage();
                            }
                        });
                    }
                });
            }
        }, profile.getFreeStartupMessageDelayTicks()));

        // Recheck periodically
        addTask(Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                checkNow();
            }
        }, profile.getRecheckTicks(), profile.getRecheckTicks()));
    }

    private void startPremiumChecks() {
        // Premium builds check once at startup, then recheck periodically.
        checkNow();

        addTask(Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                checkNow();
            }
        }, profile.getRecheckTicks(), profile.getRecheckTicks()));

        // The banner reads whatever the start-up check has stored by the time this delay elapses;
        // with no stored update, nothing is printed.
        addTask(Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                sendStartupConsoleMessage();
            }
        }, profile.getStartupDelayTicks()));
    }

    private void startUnknownChecks() {
        // Unknown builds use the same scheduling as premium builds.
        checkNow();

        addTask(Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                checkNow();
            }
        }, profile.getRecheckTicks(), profile.getRecheckTicks()));

        addTask(Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                sendStartupConsoleMessage();
            }
        }, profile.getStartupDelayTicks()));
    }

    /**
     * A premium build only needs the premium endpoint; FREE and UNKNOWN builds query both, so free
     * banners can mention the premium version.
     */
    private void checkChannels() {
        if (buildChannel == UpdateBuildChannel.PREMIUM) {
            checkPremium();
            return;
        }

        if (buildChannel == UpdateBuildChannel.FREE) {
            checkFree();
            checkPremium();
            return;
        }

        checkFree();
        checkPremium();
    }

    /**
     * Fetches the project's version list, picks the entry with the latest publish date and records
     * its version_number.
     */
    private void checkFree() {
        if (!profile.hasFreeChannel()) {
            return;
        }

        try {
            String url = System.getProperty(FREE_API_PROPERTY, "https://api.modrinth.com") + "/v2/project/" + profile.getFreeProjectSlugOrId() + "/version";
            String json = get(url, userAgent());
            if (json == null || json.trim().isEmpty()) {
                return;
            }

            // The body must be a JSON array of version objects; any other shape throws and is
            // swallowed by the catch below.
            JsonArray arr = new JsonParser().parse(json).getAsJsonArray();
            if (arr.size() == 0) {
                return;
            }

            // The first element is taken as newest, then replaced only by a strictly later
            // date_published; if dates fail to parse the earlier pick stays, so with [A(bad date),
            // B] the result is A.
            JsonObject newest = null;
            for (JsonElement el : arr) {
                JsonObject obj = el.getAsJsonObject();
                if (newest == null || isPublishedAfter(obj, newest)) {
                    newest = obj;
                }
            }

            if (newest == null || !newest.has("version_number")) {
                return;
            }

            String version = newest.get("version_number").getAsString();
            updateState(freeState, version);
        } catch (Exception ignored) {
            // Silent fail - keep server start smooth if the endpoint is unavailable.
        }
    }

    /**
     * The legacy endpoint returns a bare version string for the resource id, which is trimmed and
     * stored as-is.
     */
    private void checkPremium() {
        if (!profile.hasPremiumChannel()) {
            return;
        }

        try {
            String url = System.getProperty(PREMIUM_API_PROPERTY, "https://api.spigotmc.org") + "/legacy/update.php?resource=" + profile.getPremiumResourceId();
            String remote = get(url, userAgent());
            if (remote == null) {
                return;
            }

            remote = remote.trim();
            if (remote.isEmpty()) {
                return;
            }

            updateState(premiumState, remote);
        } catch (Exception ignored) {
            // Silent fail - keep server start smooth if the endpoint is unavailable.
        }
    }

    /**
     * The update flag compares the remote version with the running plugin's version using
     * isNewer(), so an equal or older remote clears it.
     */
    private void updateState(VersionState state, String latest) {
        state.latestVersion = latest;
        state.updateAvailable = isNewer(latest, plugin.getDescription().getVersion());
    }

    /**
     * Missing or malformed dates count as not later, which keeps the current pick instead of
     * failing the whole check.
     */
    private boolean isPublishedAfter(JsonObject candidate, JsonObject currentBest) {
        try {
            Instant bestDate = Instant.parse(currentBest.get("date_published").getAsString());
            Instant candidateDate = Instant.parse(candidate.get("date_published").getAsString());
            return candidateDate.isAfter(bestDate);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Premium builds only hear about premium updates; free builds see the free update first, or
     * else a premium promotion; unknown builds see the free update first, or else the premium
     * update.
     */
    private void sendStartupConsoleMessage() {
        if (shutdown) {
            return;
        }

        CommandSender console = plugin.getServer().getConsoleSender();
        if (buildChannel == UpdateBuildChannel.PREMIUM) {
            if (premiumState.updateAvailable) {
                sendPremiumUpdate(console);
            }
            return;
        }

        if (buildChannel == UpdateBuildChannel.FREE) {
            if (freeState.updateAvailable) {
                sendFreeCombined(console);
            } else if (premiumState.updateAvailable) {
                sendPremiumPromo(console);
            }
            return;
        }

        if (freeState.updateAvailable) {
            sendFreeCombined(console);
        } else if (premiumState.updateAvailable) {
            sendPremiumUpdate(console);
        }
    }

    /**
     * Uses the same channel-based selection as the console banner, so players and console receive
     * matching messages.
     */
    private void sendJoinMessage(Player player) {
        if (buildChannel == UpdateBuildChannel.PREMIUM) {
            if (premiumState.updateAvailable) {
                sendPremiumUpdate(player);
            }
            return;
        }

        if (buildChannel == UpdateBuildChannel.FREE) {
            if (freeState.updateAvailable) {
                sendFreeCombined(player);
            } else if (premiumState.updateAvailable) {
                sendPremiumPromo(player);
            }
            return;
        }

        if (freeState.updateAvailable) {
            sendFreeCombined(player);
        } else if (premiumState.updateAvailable) {
            sendPremiumUpdate(player);
        }
    }

    /**
     * Lists the current and latest free version and, once a premium version is known, a premium
     * section before the download links.
     */
    private void sendFreeCombined(CommandSender target) {
        if (freeState.latestVersion == null) {
            return;
        }

        send(target, border());
        send(target, title(RED + "FREE UPDATE AVAILABLE"));
        send(target, "%prefix% " + GRAY + "A newer free build is available on " + BLUE + "Modrinth" + GRAY + ".");
        send(target, " ");
        send(target, section("*", profile.getFreeDisplayName()));
        send(target, "%prefix% " + bullet("Current", BAD + plugin.getDescription().getVersion()));
        send(target, "%prefix% " + bullet("Latest", OK + freeState.latestVersion));
        if (premiumState.latestVersion != null) {
            send(target, " ");
            send(target, section("+", profile.getPremiumDisplayName()));
            send(target, "%prefix% " + bullet("Latest", YELLOW + premiumState.latestVersion + GRAY + " (Premium)"));
            send(target, "%prefix% " + bullet("Includes", GRAY + "premium updates + premium support"));
        }
        sendLinks(target, true);
        send(target, border());
    }

    /**
     * Shown to free builds that are up to date on the free channel while a newer premium version
     * exists.
     */
    private void sendPremiumPromo(CommandSender target) {
        if (premiumState.latestVersion == null) {
            return;
        }

        send(target, border());
        send(target, title(RED + "PREMIUM AVAILABLE"));
        send(target, "%prefix% " + GRAY + "You are on the " + OK + "latest FREE" + GRAY + " version.");
        send(target, "%prefix% " + GRAY + "Premium gives " + YELLOW + "earlier updates" + GRAY + " + " + YELLOW + "premium support" + GRAY + ".");
        send(target, " ");
        send(target, section("+", profile.getPremiumDisplayName()));
        send(target, "%prefix% " + bullet("Current", BAD + plugin.getDescription().getVersion()));
        send(target, "%prefix% " + bullet("Latest", YELLOW + premiumState.latestVersion + GRAY + " (Premium)"));
        send(target, " ");
        send(target, section(">", "GET PREMIUM"));
        send(target, "%prefix% " + BLUE + profile.getPremiumDownloadUrl());
        send(target, border());
    }

    private void sendPremiumUpdate(CommandSender target) {
        if (premiumState.latestVersion == null) {
            return;
        }

        send(target, border());
        send(target, title(RED + "PREMIUM UPDATE AVAILABLE"));
        send(target, "%prefix% " + GRAY + "A newer premium build is available on " + BLUE + "SpigotMC" + GRAY + ".");
        send(target, " ");
        send(target, section("+", profile.getPremiumDisplayName()));
        send(target, "%prefix% " + bullet("Current", BAD + plugin.getDescription().getVersion()));
        send(target, "%prefix% " + bullet("Latest", YELLOW + premiumState.latestVersion + GRAY + " (Premium)"));
        send(target, " ");
        send(target, section(">", "DOWNLOAD"));
        send(target, "%prefix% " + BLUE + profile.getPremiumDownloadUrl());
        send(target, border());
    }

    /**
     * Each link line appears only when the profile has that URL; the premium line also needs
     * includePremium.
     */
    private void sendLinks(CommandSender target, boolean includePremium) {
        send(target, " ");
        send(target, section(">", "LINKS"));
        if (profile.getFreeDownloadUrl() != null) {
            send(target, "%prefix% " + BLUE + "- " + WHITE + "Free: " + BLUE + profile.getFreeDownloadUrl());
        }
        if (includePremium && profile.getPremiumDownloadUrl() != null) {
            send(target, "%prefix% " + BLUE + "- " + WHITE + "Premium: " + BLUE + profile.getPremiumDownloadUrl());
        }
    }

    /**
     * Sent only from start() for an invalid marker, directly on the calling thread.
     */
    private void sendInvalidBuildWarning() {
        CommandSender console = plugin.getServer().getConsoleSender();
        send(console, border());
        send(console, title(RED + "INVALID BUILD MARKER"));
        send(console, "%prefix% " + BAD + "Could not validate this " + profile.getDisplayName() + " build marker.");
        send(console, "%prefix% " + GRAY + "Update checks were skipped so the plugin can continue loading safely.");
        send(console, border());
    }

    /**
     * With no marker field named, the channel follows the profile: only premium means PREMIUM,
     * only free means FREE, and both or neither means UNKNOWN.
     */
    private UpdateBuildChannel detectBuildChannel() {
        String markerFieldName = profile.getPremiumMarkerFieldName();
        if (markerFieldName == null) {
            if (profile.hasPremiumChannel() && !profile.hasFreeChannel()) {
                return UpdateBuildChannel.PREMIUM;
            }
            if (profile.hasFreeChannel() && !profile.hasPremiumChannel()) {
                return UpdateBuildChannel.FREE;
            }
            return UpdateBuildChannel.UNKNOWN;
        }

        try {
            // The field may be declared on the plugin class or any superclass below Object and
            // must be typed String, otherwise the build is INVALID.
            Field field = findField(plugin.getClass(), markerFieldName);
            if (field == null || !String.class.equals(field.getType())) {
                return UpdateBuildChannel.INVALID;
            }

            field.setAccessible(true);
            // Static fields are read with a null receiver; instance fields are read from the
            // plugin.
            Object value = field.get(Modifier.isStatic(field.getModifiers()) ? null : plugin);
            // Non-string or null values become empty and therefore INVALID; whitespace around the
            // marker is ignored.
            String marker = value instanceof String ? ((String) value).trim() : "";
            if (marker.isEmpty()) {
                return UpdateBuildChannel.INVALID;
            }

            // The unreplaced placeholder marks a free build, while a digits-only marker such as
            // "12345" marks a premium build; anything else, or any reflective failure, is INVALID.
            if (spigotUserPlaceholder().equals(marker)) {
                return UpdateBuildChannel.FREE;
            }

            if (marker.matches("[0-9]+")) {
                return UpdateBuildChannel.PREMIUM;
            }

            return UpdateBuildChannel.INVALID;
        } catch (Exception ignored) {
            return UpdateBuildChannel.INVALID;
        }
    }

    /**
     * Walks up the class hierarchy and returns the first declared field with that name, or null
     * when none exists before Object.
     */
    private Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null && !Object.class.equals(current)) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Without a configured path the join banner is always enabled; otherwise the plugin's settings
     * object is asked first, then its Bukkit config, with true as the fallback for missing keys or
     * errors.
     */
    private boolean isAdminJoinEnabled() {
        String path = profile.getAdminJoinConfigPath();
        if (path == null) {
            return true;
        }

        Boolean fromSettings = readSettingsBoolean(path);
        if (fromSettings != null) {
            return fromSettings;
        }

        try {
            return plugin.getConfig().getBoolean(path, true);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Looks up a public no-argument getSettings() on the plugin; if it is absent or throws, null
     * tells the caller to fall back to the config.
     */
    private Boolean readSettingsBoolean(String path) {
        try {
            Method method = plugin.getClass().getMethod("getSettings");
            Object settings = method.invoke(plugin);
            return readBoolean(settings, path);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries getBoolean(String, boolean), then getBoolean(String, Boolean), then
     * getBoolean(String); the first call that returns a Boolean wins.
     */
    private Boolean readBoolean(Object source, String path) {
        if (source == null) {
            return null;
        }

        Boolean value = invokeBoolean(source, "getBoolean", new Class[]{String.class, boolean.class}, new Object[]{path, true});
        if (value != null) {
            return value;
        }

        value = invokeBoolean(source, "getBoolean", new Class[]{String.class, Boolean.class}, new Object[]{path, Boolean.TRUE});
        if (value != null) {
            return value;
        }

        return invokeBoolean(source, "getBoolean", new Class[]{String.class}, new Object[]{path});
    }

    /**
     * Only public methods are found, and a non-Boolean result or any failure yields null so the
     * next signature is tried.
     */
    private Boolean invokeBoolean(Object source, String methodName, Class<?>[] paramTypes, Object[] args) {
        try {
            Method method = source.getClass().getMethod(methodName, paramTypes);
            Object result = method.invoke(source, args);
            return result instanceof Boolean ? (Boolean) result : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The timestamp is stored only when a banner is allowed, so the window counts from the last
     * banner shown; with a 60000 ms cooldown a rejoin 30 s later is skipped.
     */
    private boolean isOnCooldown(Player player) {
        long now = System.currentTimeMillis();
        Long last = joinCooldown.get(player.getUniqueId());
        if (last != null && now - last < profile.getJoinCooldownMillis()) {
            return true;
        }

        joinCooldown.put(player.getUniqueId(), now);
        return false;
    }

    private void addTask(BukkitTask task) {
        tasks.add(task);
    }

    /**
     * The prefix is substituted before colour translation, so '&' codes inside the profile's
     * prefix are converted too.
     */
    private void send(CommandSender sender, String msg) {
        String s = msg.replace("%prefix%", profile.getMessagePrefix());
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', s));
    }

    private String border() {
        return DARK_GRAY + "&m------------------------------";
    }

    private String title(String rightSide) {
        return BLUE + "* " + WHITE + "%prefix% " + DARK_GRAY + "- " + rightSide;
    }

    private String section(String bullet, String title) {
        return BLUE + bullet + " " + RED + title;
    }

    private String bullet(String label, String value) {
        return BLUE + "> " + GRAY + label + ": " + value;
    }

    /**
     * Has the form pluginName/pluginVersion BeastLib/beastLibVersion and is sent as the User-Agent
     * header on both endpoints.
     */
    private String userAgent() {
        return plugin.getName() + "/" + plugin.getDescription().getVersion() + " BeastLib/" + beastLib.getDescription().getVersion();
    }

    /**
     * Returns the body for a 200 response and null for any other status; connection or read errors
     * propagate to the caller's catch.
     */
    private static String get(String urlString, String userAgent) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", userAgent);

        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            return null;
        }

        InputStream stream = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, which leaves both the JSON array and the
            // single-line version string intact.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            reader.close();
            stream.close();
            conn.disconnect();
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right, padding the shorter version with
     * zeros; "1.10" against "1.9.5" is true because 10 > 9, while "2.0" against "2.0.0" is false
     * because every part is equal.
     */
    private static boolean isNewer(String remote, String local) {
        if (remote == null || local == null) {
            return false;
        }

        String[] r = remote.trim().split("\\.");
        String[] l = local.trim().split("\\.");
        int max = Math.max(r.length, l.length);

        for (int i = 0; i < max; i++) {
            int rv = i < r.length ? parseIntSafe(r[i]) : 0;
            int lv = i < l.length ? parseIntSafe(l[i]) : 0;
            if (rv > lv) {
                return true;
            }
            if (rv < lv) {
                return false;
            }
        }
        return false;
    }

    /**
     * Keeps only the leading digits of a part, so "3-SNAPSHOT" becomes 3, and a part with no
     * leading digit or a value too large for an int becomes 0.
     */
    private static int parseIntSafe(String value) {
        try {
            value = value.replaceAll("[^0-9].*$", "");
            value = value.replaceAll("[^0-9]", "");
            if (value.isEmpty()) {
                return 0;
            }
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Builds the placeholder text that detectBuildChannel() treats as a free build marker.
     */
    private static String spigotUserPlaceholder() {
        return new String(new char[]{ '%', '%', '_', '_', 'U', 'S', 'E', 'R', '_', '_', '%', '%' });
    }

    /**
     * Latest known version for one channel and whether it is newer than the running build; both
     * stay at their defaults (null and false) until a check succeeds.
     */
    private static final class VersionState {
        private volatile boolean updateAvailable;
        private volatile String latestVersion;
    }
}
