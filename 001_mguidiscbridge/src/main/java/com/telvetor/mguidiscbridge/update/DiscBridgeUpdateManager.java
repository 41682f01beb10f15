/*
 * Checks a remote update service for newer releases of this plugin and reports the results to the
 * console, to admins and to command senders. It can also download a checked jar and stage it in
 * the server's update folder for the next restart. Network and file work runs in asynchronous
 * scheduler tasks, and replies return to the main thread through BridgeTasks.runSync. A check
 * walks a list of endpoints and parses the JSON body with regular expressions into
 * ReleaseMetadata. It then validates the product, edition, channel and API fields and turns the
 * version comparison into an UpdateCheckResult. updateState caches that result in volatile fields,
 * and confirmUpdate stages a download only after some check has left an available update in
 * pendingUpdate.
 */
package com.telvetor.mguidiscbridge.update;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.command.IntegratedActor;
import com.telvetor.mguidiscbridge.util.BridgeTasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The command and notify methods send their messages directly. The network and file work they
 * start runs in scheduler tasks owned by schedulerOwner and is gated by active().
 */
public final class DiscBridgeUpdateManager {

    /**
     * Sent as the api query parameter. The response's api field must equal it, ignoring case and
     * surrounding spaces.
     */
    private static final String UPDATE_API_VERSION = "2";
    /**
     * Sent as the product query parameter. It is also the name that a downloaded or staged
     * plugin.yml must carry, compared case-insensitively.
     */
    private static final String PRODUCT_NAME = "MailboxGUI-DiscBridge";
    /**
     * Applied to both metadata requests and jar downloads.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 6000;
    /**
     * Limits how long a single read may wait, not the total download time.
     */
    private static final int READ_TIMEOUT_MILLIS = 8000;
    /**
     * trimDisplay cuts titles from the service to this length, including the trailing dots.
     */
    private static final int TITLE_MAX_LENGTH = 80;
    /**
     * trimDisplay cuts summaries from the service to this length before they are shown.
     */
    private static final int SUMMARY_MAX_LENGTH = 220;

    private final MailboxGUIDiscBridgePlugin plugin;
    private final Plugin schedulerOwner;
    /**
     * Extra condition checked by active() on every run. The shorter constructors make it always
     * true.
     */
    private final BooleanSupplier allowed;
    /**
     * Set by every completed check, whether it succeeded or failed, and cleared by
     * invalidatePendingUpdate. notifyPlayerIfNeeded announces an available version only while this
     * is true.
     */
    private volatile boolean checked;
    private volatile boolean updateAvailable;
    private volatile String latestVersion;
    /**
     * Status text of the most recent check. Until a check finishes, it is the not-checked message.
     */
    private volatile UpdateText latestStatus = text("not-checked");
    /**
     * Holds the latest result only when that check succeeded and reported a newer version. Any
     * other outcome clears it.
     */
    private volatile UpdateCheckResult pendingUpdate;

    /**
     * Uses the bridge plugin itself as the scheduler owner and always allows runs.
     */
    public DiscBridgeUpdateManager(MailboxGUIDiscBridgePlugin plugin) {
        this(plugin, plugin);
    }

    /**
     * Allows runs unconditionally, so only scheduler ownership and enabled state gate work in
     * active().
     */
    public DiscBridgeUpdateManager(MailboxGUIDiscBridgePlugin plugin, Plugin schedulerOwner) {
        this(plugin, schedulerOwner, () -> true);
    }

    /**
     * schedulerOwner and allowed must be non-null. plugin is not checked here, but every method
     * dereferences it.
     */
    public DiscBridgeUpdateManager(
            MailboxGUIDiscBridgePlugin plugin,
            Plugin schedulerOwner,
            BooleanSupplier allowed
    ) {
        this.plugin = plugin;
        this.schedulerOwner = Objects.requireNonNull(schedulerOwner);
        this.allowed = Objects.requireNonNull(allowed);
    }

    /**
     * Forces a fresh check before confirmUpdate can stage anything again. latestVersion and
     * latestStatus keep their old values, but notifyPlayerIfNeeded ignores them while checked is
     * false.
     */
    public void invalidatePendingUpdate() {
        pendingUpdate = null;
        checked = false;
        updateAvailable = false;
    }

    /**
     * Startup check: it needs a config manager, updates enabled, the check-on-startup option and
     * edition authorization. It returns silently on any refusal.
     */
    public void checkNow() {
        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isUpdatesEnabled()) {
            return;
        }

        if (!plugin.getConfigManager().isUpdateCheckOnStartup()) {
            return;
        }

        // Passes a null sender because no command issued this check.
        if (!plugin.getEditionFeatures().authorizeUpdate(null)) {
            return;
        }

        // A non-manual check, so the outcome is logged to the console instead of being sent to a
        // sender.
        runUpdateCheck(null, false);
    }

    /**
     * Ignores null senders and refused authorizations without a message here. Otherwise it tells
     * the sender a check has started before the async request runs.
     */
    public void checkManually(CommandSender sender) {
        if (sender == null) {
            return;
        }
        if (!plugin.getEditionFeatures().authorizeUpdate(sender)) {
            return;
        }

        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isUpdatesEnabled()) {
            send(sender, "disabled");
            return;
        }

        send(sender, "checking");
        runUpdateCheck(sender, true);
    }

    /**
     * Fetches the latest release and shows what confirmUpdate would install. The fetch also
     * refreshes pendingUpdate through updateState.
     */
    public void prepareUpdate(CommandSender sender) {
        if (sender == null) {
            return;
        }
        if (!plugin.getEditionFeatures().authorizeUpdate(sender)) {
            return;
        }

        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isUpdatesEnabled()) {
            send(sender, "disabled");
            return;
        }

        send(sender, "checking");
        schedulerOwner.getServer().getScheduler().runTaskAsynchronously(
                schedulerOwner,
                plugin.getLanguageManager().captureCommandRoot(() -> {
                    // Checked inside the task because the plugin or the scheduler owner may have
                    // been disabled between scheduling and running.
                    if (!canRun(sender)) {
                        return;
                    }
                    UpdateCheckResult result = fetchLatestRelease();
                    // State is updated before the reply is scheduled, so a following confirm
                    // already sees the new pendingUpdate.
                    updateState(result);
                    // The reply goes through runSync so that messages are sent on the server's
                    // main thread.
                    BridgeTasks.runSync(schedulerOwner, plugin.getLanguageManager().captureCommandRoot(() -> sendUpdatePreparation(sender, result)));
                })
        );
    }

    /**
     * Stages the update recorded by an earlier check without contacting the service again. What
     * gets installed is therefore whatever the last check stored.
     */
    public void confirmUpdate(CommandSender sender) {
        if (sender == null) {
            return;
        }
        if (!plugin.getEditionFeatures().authorizeUpdate(sender)) {
            return;
        }

        // Read once into a local, so a check finishing concurrently cannot swap the update partway
        // through this method.
        UpdateCheckResult update = pendingUpdate;

        // Only a successful result with UPDATE_AVAILABLE can be confirmed. Any other state tells
        // the sender to run the prepare step first.
        if (update == null || !update.successful || update.status != UpdateStatus.UPDATE_AVAILABLE) {
            send(sender, "no-pending");
            send(sender, "prepare");
            return;
        }

        // A newer, valid jar already waiting in the update folder takes priority. The sender is
        // told to restart, and nothing is downloaded.
        String stagedVersion = getAlreadyStagedUpdateVersion(PRODUCT_NAME, getStagedJarName());

        if (!stagedVersion.isBlank()) {
            send(sender, "already-staged",
                    "version", stagedVersion);
            send(sender, "restart");
            return;
        }

        // fileUrl is preferred over downloadUrl. fromJson already falls back to the edition's
        // default download URL, so this is blank only when both are blank. A URL with no '?' gets
        // '?source=plugin-update' appended; one that already has a query gets
        // '&source=plugin-update'.
        String directDownloadUrl = withSourceParameter(
                firstNonBlank(update.fileUrl, update.downloadUrl),
                "plugin-update"
        );

        // Without a direct file link, the sender is only shown a page for fetching the update by
        // hand.
        if (directDownloadUrl == null || directDownloadUrl.isBlank()) {
            send(sender, "no-download");
            send(sender, "download",
                    "value", firstNonBlank(update.releaseUrl, getDefaultDownloadUrl()));
            return;
        }

        send(sender, "downloading",
                "version", update.latestVersion);

        schedulerOwner.getServer().getScheduler().runTaskAsynchronously(
                schedulerOwner,
                plugin.getLanguageManager().captureCommandRoot(() -> {
                    // The download is skipped if the plugin was disabled after the confirm was
                    // scheduled.
                    if (!canRun(sender)) {
                        return;
                    }
                    // Download and validation run off the main thread, and the outcome is reported
                    // from a synchronous task.
                    StageResult stageResult = stageUpdateJar(directDownloadUrl, update.latestVersion);

                    BridgeTasks.runSync(schedulerOwner, plugin.getLanguageManager().captureCommandRoot(() -> {
                        // On failure the specific reason from StageResult is shown between the
                        // generic failure and unchanged lines.
                        if (!stageResult.successful()) {
                            send(sender, "download-failed");
                            stageResult.message().send(plugin, sender);
                            send(sender, "unchanged");
                            return;
                        }

                        send(sender, "staged");
                        send(sender, "target",
                                "value", update.latestVersion);
                        send(sender, "file",
                                "value", stageResult.path());
                        send(sender, "restart");
                    }));
                })
        );
    }

    /**
     * Join-time notice. A staged jar is reported in preference to a merely available version, and
     * only players passing canReceiveUpdateNotice see either one.
     */
    public void notifyPlayerIfNeeded(Player player) {
        if (player == null
                || plugin.getConfigManager() == null
                || !plugin.getConfigManager().isUpdatesEnabled()
                || !plugin.getConfigManager().isUpdateNotifyAdminsOnJoin()) {
            return;
        }

        // Reads the staged jar from disk on every qualifying join.
        String stagedVersion = getAlreadyStagedUpdateVersion(PRODUCT_NAME, getStagedJarName());

        if (!stagedVersion.isBlank()) {
            if (!canReceiveUpdateNotice(player)) {
                return;
            }
            send(player, "already-staged",
                    "version", stagedVersion);
            send(player, "restart");
            return;
        }

        // Relies on the state cached by the last check; joining never triggers a network request.
        if (!checked || !updateAvailable || latestVersion == null || latestVersion.isBlank()) {
            return;
        }

        if (!canReceiveUpdateNotice(player)) {
            return;
        }

        send(player, "available",
                "version", latestVersion);
        send(player, "current",
                "value", plugin.getDescription().getVersion());
        latestStatus.send(plugin, player);
        send(player, "details");
    }

    /**
     * Operators always qualify. Other players need the configured permission, and a null or blank
     * permission lets only operators through.
     */
    private boolean canReceiveUpdateNotice(Player player) {
        if (player == null || plugin.getConfigManager() == null) {
            return false;
        }

        String permission = plugin.getConfigManager().getUpdateNotifyPermission();
        return player.isOp()
                || (permission != null && !permission.isBlank() && player.hasPermission(permission));
    }

    /**
     * Shared by the startup and manual checks. Manual results go to the requester, and startup
     * results go to the console.
     */
    private void runUpdateCheck(CommandSender requester, boolean manual) {
        schedulerOwner.getServer().getScheduler().runTaskAsynchronously(
                schedulerOwner,
                plugin.getLanguageManager().captureCommandRoot(() -> {
                    if (!canRun(requester)) {
                        return;
                    }
                    UpdateCheckResult result = fetchLatestRelease();
                    updateState(result);
                    if (manual) {
                        // sendManualResult schedules its own main-thread task, so no runSync is
                        // needed on this branch.
                        sendManualResult(requester, result);
                    } else {
                        BridgeTasks.runSync(schedulerOwner, () -> logStartupResult(result));
                    }
                })
        );
    }

    /**
     * Tries each endpoint in order and returns the first response that passes every validation
     * step. If none passes, it returns the failure from the last endpoint tried. For example, if
     * the preferred endpoint answers HTTP 503 and the fallback serves HTML, the result carries
     * failure-json. Any exception, such as a timeout or a malformed URL, records failure-check and
     * moves on.
     */
    private UpdateCheckResult fetchLatestRelease() {
        String currentVersion = plugin.getDescription().getVersion().trim();
        UpdateText lastFailure = text("failure-unusable");

        for (String endpoint : buildUpdateEndpoints()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty(
                        "User-Agent",
                        "MailboxGUI-DiscBridge/" + plugin.getDescription().getVersion() + " (" + getEditionToken() + ")"
                );
                // Edition-specific authentication is applied to every metadata request.
                plugin.getEditionFeatures().applyUpdateAuthentication(connection);

                int responseCode = connection.getResponseCode();

                // Only 2xx counts as an answer. Any other status is recorded and the next endpoint
                // is tried.
                if (responseCode < 200 || responseCode >= 300) {
                    connection.disconnect();
                    lastFailure = text("failure-http", "value", String.valueOf(responseCode));
                    continue;
                }

                String body = readString(connection.getInputStream());
                // A body that does not look like JSON is rejected before any field is parsed.
                if (!looksLikeJsonResponse(connection.getContentType(), body)) {
                    lastFailure = text("failure-json");
                    continue;
                }

                ReleaseMetadata metadata = ReleaseMetadata.fromJson(
                        body,
                        getDefaultDownloadUrl(),
                        getDefaultReleaseUrl()
                );

                // The validations run in a fixed order, so the reported failure names the first
                // field that did not match.
                if (metadata.latestVersion == null || metadata.latestVersion.isBlank()) {
                    lastFailure = text("failure-version");
                    continue;
                }

                // matchesProduct accepts a missing product, whereas edition, channel and API must
                // each be present and equal.
                if (!metadata.matchesProduct(PRODUCT_NAME)) {
                    lastFailure = text("failure-product");
                    continue;
                }

                if (!metadata.matchesEdition(getEditionToken())) {
                    lastFailure = text("failure-edition",
                            "actual", metadata.displayEdition(),
                            "expected", getEditionToken());
                    continue;
                }

                if (!metadata.matchesChannel(getConfiguredReleaseChannel())) {
                    lastFailure = text("failure-channel",
                            "actual", metadata.displayChannel(),
                            "expected", getConfiguredReleaseChannel());
                    continue;
                }

                if (!metadata.matchesUpdateApi(UPDATE_API_VERSION)) {
                    lastFailure = text("failure-api");
                    continue;
                }

                // Positive when the remote version is newer. success() maps this to
                // UPDATE_AVAILABLE, DEVELOPMENT_BUILD or UP_TO_DATE.
                int comparison = compareVersions(metadata.latestVersion, currentVersion);
                return UpdateCheckResult.success(currentVersion, metadata, comparison);
            } catch (Exception ex) {
                lastFailure = text("failure-check");
            }
        }

        // Even a failed result carries the edition's default download and release URLs.
        return UpdateCheckResult.failure(lastFailure, getDefaultDownloadUrl(), getDefaultReleaseUrl());
    }

    /**
     * True only while schedulerOwner is enabled and allowed says yes. When schedulerOwner is a
     * different plugin, work also requires this plugin to be disabled. When they are the same
     * object, the enabled check on schedulerOwner covers the plugin itself.
     */
    private boolean active() {
        return schedulerOwner.isEnabled()
                && (schedulerOwner == plugin || !plugin.isEnabled())
                && allowed.getAsBoolean();
    }

    /**
     * Gate used by the async tasks. An IntegratedActor.Identity sender gets fail() called on it
     * when work is refused.
     */
    private boolean canRun(CommandSender sender) {
        if (active()) {
            return true;
        }
        if (sender instanceof IntegratedActor.Identity actor) {
            actor.fail();
        }
        return false;
    }

    /**
     * Appends the query to the edition endpoint with '&' if the endpoint already contains a '?',
     * otherwise with '?'.
     */
    private String buildUpdateEndpoint() {
        String endpoint = getDefaultEndpoint();
        String separator = endpoint.contains("?") ? "&" : "?";

        return appendUpdateQuery(
                endpoint + separator,
                getConfiguredReleaseChannel()
        );
    }
    /**
     * Lists the preferred edition endpoint first, then a fixed fallback endpoint with the same
     * query. The fallback is skipped if it is identical, so the same URL is never requested twice.
     */
    private List<String> buildUpdateEndpoints() {
        List<String> endpoints = new ArrayList<>();
        String preferred = buildUpdateEndpoint();

        if (preferred != null && !preferred.isBlank()) {
            endpoints.add(preferred);
        }

        String legacy = appendUpdateQuery(
                "https://plugins.updates.example/mailboxgui-discbridge/update.json?",
                getConfiguredReleaseChannel()
        );

        if (!endpoints.contains(legacy)) {
            endpoints.add(legacy);
        }

        return endpoints;
    }

    /**
     * Every value is URL-encoded. The current version is trimmed, so stray spaces in the plugin
     * version do not reach the query.
     */
    private String appendUpdateQuery(String endpointWithSeparator, String channel) {
        return endpointWithSeparator
                + "api=" + urlEncode(UPDATE_API_VERSION)
                + "&product=" + urlEncode(PRODUCT_NAME)
                + "&edition=" + urlEncode(getEditionToken())
                + "&channel=" + urlEncode(channel)
                + "&current=" + urlEncode(plugin.getDescription().getVersion().trim());
    }

    /**
     * The configured value is trimmed and lower-cased. Anything other than release, beta or alpha
     * becomes release, including null or blank; for example ' Beta ' becomes beta and 'nightly'
     * becomes release.
     */
    private String getConfiguredReleaseChannel() {
        String channel = plugin.getConfigManager() == null
                ? "release"
                : plugin.getConfigManager().getUpdateChannel();
        String normalized = channel == null ? "" : channel.trim().toLowerCase(Locale.ROOT);

        if (!normalized.equals("release") && !normalized.equals("beta") && !normalized.equals("alpha")) {
            return "release";
        }
        return normalized;
    }

    /**
     * Encodes null as an empty string instead of passing it to URLEncoder.
     */
    private static String urlEncode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Requires the trimmed body to start with '{' or '['. For example, an HTML error page served
     * with status 200 fails here, and the next endpoint is tried.
     */
    private boolean looksLikeJsonResponse(String contentType, String body) {
        String trimmedBody = body == null ? "" : body.trim();
        boolean jsonBody = trimmedBody.startsWith("{") || trimmedBody.startsWith("[");
        boolean jsonContentType = contentType != null && contentType.toLowerCase().contains("json");
        return jsonBody && (jsonContentType || !trimmedBody.startsWith("<"));
    }

    private String getDefaultEndpoint() {
        return plugin.getEditionFeatures().getUpdateEndpoint();
    }

    private String getDefaultDownloadUrl() {
        return plugin.getEditionFeatures().getDownloadUrl();
    }

    private String getDefaultReleaseUrl() {
        return plugin.getEditionFeatures().getReleaseUrl();
    }

    private String getEditionToken() {
        return plugin.getEditionFeatures().getEditionToken();
    }

    /**
     * The staged jar reuses the running plugin's jar file name. The server's update folder pairs
     * files with installed plugins by that name.
     */
    private String getStagedJarName() {
        return plugin.getPluginJarName();
    }

    /**
     * Writes the volatile fields one at a time. A failed result stores an empty latestVersion and
     * FAILED status, so updateAvailable becomes false and pendingUpdate is cleared.
     */
    private void updateState(UpdateCheckResult result) {
        checked = true;
        latestVersion = result.latestVersion;
        updateAvailable = result.status == UpdateStatus.UPDATE_AVAILABLE;
        latestStatus = result.statusMessage;

        if (result.successful && result.status == UpdateStatus.UPDATE_AVAILABLE) {
            pendingUpdate = result;
        } else {
            pendingUpdate = null;
        }
    }

    /**
     * Startup logging is quiet when the plugin is up to date or is a development build. Only
     * failures and available updates reach the console.
     */
    private void logStartupResult(UpdateCheckResult result) {
        if (!result.successful) {
            result.statusMessage.send(plugin, Bukkit.getConsoleSender());
            return;
        }
        if (result.status != UpdateStatus.UPDATE_AVAILABLE) {
            return;
        }

        CommandSender console = Bukkit.getConsoleSender();
        send(console, "available",
                "version", result.latestVersion);
        send(console, "current",
                "value", result.currentVersion);
        result.statusMessage.send(plugin, console);
        sendReleaseType(console, result.releaseType);
        send(console, "summary",
                "value", result.summary);
        send(console, "download",
                "value", firstNonBlank(result.releaseUrl, result.downloadUrl, getDefaultDownloadUrl()));
    }

    /**
     * values are alternating placeholder names and values, passed on to text().
     */
    private void send(CommandSender sender, String key, String... values) {
        text(key, values).send(plugin, sender);
    }

    /**
     * releaseType arrives capitalized from success(), such as Beta, and is lower-cased to pick the
     * type-beta message key. Other values, such as Hotfix, are shown as-is through the generic
     * type key.
     */
    private void sendReleaseType(CommandSender sender, String releaseType) {
        String token = releaseType.toLowerCase(Locale.ROOT);
        if (List.of("release", "beta", "alpha").contains(token)) {
            send(sender, "type-" + token);
        } else {
            send(sender, "type", "value", releaseType);
        }
    }

    /**
     * Pairs consecutive values as placeholder name and value, and drops a trailing unpaired value.
     * Map.copyOf rejects null keys and values, so every value passed in must be non-null.
     */
    private static UpdateText text(String key, String... values) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            placeholders.put(values[i], values[i + 1]);
        }
        return new UpdateText(key, Map.copyOf(placeholders));
    }

    /**
     * A null requester receives nothing. The whole report is sent from one main-thread task.
     */
    private void sendManualResult(CommandSender requester, UpdateCheckResult result) {
        if (requester == null) {
            return;
        }

        BridgeTasks.runSync(schedulerOwner, plugin.getLanguageManager().captureCommandRoot(() -> {
            send(requester, "check-title");
            send(requester, "source");

            if (!result.successful) {
                result.statusMessage.send(plugin, requester);
                return;
            }

            send(requester, "current",
                    "value", result.currentVersion);
            send(requester, "latest",
                    "value", result.latestVersion);
            sendReleaseType(requester, result.releaseType);
            result.statusMessage.send(plugin, requester);

            // On success title and summary are never null, because trimDisplay returns an empty
            // string for missing values.
            if (!result.title.isBlank()) {
                send(requester, "title",
                        "value", result.title);
            }

            if (!result.summary.isBlank()) {
                send(requester, "summary",
                        "value", result.summary);
            }

            send(requester, "download",
                    "value", firstNonBlank(result.releaseUrl, result.downloadUrl, getDefaultDownloadUrl()));

            // Only an available update prompts the sender to run the prepare step.
            if (result.status == UpdateStatus.UPDATE_AVAILABLE) {
                send(requester, "prepare");
            }
        }));
    }

    /**
     * Runs on the main thread. Unlike the manual report, it ends with a confirm prompt, unless the
     * version is not newer or a newer jar is already staged.
     */
    private void sendUpdatePreparation(CommandSender sender, UpdateCheckResult result) {
        send(sender, "update-title");
        send(sender, "source");

        if (!result.successful) {
            result.statusMessage.send(plugin, sender);
            return;
        }

        send(sender, "current",
                "value", result.currentVersion);
        send(sender, "latest",
                "value", result.latestVersion);
        sendReleaseType(sender, result.releaseType);
        result.statusMessage.send(plugin, sender);

        if (!result.title.isBlank()) {
            send(sender, "title",
                    "value", result.title);
        }

        if (!result.summary.isBlank()) {
            send(sender, "summary",
                    "value", result.summary);
        }

        if (result.status != UpdateStatus.UPDATE_AVAILABLE) {
            send(sender, "status-current");
            return;
        }

        // Checked here as well, so a prepare after staging points to a restart instead of asking
        // for another confirm.
        String stagedVersion = getAlreadyStagedUpdateVersion(PRODUCT_NAME, getStagedJarName());

        if (!stagedVersion.isBlank()) {
            send(sender, "already-staged",
                    "version", stagedVersion);
            send(sender, "restart");
            return;
        }

        send(sender, "download",
                "value", firstNonBlank(result.releaseUrl, result.downloadUrl, getDefaultDownloadUrl()));
        send(sender, "confirm");
    }

    /**
     * Blank URLs become empty strings, which confirmUpdate treats as having no direct download.
     */
    private String withSourceParameter(String url, String source) {
        if (url == null || url.isBlank()) {
            return "";
        }
        if (source == null || source.isBlank()) {
            return url;
        }

        String separator = url.contains("?") ? "&" : "?";
        return url + separator + "source=" + URLEncoder.encode(source, StandardCharsets.UTF_8);
    }

    /**
     * Returns the staged jar's version only if every check passes: the file exists, its plugin.yml
     * names the expected product, and it keeps the running main class. The version must also be
     * strictly newer than the running one. Any other case, or any read error, gives an empty
     * string.
     */
    private String getAlreadyStagedUpdateVersion(String expectedPluginName, String stagedJarName) {
        File stagedFile = getStagedUpdateFile(stagedJarName);

        if (stagedFile == null || !stagedFile.isFile()) {
            return "";
        }

        try (JarFile jarFile = new JarFile(stagedFile)) {
            JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");

            if (pluginYml == null) {
                return "";
            }

            try (InputStream inputStream = jarFile.getInputStream(pluginYml)) {
                String pluginYmlText = UpdateArtifactValidator.readDescriptor(inputStream);

                if (!containsExpectedPluginName(pluginYmlText, expectedPluginName)) {
                    return "";
                }
                if (!downloadedJarMatchesExpectedEdition(jarFile, pluginYmlText)) {
                    return "";
                }

                String stagedVersion = extractPluginYmlValue(pluginYmlText, "version");

                if (stagedVersion == null || stagedVersion.isBlank()) {
                    return "";
                }

                return compareVersions(stagedVersion, plugin.getDescription().getVersion()) > 0 ? stagedVersion : "";
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Resolves the server's update folder name against the plugins folder, taken as the parent of
     * this plugin's data folder. Returns null for a blank jar name.
     */
    private File getStagedUpdateFile(String stagedJarName) {
        if (stagedJarName == null || stagedJarName.isBlank()) {
            return null;
        }

        File pluginsFolder = plugin.getDataFolder().getParentFile();
        File updateFolder = new File(pluginsFolder, plugin.getServer().getUpdateFolder());
        return new File(updateFolder, stagedJarName);
    }

    /**
     * Downloads into a temp file inside the update folder, validates it, and then moves it onto
     * the staged name. Each failure path returns a failed StageResult with a message.
     */
    private StageResult stageUpdateJar(String directDownloadUrl, String latestVersion) {
        File tempFile = null;

        try {
            URL downloadUrl = new URL(directDownloadUrl);
            // Only HTTPS downloads are staged; other schemes fail before any connection is opened.
            if (!"https".equalsIgnoreCase(downloadUrl.getProtocol())) {
                return StageResult.failure(text("failure-download"));
            }
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty(
                    "User-Agent",
                    "MailboxGUI-DiscBridge/" + plugin.getDescription().getVersion() + " (" + getEditionToken() + ")"
            );
            // Authentication is added only when the download host equals the update endpoint's
            // host, so other file hosts never receive it.
            if (downloadUrl.getHost().equalsIgnoreCase(new URL(getDefaultEndpoint()).getHost())) {
                plugin.getEditionFeatures().applyUpdateAuthentication(connection);
            }

            int responseCode = connection.getResponseCode();

            if (responseCode < 200 || responseCode >= 300) {
                connection.disconnect();
                return StageResult.failure(text("failure-http",
                        "value", String.valueOf(responseCode)));
            }

            File pluginsFolder = plugin.getDataFolder().getParentFile();
            File updateFolder = new File(pluginsFolder, plugin.getServer().getUpdateFolder());

            // Creates the update folder on first use; a folder that cannot be created stops
            // staging.
            if (!updateFolder.exists() && !updateFolder.mkdirs()) {
                return StageResult.failure(text("failure-folder",
                        "value", updateFolder.getPath()));
            }

            // Creating the temp file in the same folder keeps the final move on one file system,
            // which ATOMIC_MOVE needs.
            tempFile = Files.createTempFile(updateFolder.toPath(), "discbridge-update-", ".tmp").toFile();
            File stagedFile = new File(updateFolder, getStagedJarName());

            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                inputStream.transferTo(outputStream);
            }

            // Validation happens before the staged name is touched, so a rejected download never
            // replaces an existing staged jar.
            if (!looksLikeExpectedPluginJar(tempFile, PRODUCT_NAME, latestVersion)) {
                if (!tempFile.delete()) {
                    reportCleanupFailure(tempFile);
                }
                return StageResult.failure(text("failure-jar"));
            }

            // Checked again after the download, which may have taken a while, so a plugin disabled
            // meanwhile leaves no new jar behind.
            if (!active()) {
                Files.deleteIfExists(tempFile.toPath());
                return StageResult.failure(text("failure-download"));
            }

            // Replaces atomically where the file system supports it, and otherwise falls back to a
            // plain replacing move.
            try {
                Files.move(
                        tempFile.toPath(),
                        stagedFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tempFile.toPath(), stagedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            return StageResult.success(stagedFile.getPath());
        } catch (Exception ex) {
            // Any error after the temp file exists attempts to delete it. A failed delete is
            // reported to the console.
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                reportCleanupFailure(tempFile);
            }
            return StageResult.failure(text("failure-download"));
        }
    }

    /**
     * Reads the first two bytes as a cheap check before opening the file as a jar. Then plugin.yml
     * must name the product, keep the running main class, and carry exactly the version the
     * service advertised. That version must also be newer than the running one. Any exception
     * means rejection.
     */
    private boolean looksLikeExpectedPluginJar(File file, String expectedPluginName, String expectedVersion) {
        if (file == null || !file.isFile() || file.length() < 4) {
            return false;
        }

        // Jar files are zip archives and start with the "PK" signature.
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            if (inputStream.read() != 'P' || inputStream.read() != 'K') {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }

        try (JarFile jarFile = new JarFile(file)) {
            JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");

            if (pluginYml == null) {
                return false;
            }

            try (InputStream inputStream = jarFile.getInputStream(pluginYml)) {
                String pluginYmlText = UpdateArtifactValidator.readDescriptor(inputStream);

                return containsExpectedPluginName(pluginYmlText, expectedPluginName)
                        && downloadedJarMatchesExpectedEdition(jarFile, pluginYmlText)
                        && expectedVersion.equals(extractPluginYmlValue(pluginYmlText, "version"))
                        && isDownloadedVersionNewer(pluginYmlText);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Staging runs asynchronously, so the console message is scheduled on the main thread, with
     * the path captured beforehand.
     */
    private void reportCleanupFailure(File file) {
        String path = file.getPath();
        BridgeTasks.runSync(
                schedulerOwner,
                () -> send(Bukkit.getConsoleSender(), "failure-cleanup",
                        "value", path)
        );
    }

    /**
     * Example: a plugin.yml main of a.b.C must equal the running plugin's main class, and the jar
     * must contain the entry a/b/C.class.
     */
    private boolean downloadedJarMatchesExpectedEdition(JarFile jarFile, String pluginYmlText) {
        if (jarFile == null) {
            return false;
        }
        String main = extractPluginYmlValue(pluginYmlText, "main");
        return main.equals(plugin.getDescription().getMain())
                && jarFile.getJarEntry(main.replace('.', '/') + ".class") != null;
    }

    /**
     * Returns false for a blank descriptor or a blank expected name. Otherwise it compares the
     * plugin.yml name case-insensitively.
     */
    private boolean containsExpectedPluginName(String pluginYmlText, String expectedPluginName) {
        if (pluginYmlText == null || pluginYmlText.isBlank() || expectedPluginName == null || expectedPluginName.isBlank()) {
            return false;
        }

        String actualName = extractPluginYmlValue(pluginYmlText, "name");
        return expectedPluginName.equalsIgnoreCase(actualName);
    }

    /**
     * Requires the downloaded version to be strictly newer; a version equal to the running one is
     * rejected.
     */
    private boolean isDownloadedVersionNewer(String pluginYmlText) {
        String downloadedVersion = extractPluginYmlValue(pluginYmlText, "version");
        String currentVersion = plugin.getDescription().getVersion();

        if (downloadedVersion == null || downloadedVersion.isBlank()) {
            return false;
        }

        return compareVersions(downloadedVersion, currentVersion) > 0;
    }

    private String extractPluginYmlValue(String pluginYmlText, String key) {
        return UpdateArtifactValidator.descriptorValue(pluginYmlText, key);
    }

    /**
     * Closes the given stream through the try-with-resources alias and decodes the whole body as
     * UTF-8.
     */
    private String readString(InputStream inputStream) throws Exception {
        try (InputStream stream = inputStream; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            stream.transferTo(outputStream);
            return outputStream.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Compares part by part, treating missing parts as 0. For example, 1.2 against 1.2.0 gives 0,
     * and 1.10 against 1.9 gives a positive result, because 10 > 9 numerically.
     */
    private int compareVersions(String first, String second) {
        int[] firstParts = parseVersion(first);
        int[] secondParts = parseVersion(second);
        int maxLength = Math.max(firstParts.length, secondParts.length);

        for (int i = 0; i < maxLength; i++) {
            int firstValue = i < firstParts.length ? firstParts[i] : 0;
            int secondValue = i < secondParts.length ? secondParts[i] : 0;

            if (firstValue != secondValue) {
                return Integer.compare(firstValue, secondValue);
            }
        }

        return 0;
    }

    /**
     * Drops everything from the first '-' and strips non-digits from each dot-separated piece. For
     * example, 2.0.1-SNAPSHOT gives [2, 0, 1], 1.2b gives [1, 2], and null or blank gives [0].
     */
    private int[] parseVersion(String version) {
        if (version == null || version.isBlank()) {
            return new int[]{0};
        }

        String cleanVersion = version.trim().split("-", 2)[0];
        String[] pieces = cleanVersion.split("\\.");
        int[] parts = new int[pieces.length];

        for (int i = 0; i < pieces.length; i++) {
            String digits = pieces[i].replaceAll("[^0-9]", "");
            parts[i] = digits.isBlank() ? 0 : Integer.parseInt(digits);
        }

        return parts;
    }

    /**
     * Returns the first argument that is non-null and non-blank, otherwise an empty string, never
     * null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }

        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Example: a 100-character summary with a limit of 220 is kept whole. A 100-character title
     * with a limit of 80 becomes its first 77 characters, trimmed, plus '...'.
     */
    private static String trimDisplay(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String trimmed = value.trim();
        if (trimmed.length() <= maxLength) {
            return trimmed;
        }

        return trimmed.substring(0, Math.max(0, maxLength - 3)).trim() + "...";
    }

    /**
     * DEVELOPMENT_BUILD means the running version is newer than the one the service reports.
     */
    private enum UpdateStatus {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        DEVELOPMENT_BUILD,
        FAILED
    }

    /**
     * Message key and placeholders, resolved under the updates. prefix by the language manager
     * when sent.
     */
    private record UpdateText(String key, Map<String, String> placeholders) {
        void send(MailboxGUIDiscBridgePlugin plugin, CommandSender sender) {
            plugin.getLanguageManager().send(sender, "updates." + key, placeholders);
        }
    }
    /**
     * The outcome of staging. path is the staged file on success and empty on failure.
     */
    private record StageResult(boolean successful, UpdateText message, String path) {
        private static StageResult success(String path) {
            return new StageResult(true, DiscBridgeUpdateManager.text("staged"), path);
        }

        private static StageResult failure(UpdateText message) {
            // A null message is replaced with failure-unknown, so callers can always send
            // message().
            return new StageResult(false, message == null ? DiscBridgeUpdateManager.text("failure-unknown") : message, "");
        }
    }

    /**
     * Release fields parsed from one JSON response. URL fallbacks are applied at construction, and
     * the validation helpers work on these fields.
     */
    private static class ReleaseMetadata {
        private final String latestVersion;
        private final String product;
        private final String edition;
        private final String channel;
        private final String updateApi;
        private final String releaseType;
        private final String title;
        private final String summary;
        private final String downloadUrl;
        private final String fileUrl;
        private final String releaseUrl;

        private ReleaseMetadata(
                String latestVersion,
                String product,
                String edition,
                String channel,
                String updateApi,
                String releaseType,
                String title,
                String summary,
                String downloadUrl,
                String fileUrl,
                String releaseUrl
        ) {
            this.latestVersion = latestVersion;
            this.product = product;
            this.edition = edition;
            this.channel = channel;
            this.updateApi = updateApi;
            this.releaseType = releaseType;
            this.title = title;
            this.summary = summary;
            this.downloadUrl = downloadUrl;
            this.fileUrl = fileUrl;
            this.releaseUrl = releaseUrl;
        }

        /**
         * Accepts several alias keys for some fields and takes the first alias with a non-blank
         * value. For example, latestVersion is tried before latest_version, latest and version.
         */
        private static ReleaseMetadata fromJson(String json, String defaultDownloadUrl, String defaultReleaseUrl) {
            String latest = firstJsonString(json, "latestVersion", "latest_version", "latest", "version");
            String product = firstJsonString(json, "product", "plugin", "name");
            String edition = firstJsonString(json, "edition");
            String channel = firstJsonString(json, "channel");
            String api = firstJsonString(json, "api", "updateApi", "releaseApi");
            String type = firstJsonString(json, "type", "releaseType");
            String title = firstJsonString(json, "title");
            String summary = firstJsonString(json, "summary");
            String downloadUrl = firstJsonString(json, "downloadUrl");
            String fileUrl = firstJsonString(json, "fileUrl", "jarUrl", "artifactUrl");
            String releaseUrl = firstJsonString(json, "releaseUrl");

            // Release type falls back to the channel and then to release. Download and release
            // URLs fall back to the edition defaults, but fileUrl has no fallback.
            return new ReleaseMetadata(
                    latest,
                    product,
                    edition,
                    channel,
                    api,
                    firstNonBlank(type, channel, "release"),
                    trimDisplay(title, TITLE_MAX_LENGTH),
                    trimDisplay(summary, SUMMARY_MAX_LENGTH),
                    firstNonBlank(downloadUrl, defaultDownloadUrl),
                    fileUrl,
                    firstNonBlank(releaseUrl, defaultReleaseUrl)
            );
        }

        /**
         * Lenient on purpose: a missing product on either side passes, and only two non-blank
         * values that differ fail.
         */
        private boolean matchesProduct(String expectedProduct) {
            return product == null
                    || product.isBlank()
                    || expectedProduct == null
                    || expectedProduct.isBlank()
                    || product.equalsIgnoreCase(expectedProduct);
        }

        private boolean matchesEdition(String expectedEdition) {
            return matchesRequiredToken(edition, expectedEdition);
        }

        private boolean matchesChannel(String expectedChannel) {
            return matchesRequiredToken(channel, expectedChannel);
        }

        private boolean matchesUpdateApi(String expectedApi) {
            return matchesRequiredToken(updateApi, expectedApi);
        }

        /**
         * Substitutes '-' so the failure message always has something to show.
         */
        private String displayEdition() {
            return edition == null || edition.isBlank() ? "-" : edition;
        }

        private String displayChannel() {
            return channel == null || channel.isBlank() ? "-" : channel;
        }

        /**
         * Strict: both values must be non-blank and equal after trimming, ignoring case, so a
         * response without an edition, channel or api fails.
         */
        private static boolean matchesRequiredToken(String actual, String expected) {
            return actual != null
                    && !actual.isBlank()
                    && expected != null
                    && !expected.isBlank()
                    && actual.trim().equalsIgnoreCase(expected.trim());
        }

        /**
         * Returns an empty string for a blank body, and for a key list with no non-blank match.
         */
        private static String firstJsonString(String json, String... keys) {
            if (json == null || json.isBlank() || keys == null) {
                return "";
            }

            for (String key : keys) {
                String value = jsonString(json, key);
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }

            return "";
        }

        /**
         * Finds the first "key": "value" pair anywhere in the body, allowing backslash escapes
         * inside the value. Only quoted string values are matched, so a numeric value yields an
         * empty string.
         */
        private static String jsonString(String json, String key) {
            Pattern pattern = Pattern.compile(
                    "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\""
            );
            Matcher matcher = pattern.matcher(json);
            if (!matcher.find()) {
                return "";
            }
            return unescapeJson(matcher.group(1));
        }

        /**
         * An escaped backslash is first swapped to a NUL placeholder so the later replacements
         * cannot misread it. Example: the raw text a\\n becomes a, a backslash and n, not a space.
         * Real escapes for newline, carriage return and tab become spaces.
         */
        private static String unescapeJson(String value) {
            if (value == null || value.isBlank()) {
                return "";
            }

            return value
                    .replace("\\\\", "\0")
                    .replace("\\\"", "\"")
                    .replace("\\/", "/")
                    .replace("\\n", " ")
                    .replace("\\r", " ")
                    .replace("\\t", " ")
                    .replace("\0", "\\")
                    .trim();
        }
    }

    /**
     * Immutable result of one check, handed from the async task to the main-thread reporting code.
     */
    private static class UpdateCheckResult {
        private final boolean successful;
        private final String currentVersion;
        private final String latestVersion;
        private final UpdateStatus status;
        private final UpdateText statusMessage;
        private final String releaseType;
        private final String title;
        private final String summary;
        private final String downloadUrl;
        private final String fileUrl;
        private final String releaseUrl;

        private UpdateCheckResult(
                boolean successful,
                String currentVersion,
                String latestVersion,
                UpdateStatus status,
                UpdateText statusMessage,
                String releaseType,
                String title,
                String summary,
                String downloadUrl,
                String fileUrl,
                String releaseUrl
        ) {
            this.successful = successful;
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
            this.status = status;
            this.statusMessage = statusMessage;
            this.releaseType = releaseType;
            this.title = title;
            this.summary = summary;
            this.downloadUrl = downloadUrl;
            this.fileUrl = fileUrl;
            this.releaseUrl = releaseUrl;
        }

        /**
         * Chooses status and message from the comparison sign, and capitalizes the release type
         * for display.
         */
        private static UpdateCheckResult success(
                String currentVersion,
                ReleaseMetadata metadata,
                int remoteComparedToCurrent
        ) {
            UpdateStatus status;
            UpdateText statusMessage;

            if (remoteComparedToCurrent > 0) {
                status = UpdateStatus.UPDATE_AVAILABLE;
                statusMessage = classifyUpdate(currentVersion, metadata.latestVersion);
            } else if (remoteComparedToCurrent < 0) {
                status = UpdateStatus.DEVELOPMENT_BUILD;
                statusMessage = text("status-newer");
            } else {
                status = UpdateStatus.UP_TO_DATE;
                statusMessage = text("status-current");
            }

            return new UpdateCheckResult(
                    true,
                    currentVersion,
                    metadata.latestVersion,
                    status,
                    statusMessage,
                    capitalize(metadata.releaseType),
                    metadata.title,
                    metadata.summary,
                    metadata.downloadUrl,
                    metadata.fileUrl,
                    metadata.releaseUrl
            );
        }

        /**
         * Empty versions and FAILED status make updateState clear pendingUpdate and
         * updateAvailable.
         */
        private static UpdateCheckResult failure(UpdateText message, String defaultDownloadUrl, String defaultReleaseUrl) {
            return new UpdateCheckResult(
                    false,
                    "",
                    "",
                    UpdateStatus.FAILED,
                    message == null ? text("failure-unknown") : message,
                    "",
                    "",
                    "",
                    defaultDownloadUrl,
                    "",
                    defaultReleaseUrl
            );
        }

        /**
         * Compares the major part first, then the minor part; the caller only uses this when the
         * remote version is newer. Example: 1.4.2 to 2.0.0 is major, 1.4.2 to 1.5.0 is feature,
         * and 1.4.2 to 1.4.3 is maintenance.
         */
        private static UpdateText classifyUpdate(String currentVersion, String latestVersion) {
            int[] current = parseStaticVersion(currentVersion);
            int[] latest = parseStaticVersion(latestVersion);

            int currentMajor = current.length > 0 ? current[0] : 0;
            int currentMinor = current.length > 1 ? current[1] : 0;
            int latestMajor = latest.length > 0 ? latest[0] : 0;
            int latestMinor = latest.length > 1 ? latest[1] : 0;

            if (latestMajor > currentMajor) {
                return text("status-major");
            }
            if (latestMinor > currentMinor) {
                return text("status-feature");
            }
            return text("status-maintenance");
        }

        /**
         * Same parsing as parseVersion, except that a digit run too large for an int becomes 0
         * instead of throwing.
         */
        private static int[] parseStaticVersion(String version) {
            if (version == null || version.isBlank()) {
                return new int[]{0};
            }

            String cleanVersion = version.trim().split("-", 2)[0];
            String[] pieces = cleanVersion.split("\\.");
            int[] parts = new int[pieces.length];

            for (int i = 0; i < pieces.length; i++) {
                String digits = pieces[i].replaceAll("[^0-9]", "");
                if (digits.isBlank()) {
                    parts[i] = 0;
                    continue;
                }
                try {
                    parts[i] = Integer.parseInt(digits);
                } catch (NumberFormatException ignored) {
                    parts[i] = 0;
                }
            }

            return parts;
        }

        /**
         * Examples: beta becomes Beta, and null or blank becomes Release. The rest of the text
         * keeps its case.
         */
        private static String capitalize(String value) {
            if (value == null || value.isBlank()) {
                return "Release";
            }

            String trimmed = value.trim();
            return Character.toUpperCase(trimmed.charAt(0)) + trimmed.substring(1);
        }
    }
}
