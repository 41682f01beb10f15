/*
 * Checks a remote release feed for newer builds of this plugin and, on command, downloads a
 * replacement jar into the server's update folder for the next restart. Network work runs on
 * asynchronous scheduler tasks. fetchLatestRelease tries an edition-specific feed and then a
 * shared one, parses the JSON with regular expressions into ReleaseMetadata, checks product,
 * edition, channel and API version, and wraps the version comparison in an UpdateCheckResult.
 * updateState stores that result in volatile fields that join notices and the confirm step read,
 * so confirmUpdate works only after a successful check has found a newer version. Staging writes
 * to a temporary file, checks that it is a plugin jar with the expected name, edition and a higher
 * version, then renames it into place; Premium builds send Basic credentials from config and block
 * the update commands until those are set.
 */
package com.telvetor.mguidiscbridge.update;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class DiscBridgeUpdateManager {

    /**
     * Base addresses for each edition's feed, download page and changelog. The getDefault methods
     * pick one set by edition, and the download and changelog bases also fill in when the feed
     * leaves those URLs out.
     */
    private static final String FREE_ENDPOINT = "https://updates.example/mailboxgui-discbridge/free/update.json";
    private static final String FREE_DOWNLOAD_URL = "https://updates.example/mailboxgui-discbridge/free/download/";
    private static final String FREE_RELEASE_URL = "https://updates.example/mailboxgui-discbridge/free/changelog/";

    private static final String PREMIUM_ENDPOINT = "https://updates.example/mailboxgui-discbridge/premium/update.json";
    private static final String PREMIUM_DOWNLOAD_URL = "https://updates.example/mailboxgui-discbridge/premium/download/";
    private static final String PREMIUM_RELEASE_URL = "https://updates.example/mailboxgui-discbridge/premium/changelog/";

    /**
     * Sent as the api query parameter and also required to equal the feed's api field, so a feed
     * answering for another API version is skipped.
     */
    private static final String UPDATE_API_VERSION = "2";
    /**
     * Compared, ignoring case, with the feed's product field and with the name line in a
     * downloaded jar's plugin.yml.
     */
    private static final String PRODUCT_NAME = "MailboxGUI-DiscBridge";
    private static final int CONNECT_TIMEOUT_MILLIS = 6000;
    private static final int READ_TIMEOUT_MILLIS = 8000;
    /**
     * Display limits that trimDisplay applies to the feed title and summary; the three-character
     * ellipsis counts toward them.
     */
    private static final int TITLE_MAX_LENGTH = 80;
    private static final int SUMMARY_MAX_LENGTH = 220;

    private final MailboxGUIDiscBridgePlugin plugin;
    /**
     * Written by updateState on scheduler worker threads and read on the main thread by join
     * notices and commands.
     */
    private volatile boolean checked;
    private volatile boolean updateAvailable;
    private volatile String latestVersion;
    /**
     * Shown to joining admins next to the latest version; it holds the last check's status
     * message.
     */
    private volatile String latestStatus = "Not checked";
    /**
     * Set only while the last check succeeded with a newer version; confirmUpdate takes its
     * download URLs from here.
     */
    private volatile UpdateCheckResult pendingUpdate;

    public DiscBridgeUpdateManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Startup path: it does nothing when updates are off or the startup check is disabled. On
     * Premium without credentials it only logs how to set them, and results go to the log rather
     * than to a sender.
     */
    public void checkNow() {
        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isUpdatesEnabled()) {
            return;
        }
        if (!plugin.getConfigManager().isUpdateCheckOnStartup()) {
            return;
        }

        // hasPremiumUpdateCredentials is false on the free edition, so the edition test keeps free
        // servers past this gate.
        if (plugin.isPremiumEdition() && !hasPremiumUpdateCredentials()) {
            plugin.getLogger().warning("DiscBridge Premium update checks require website account credentials.");
            plugin.getLogger().warning("Use /mbdiscord admin updatelogin set <username> <password> before using the Premium release system.");
            return;
        }

        runUpdateCheck(null, false);
    }

    /**
     * Unlike checkNow, this ignores the startup-check flag. The credential gate runs before the
     * enabled check, so a Premium server without credentials is told about credentials even when
     * updates are disabled.
     */
    public void checkManually(CommandSender sender) {
        if (sender == null) {
            return;
        }

        if (!canUsePremiumUpdateSystem(sender)) {
            return;
        }

        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isUpdatesEnabled()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cUpdate checker is disabled in config.yml.");
            return;
        }

        sender.sendMessage("§b[MailboxGUI-DiscBridge] §eChecking website release system for DiscBridge updates...");
        runUpdateCheck(sender, true);
    }

    /**
     * First half of the two-step update: it fetches and stores a fresh result off the main thread,
     * which sets or clears pendingUpdate, and then reports on the main thread with a hint to
     * confirm.
     */
    public void prepareUpdate(CommandSender sender) {
        if (sender == null) {
            return;
        }

        if (!canUsePremiumUpdateSystem(sender)) {
            return;
        }

        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isUpdatesEnabled()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cUpdate checker is disabled in config.yml.");
            return;
        }

        sender.sendMessage("§b[MailboxGUI-DiscBridge] §eChecking latest website release before staging update...");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UpdateCheckResult result = fetchLatestRelease();
            updateState(result);
            // Replies to the sender are sent from the main server thread, not from the worker.
            Bukkit.getScheduler().runTask(plugin, () -> sendUpdatePreparation(sender, result));
        });
    }

    public void confirmUpdate(CommandSender sender) {
        if (sender == null) {
            return;
        }

        if (!canUsePremiumUpdateSystem(sender)) {
            return;
        }

        // The volatile is read once, so a check finishing in the meantime cannot swap the result
        // between the test below and the download.
        UpdateCheckResult update = pendingUpdate;
        if (update == null || !update.successful || update.status != UpdateStatus.UPDATE_AVAILABLE) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cNo pending update is ready to install.");
            sender.sendMessage("§7Run §f/mbdiscord update §7first.");
            return;
        }

        // A staged jar newer than the running build ends the command here, so confirming twice
        // does not download a second time.
        String stagedVersion = getAlreadyStagedUpdateVersion(PRODUCT_NAME, getStagedJarName());
        if (!stagedVersion.isBlank()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §aMailboxGUI-DiscBridge " + stagedVersion + " is already staged for the next restart.");
            sender.sendMessage("§eRestart the server to complete the update.");
            return;
        }

        // The direct jar URL from the feed is preferred over the download page URL. The source tag
        // is joined with ? or & as the URL needs, so a URL ending in file.jar gains
        // ?source=plugin-update.
        String finalDownloadUrl = withSourceParameter(firstNonBlank(update.fileUrl, update.downloadUrl), "plugin-update");
        if (finalDownloadUrl == null || finalDownloadUrl.isBlank()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cThe website release did not provide a direct jar download URL.");
            sender.sendMessage("§7Download page: §f" + firstNonBlank(update.releaseUrl, getDefaultDownloadUrl()));
            return;
        }

        sender.sendMessage("§b[MailboxGUI-DiscBridge] §eDownloading DiscBridge " + update.latestVersion + " for next restart...");
        // The download and the file moves run on a worker thread, and the outcome is reported back
        // on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            StageResult stageResult = stageUpdateJar(finalDownloadUrl, update.latestVersion);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!stageResult.successful()) {
                    sender.sendMessage("§b[MailboxGUI-DiscBridge] §cUpdate download failed: " + stageResult.message());
                    sender.sendMessage("§7Your current jar was not changed.");
                    return;
                }

                sender.sendMessage("§b[MailboxGUI-DiscBridge] §aUpdate staged successfully.");
                sender.sendMessage("§7Target version: §f" + update.latestVersion);
                sender.sendMessage("§7Staged file: §f" + stageResult.path());
                sender.sendMessage("§eRestart the server to complete the update.");
            });
        });
    }

    /**
     * A staged jar takes precedence over the update-available notice, and either one is shown only
     * to operators or holders of the configured permission. Nothing about a new version appears
     * until some check has finished and found one.
     */
    public void notifyPlayerIfNeeded(Player player) {
        if (player == null) {
            return;
        }

        if (plugin.getConfigManager() == null
                || !plugin.getConfigManager().isUpdatesEnabled()
                || !plugin.getConfigManager().isUpdateNotifyAdminsOnJoin()) {
            return;
        }

        String stagedVersion = getAlreadyStagedUpdateVersion(PRODUCT_NAME, getStagedJarName());
        if (!stagedVersion.isBlank()) {
            if (canReceiveUpdateNotice(player)) {
                player.sendMessage("§b[MailboxGUI-DiscBridge] §aMailboxGUI-DiscBridge " + stagedVersion + " is already staged for the next restart.");
                player.sendMessage("§eRestart the server to complete the update.");
            }
            return;
        }

        if (!checked || !updateAvailable || latestVersion == null || latestVersion.isBlank()) {
            return;
        }

        if (!canReceiveUpdateNotice(player)) {
            return;
        }

        player.sendMessage("§b[MailboxGUI-DiscBridge] §eUpdate available: §f" + latestVersion);
        player.sendMessage("§7Current: §f" + plugin.getDescription().getVersion() + " §8| §7Status: §f" + latestStatus);
        player.sendMessage("§7Run §f/mbdiscord admin updatecheck §7for details.");
    }

    /**
     * Operators always qualify; when the configured permission is blank or missing, only operators
     * do.
     */
    private boolean canReceiveUpdateNotice(Player player) {
        if (player == null || plugin.getConfigManager() == null) {
            return false;
        }

        String permission = plugin.getConfigManager().getUpdateNotifyPermission();
        return player.isOp() || (permission != null && !permission.isBlank() && player.hasPermission(permission));
    }

    /**
     * Shared by startup and manual checks. The manual branch switches to the main thread inside
     * sendManualResult, while the startup branch logs directly from the worker thread.
     */
    private void runUpdateCheck(CommandSender requester, boolean manual) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UpdateCheckResult result = fetchLatestRelease();
            updateState(result);

            if (manual) {
                sendManualResult(requester, result);
            } else {
                logStartupResult(result);
            }
        });
    }

    /**
     * Tries each endpoint in turn and returns the first response that passes every check. Each
     * rejection or exception overwrites lastFailure and moves on, so when all endpoints fail the
     * result carries the last endpoint's problem.
     */
    private UpdateCheckResult fetchLatestRelease() {
        String currentVersion = plugin.getDescription().getVersion().trim();
        String lastFailure = "Website update endpoint did not return a usable release response.";

        for (String endpoint : buildUpdateEndpoints()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setRequestProperty("Accept", "application/json");
                // Downloads send the same User-Agent format, version plus edition token.
                connection.setRequestProperty("User-Agent", "MailboxGUI-DiscBridge/" + plugin.getDescription().getVersion() + " (" + getEditionToken() + ")");
                // Adds an Authorization header only on Premium with both credentials set.
                applyPremiumUpdateAuth(connection);

                int responseCode = connection.getResponseCode();
                // Any status outside 200 to 299, redirects included, rejects this endpoint.
                if (responseCode < 200 || responseCode >= 300) {
                    connection.disconnect();
                    lastFailure = "Website update endpoint returned HTTP " + responseCode + ".";
                    continue;
                }

                String body = readString(connection.getInputStream());
                // Catches pages that arrive with a 2xx status but contain HTML, such as a login or
                // error page.
                if (!looksLikeJsonResponse(connection.getContentType(), body)) {
                    lastFailure = "Website update endpoint returned non-JSON content. Check the update.json route for MailboxGUI-DiscBridge " + plugin.getEditionName() + ".";
                    continue;
                }

                ReleaseMetadata metadata = ReleaseMetadata.fromJson(body, getDefaultDownloadUrl(), getDefaultReleaseUrl());
                // Because of the key order in fromJson, latestVersion is used before
                // latest_version, latest and version.
                if (metadata.latestVersion == null || metadata.latestVersion.isBlank()) {
                    lastFailure = "Website update endpoint JSON did not include a latest version.";
                    continue;
                }

                // The product check is lenient, so a feed without a product field passes. The
                // edition, channel and API checks below are strict and reject a feed that lacks
                // the field.
                if (!metadata.matchesProduct(PRODUCT_NAME)) {
                    lastFailure = "Website update endpoint returned release data for the wrong product.";
                    continue;
                }
                if (!metadata.matchesEdition(getEditionToken())) {
                    lastFailure = "Website update endpoint returned " + metadata.displayEdition()
                            + " release data, but this jar is " + plugin.getEditionName() + ".";
                    continue;
                }
                if (!metadata.matchesChannel(getConfiguredReleaseChannel())) {
                    lastFailure = "Website update endpoint returned " + metadata.displayChannel()
                            + " release data, but the configured channel is " + getConfiguredReleaseChannel() + ".";
                    continue;
                }
                if (!metadata.matchesUpdateApi(UPDATE_API_VERSION)) {
                    lastFailure = "Website update endpoint is not using the DiscBridge 2.0.0 release API.";
                    continue;
                }

                // A positive value means the feed is newer. For example, 1.10.0 against 1.9 is
                // positive because 10 beats 9 at the second part.
                int comparison = compareVersions(metadata.latestVersion, currentVersion);
                return UpdateCheckResult.success(currentVersion, metadata, comparison);
            } catch (Exception e) {
                lastFailure = "Failed to check website release system: " + e.getMessage();
            }
        }

        return UpdateCheckResult.failure(lastFailure, getDefaultDownloadUrl(), getDefaultReleaseUrl());
    }

    /**
     * Chooses ? or & by whether the base already has a query. For the default feeds that is ?,
     * giving base?api=2&product=...&edition=free&channel=release&current=<running version>.
     */
    private String buildUpdateEndpoint() {
        String endpoint = getDefaultEndpoint();
        String separator = endpoint.contains("?") ? "&" : "?";
        return appendUpdateQuery(endpoint + separator, getConfiguredReleaseChannel());
    }

    /**
     * The edition feed comes first, then the shared feed. The contains check keeps the list free
     * of a duplicate when both build to the same string.
     */
    private List<String> buildUpdateEndpoints() {
        List<String> endpoints = new ArrayList<>();
        String preferred = buildUpdateEndpoint();
        if (preferred != null && !preferred.isBlank()) {
            endpoints.add(preferred);
        }

        // Shared legacy endpoint, tried after the edition-specific one.
        String legacy = appendUpdateQuery("https://updates.example/mailboxgui-discbridge/update.json?", getConfiguredReleaseChannel());
        if (!endpoints.contains(legacy)) {
            endpoints.add(legacy);
        }
        return endpoints;
    }

    /**
     * The caller must supply the trailing ? or &. Each value is URL-encoded, and current is the
     * trimmed running version.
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
     * The value is trimmed and lower-cased, so " Beta " becomes beta. Anything other than release,
     * beta or alpha falls back to release, including a blank value or a missing config manager.
     */
    private String getConfiguredReleaseChannel() {
        String channel = plugin.getConfigManager() == null ? "release" : plugin.getConfigManager().getUpdateChannel();
        String normalized = channel == null ? "" : channel.trim().toLowerCase(Locale.ROOT);
        if (!normalized.equals("release") && !normalized.equals("beta") && !normalized.equals("alpha")) {
            return "release";
        }
        return normalized;
    }

    /**
     * A null becomes an empty parameter value rather than the text null.
     */
    private static String urlEncode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }


    /**
     * Accepts a body whose trimmed text starts with { or [, so a JSON object served as text/plain
     * passes. An HTML page starting with < is rejected.
     */
    private boolean looksLikeJsonResponse(String contentType, String body) {
        String trimmedBody = body == null ? "" : body.trim();
        boolean jsonBody = trimmedBody.startsWith("{") || trimmedBody.startsWith("[");
        boolean jsonContentType = contentType != null && contentType.toLowerCase().contains("json");
        return jsonBody && (jsonContentType || !trimmedBody.startsWith("<"));
    }

    private String getDefaultEndpoint() {
        return plugin.isPremiumEdition() ? PREMIUM_ENDPOINT : FREE_ENDPOINT;
    }

    private String getDefaultDownloadUrl() {
        return plugin.isPremiumEdition() ? PREMIUM_DOWNLOAD_URL : FREE_DOWNLOAD_URL;
    }

    private String getDefaultReleaseUrl() {
        return plugin.isPremiumEdition() ? PREMIUM_RELEASE_URL : FREE_RELEASE_URL;
    }

    /**
     * Edition token used in the query string, in the User-Agent and in the feed's edition check.
     */
    private String getEditionToken() {
        return plugin.isPremiumEdition() ? "premium" : "free";
    }

    /**
     * Fixed file name for the staged jar. It is both the name checked for an already staged update
     * and the target of the final rename.
     */
    private String getStagedJarName() {
        return plugin.isPremiumEdition() ? "MailboxGUI-DiscBridge-Premium.jar" : "MailboxGUI-DiscBridge.jar";
    }

    /**
     * Always false on the free edition, so callers pair it with an edition test.
     */
    public boolean hasPremiumUpdateCredentials() {
        if (!plugin.isPremiumEdition() || plugin.getConfigManager() == null) {
            return false;
        }

        String username = plugin.getConfigManager().getUpdateAuthUsername();
        String password = plugin.getConfigManager().getUpdateAuthPassword();
        return username != null && !username.isBlank() && password != null && !password.isBlank();
    }

    /**
     * The username is trimmed, the password is stored as given, and a null becomes empty. The
     * config manager is reloaded so that its getters, which applyPremiumUpdateAuth reads, return
     * the new values; on the free edition nothing happens.
     */
    public void setPremiumUpdateCredentials(String username, String password) {
        if (!plugin.isPremiumEdition()) {
            return;
        }

        plugin.getConfig().set("updates.auth.username", username == null ? "" : username.trim());
        plugin.getConfig().set("updates.auth.password", password == null ? "" : password);
        plugin.saveConfig();
        if (plugin.getConfigManager() != null) {
            plugin.getConfigManager().reload();
        }
    }

    /**
     * Empties both values, which makes hasPremiumUpdateCredentials false and blocks the Premium
     * update commands until credentials are set again.
     */
    public void clearPremiumUpdateCredentials() {
        if (!plugin.isPremiumEdition()) {
            return;
        }

        plugin.getConfig().set("updates.auth.username", "");
        plugin.getConfig().set("updates.auth.password", "");
        plugin.saveConfig();
        if (plugin.getConfigManager() != null) {
            plugin.getConfigManager().reload();
        }
    }

    /**
     * The free edition always passes. Premium passes only with both credentials set; otherwise the
     * sender is told how to set them.
     */
    private boolean canUsePremiumUpdateSystem(CommandSender sender) {
        if (!plugin.isPremiumEdition() || hasPremiumUpdateCredentials()) {
            return true;
        }

        sender.sendMessage("§b[MailboxGUI-DiscBridge] §cPremium updates require website account credentials with a purchased DiscBridge Premium license.");
        sender.sendMessage("§7Use §f/mbdiscord admin updatelogin set <username> <password> §7then run the update command again.");
        return false;
    }

    /**
     * Builds username:password from the trimmed username and the untrimmed password and encodes it
     * in Base64 for HTTP Basic authentication. It adds no header when either value is blank.
     */
    private void applyPremiumUpdateAuth(HttpURLConnection connection) {
        if (connection == null || !plugin.isPremiumEdition() || plugin.getConfigManager() == null) {
            return;
        }

        String username = plugin.getConfigManager().getUpdateAuthUsername();
        String password = plugin.getConfigManager().getUpdateAuthPassword();
        if (username == null || username.isBlank() || password == null || password.isBlank()) {
            return;
        }

        String token = username.trim() + ":" + password;
        String encoded = Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", "Basic " + encoded);
    }

    /**
     * Runs on worker threads. A failed or not-newer result clears pendingUpdate, so a later check
     * withdraws an update that confirmUpdate would otherwise install. A failure also empties
     * latestVersion, which stops join notices.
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
     * Logs nothing when up to date or on a development build; failures and available updates are
     * logged as warnings.
     */
    private void logStartupResult(UpdateCheckResult result) {
        if (!result.successful) {
            plugin.getLogger().warning(result.statusMessage);
            return;
        }

        if (result.status != UpdateStatus.UPDATE_AVAILABLE) {
            return;
        }

        plugin.getLogger().warning("Update available: " + result.latestVersion + " (current: " + result.currentVersion + ").");
        plugin.getLogger().warning("Type: " + result.releaseType + " | Status: " + result.statusMessage);
        plugin.getLogger().warning("Summary: " + result.summary);
        // Prefers the changelog URL, which fromJson fills with the edition default when the feed
        // omits it.
        plugin.getLogger().warning("Download: " + firstNonBlank(result.releaseUrl, result.downloadUrl, getDefaultDownloadUrl()));
    }

    /**
     * A null requester drops the report; the shared state has already been updated by the caller.
     */
    private void sendManualResult(CommandSender requester, UpdateCheckResult result) {
        if (requester == null) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            requester.sendMessage("§b[MailboxGUI-DiscBridge] §eUpdate Check");
            requester.sendMessage("§7Source: §fWebsite Release System");

            if (!result.successful) {
                requester.sendMessage("§7Status: §c" + result.statusMessage);
                return;
            }

            requester.sendMessage("§7Current: §f" + result.currentVersion);
            requester.sendMessage("§7Latest: §f" + result.latestVersion);
            requester.sendMessage("§7Type: §f" + result.releaseType);
            requester.sendMessage("§7Status: §f" + result.statusMessage);
            if (!result.title.isBlank()) {
                requester.sendMessage("§7Title: §f" + result.title);
            }
            if (!result.summary.isBlank()) {
                requester.sendMessage("§7Summary: §f" + result.summary);
            }
            requester.sendMessage("§7Download: §f" + firstNonBlank(result.releaseUrl, result.downloadUrl, getDefaultDownloadUrl()));

            if (result.status == UpdateStatus.UPDATE_AVAILABLE) {
                requester.sendMessage("§eRun §f/mbdiscord update §eto prepare this update.");
            }
        });
    }

    /**
     * Runs on the main thread. After a successful check it stops when already up to date or when a
     * newer jar is already staged; otherwise it shows the download link and the confirm command.
     */
    private void sendUpdatePreparation(CommandSender sender, UpdateCheckResult result) {
        sender.sendMessage("§b[MailboxGUI-DiscBridge] §eUpdate");
        sender.sendMessage("§7Source: §fWebsite Release System");

        if (!result.successful) {
            sender.sendMessage("§7Status: §c" + result.statusMessage);
            return;
        }

        sender.sendMessage("§7Current: §f" + result.currentVersion);
        sender.sendMessage("§7Latest: §f" + result.latestVersion);
        sender.sendMessage("§7Type: §f" + result.releaseType);
        sender.sendMessage("§7Status: §f" + result.statusMessage);
        if (!result.title.isBlank()) {
            sender.sendMessage("§7Title: §f" + result.title);
        }
        if (!result.summary.isBlank()) {
            sender.sendMessage("§7Summary: §f" + result.summary);
        }

        if (result.status != UpdateStatus.UPDATE_AVAILABLE) {
            sender.sendMessage("§aMailboxGUI-DiscBridge is already up to date.");
            return;
        }

        String stagedVersion = getAlreadyStagedUpdateVersion(PRODUCT_NAME, getStagedJarName());
        if (!stagedVersion.isBlank()) {
            sender.sendMessage("§aMailboxGUI-DiscBridge " + stagedVersion + " is already staged for the next restart.");
            sender.sendMessage("§eRestart the server to complete the update.");
            return;
        }

        sender.sendMessage("§7Download: §f" + firstNonBlank(result.releaseUrl, result.downloadUrl, getDefaultDownloadUrl()));
        sender.sendMessage("§eRun §f/mbdiscord update confirm §eto download and stage the update for next restart.");
    }

    /**
     * A blank URL gives an empty string and a blank source leaves the URL unchanged. The source
     * value is URL-encoded.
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
     * Returns the version from the staged jar's plugin.yml only when the jar exists, has the
     * expected plugin name and is newer than the running build. For example, a staged 2.0.0 on a
     * server running 2.0.0 returns empty, and any error reading the jar also returns empty.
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
                String pluginYmlText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                if (!containsExpectedPluginName(pluginYmlText, expectedPluginName)) {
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
     * Resolves the server's configured update folder relative to the plugins folder, taken as the
     * parent of this plugin's data folder.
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
     * Downloads to a temporary file, checks it, deletes any older staged jar and renames the
     * temporary file onto the staged name. The running jar is never written.
     */
    private StageResult stageUpdateJar(String directDownloadUrl, String latestVersion) {
        File tempFile = null;
        try {
            URL downloadUrl = new URL(directDownloadUrl);
            // Only HTTPS download URLs are accepted.
            if (!"https".equalsIgnoreCase(downloadUrl.getProtocol())) {
                return StageResult.failure("Download URL is not HTTPS: " + directDownloadUrl);
            }
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "MailboxGUI-DiscBridge/" + plugin.getDescription().getVersion() + " (" + getEditionToken() + ")");
            // Credentials are sent only to the host of this edition's feed, not to another
            // download host the feed might name.
            if (downloadUrl.getHost().equalsIgnoreCase(new URL(getDefaultEndpoint()).getHost())) {
                applyPremiumUpdateAuth(connection);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                connection.disconnect();
                return StageResult.failure("Download returned HTTP " + responseCode + ".");
            }

            File pluginsFolder = plugin.getDataFolder().getParentFile();
            File updateFolder = new File(pluginsFolder, plugin.getServer().getUpdateFolder());
            // mkdirs runs only when the folder is missing, and a failure to create it ends
            // staging.
            if (!updateFolder.exists() && !updateFolder.mkdirs()) {
                return StageResult.failure("Could not create Bukkit update folder: " + updateFolder.getPath());
            }

            // The .tmp suffix keeps a partial download from carrying the staged jar's name.
            tempFile = new File(updateFolder, "MailboxGUI-DiscBridge-" + latestVersion + ".tmp");
            File stagedFile = new File(updateFolder, getStagedJarName());

            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                inputStream.transferTo(outputStream);
            }

            // A download that fails the checks is deleted before returning, which leaves any
            // earlier staged jar in place.
            if (!looksLikeExpectedPluginJar(tempFile, PRODUCT_NAME)) {
                if (!tempFile.delete()) {
                    plugin.getLogger().warning("Could not delete invalid staged update file: " + tempFile.getPath());
                }
                return StageResult.failure("Downloaded file was not a valid " + PRODUCT_NAME + " plugin jar. Check the website direct download URL.");
            }

            // The old staged jar is removed first because File.renameTo may fail onto an existing
            // file on some platforms.
            if (stagedFile.exists() && !stagedFile.delete()) {
                return StageResult.failure("Could not replace existing staged update jar: " + stagedFile.getPath());
            }

            if (!tempFile.renameTo(stagedFile)) {
                return StageResult.failure("Could not move staged update into place: " + stagedFile.getPath());
            }

            return StageResult.success(stagedFile.getPath());
        } catch (Exception e) {
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                plugin.getLogger().warning("Could not delete failed staged update file: " + tempFile.getPath());
            }
            return StageResult.failure(e.getMessage());
        }
    }

    /**
     * Checks the cheap signs first: at least four bytes and the zip signature. It then reads
     * plugin.yml for the name, checks the edition and requires a newer version, and any failure or
     * error returns false.
     */
    private boolean looksLikeExpectedPluginJar(File file, String expectedPluginName) {
        if (file == null || !file.isFile() || file.length() < 4L) {
            return false;
        }

        // A jar is a zip archive, which starts with the "PK" signature.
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
                String pluginYmlText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                return containsExpectedPluginName(pluginYmlText, expectedPluginName)
                        && downloadedJarMatchesExpectedEdition(jarFile)
                        && isDownloadedVersionNewer(pluginYmlText);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Infers the edition from whether one Premium-only class entry is present. A jar of the other
     * edition is rejected, for example a free jar on a Premium server.
     */
    private boolean downloadedJarMatchesExpectedEdition(JarFile jarFile) {
        if (jarFile == null) {
            return false;
        }

        boolean downloadedPremium = jarFile.getJarEntry("com/telvetor/mguidiscbridge/premium/PremiumNetworkNodeService.class") != null;
        return downloadedPremium == plugin.isPremiumEdition();
    }

    /**
     * Compares, ignoring case, with the name value read from plugin.yml. Blank text or a blank
     * expected name fails.
     */
    private boolean containsExpectedPluginName(String pluginYmlText, String expectedPluginName) {
        if (pluginYmlText == null || pluginYmlText.isBlank() || expectedPluginName == null || expectedPluginName.isBlank()) {
            return false;
        }
        String actualName = extractPluginYmlValue(pluginYmlText, "name");
        return expectedPluginName.equalsIgnoreCase(actualName);
    }

    /**
     * Requires a strictly higher version, so downloading the running version again is rejected.
     */
    private boolean isDownloadedVersionNewer(String pluginYmlText) {
        String downloadedVersion = extractPluginYmlValue(pluginYmlText, "version");
        String currentVersion = plugin.getDescription().getVersion();
        if (downloadedVersion == null || downloadedVersion.isBlank()) {
            return false;
        }
        return compareVersions(downloadedVersion, currentVersion) > 0;
    }

    /**
     * Reads line by line rather than parsing YAML. The first line whose trimmed text starts with
     * key: (ignoring case) wins, indented lines included, and all quote characters are stripped,
     * so version: '2.1.0' gives 2.1.0.
     */
    private String extractPluginYmlValue(String pluginYmlText, String key) {
        if (pluginYmlText == null || pluginYmlText.isBlank() || key == null || key.isBlank()) {
            return "";
        }

        String prefix = key + ":";
        for (String line : pluginYmlText.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.toLowerCase().startsWith(prefix.toLowerCase())) {
                return trimmed.substring(prefix.length()).trim().replace("\"", "").replace("'", "");
            }
        }
        return "";
    }

    /**
     * Reads the whole stream as UTF-8, and try-with-resources closes it.
     */
    private String readString(InputStream inputStream) throws Exception {
        try (InputStream stream = inputStream;
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            stream.transferTo(outputStream);
            return outputStream.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Compares part by part as numbers and pads the shorter version with zeros, so 1.2 equals
     * 1.2.0 and 1.10 is newer than 1.9.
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
     * Drops everything from the first hyphen and keeps only the digits of each dot-separated part.
     * So 2.1.0-SNAPSHOT gives [2, 1, 0], v3.x gives [3, 0], and blank gives [0].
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
     * Returns the first value that is neither null nor blank, or an empty string when there is
     * none.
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
     * Trims the text, then cuts long text so the result with ... is at most maxLength. A
     * 100-character title with limit 80 keeps 77 characters before the ellipsis, or fewer if the
     * cut ends in whitespace.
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
     * Outcome of staging: path is filled only on success, and message is never blank.
     */
    private record StageResult(boolean successful, String message, String path) {
        private static StageResult success(String path) {
            return new StageResult(true, "Success", path);
        }

        private static StageResult failure(String message) {
            return new StageResult(false, message == null || message.isBlank() ? "Unknown failure" : message, "");
        }
    }

    /**
     * FAILED comes only from UpdateCheckResult.failure. DEVELOPMENT_BUILD means the feed version
     * is lower than the running one.
     */
    private enum UpdateStatus {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        DEVELOPMENT_BUILD,
        FAILED
    }

    /**
     * Unchangeable snapshot of one check. It is passed between threads through the volatile
     * fields.
     */
    private static class UpdateCheckResult {
        private final boolean successful;
        private final String currentVersion;
        private final String latestVersion;
        private final UpdateStatus status;
        private final String statusMessage;
        private final String releaseType;
        private final String title;
        private final String summary;
        private final String downloadUrl;
        private final String fileUrl;
        private final String releaseUrl;

        private UpdateCheckResult(boolean successful,
                                  String currentVersion,
                                  String latestVersion,
                                  UpdateStatus status,
                                  String statusMessage,
                                  String releaseType,
                                  String title,
                                  String summary,
                                  String downloadUrl,
                                  String fileUrl,
                                  String releaseUrl) {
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
         * Maps the sign of the comparison to a status. releaseType is capitalized for display, so
         * beta becomes Beta.
         */
        private static UpdateCheckResult success(String currentVersion, ReleaseMetadata metadata, int remoteComparedToCurrent) {
            UpdateStatus status;
            String statusMessage;
            if (remoteComparedToCurrent > 0) {
                status = UpdateStatus.UPDATE_AVAILABLE;
                statusMessage = classifyUpdate(currentVersion, metadata.latestVersion);
            } else if (remoteComparedToCurrent < 0) {
                status = UpdateStatus.DEVELOPMENT_BUILD;
                statusMessage = "Running newer/development build";
            } else {
                status = UpdateStatus.UP_TO_DATE;
                statusMessage = "Up to date";
            }

            return new UpdateCheckResult(true,
                    currentVersion,
                    metadata.latestVersion,
                    status,
                    statusMessage,
                    capitalize(metadata.releaseType),
                    metadata.title,
                    metadata.summary,
                    metadata.downloadUrl,
                    metadata.fileUrl,
                    metadata.releaseUrl);
        }

        /**
         * Keeps the default download and changelog URLs so messages can still point somewhere;
         * both versions are empty.
         */
        private static UpdateCheckResult failure(String message, String defaultDownloadUrl, String defaultReleaseUrl) {
            return new UpdateCheckResult(false,
                    "",
                    "",
                    UpdateStatus.FAILED,
                    message == null || message.isBlank() ? "Unknown update check failure" : message,
                    "",
                    "",
                    "",
                    defaultDownloadUrl,
                    "",
                    defaultReleaseUrl);
        }

        /**
         * Called only when the feed is newer. A larger first part means a major update (1.4.2 to
         * 2.0.0), and otherwise a larger second part means a feature update (1.4.2 to 1.5.0).
         * Anything else, such as 1.4.2 to 1.4.3, counts as maintenance.
         */
        private static String classifyUpdate(String currentVersion, String latestVersion) {
            int[] current = parseStaticVersion(currentVersion);
            int[] latest = parseStaticVersion(latestVersion);

            int currentMajor = current.length > 0 ? current[0] : 0;
            int currentMinor = current.length > 1 ? current[1] : 0;
            int latestMajor = latest.length > 0 ? latest[0] : 0;
            int latestMinor = latest.length > 1 ? latest[1] : 0;

            if (latestMajor > currentMajor) {
                return "Major update available";
            }
            if (latestMinor > currentMinor) {
                return "Feature update available";
            }
            return "Maintenance update available";
        }

        /**
         * Parses like parseVersion, cutting at the first hyphen and keeping digits only. A digit
         * run too large for an int becomes 0 here.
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
                } else {
                    try {
                        parts[i] = Integer.parseInt(digits);
                    } catch (NumberFormatException ignored) {
                        parts[i] = 0;
                    }
                }
            }

            return parts;
        }

        /**
         * A blank value becomes Release. Only the first character is uppercased; the rest is kept
         * as it is.
         */
        private static String capitalize(String value) {
            if (value == null || value.isBlank()) {
                return "Release";
            }
            String trimmed = value.trim();
            return Character.toUpperCase(trimmed.charAt(0)) + trimmed.substring(1);
        }
    }

    /**
     * Fields as read from the feed JSON, after fromJson applies the display limits and URL
     * fallbacks.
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

        private ReleaseMetadata(String latestVersion,
                                String product,
                                String edition,
                                String channel,
                                String updateApi,
                                String releaseType,
                                String title,
                                String summary,
                                String downloadUrl,
                                String fileUrl,
                                String releaseUrl) {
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
         * Each field tries its keys in order and takes the first non-blank string value. The type
         * falls back to the channel and then to release; fileUrl has no fallback, so confirmUpdate
         * uses the download URL when the feed gives no direct jar link.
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

            return new ReleaseMetadata(latest,
                    product,
                    edition,
                    channel,
                    api,
                    firstNonBlank(type, channel, "release"),
                    trimDisplay(title, TITLE_MAX_LENGTH),
                    trimDisplay(summary, SUMMARY_MAX_LENGTH),
                    firstNonBlank(downloadUrl, defaultDownloadUrl),
                    fileUrl,
                    firstNonBlank(releaseUrl, defaultReleaseUrl));
        }

        /**
         * Passes when either side is blank, unlike matchesRequiredToken.
         */
        private boolean matchesProduct(String expectedProduct) {
            return product == null || product.isBlank() || expectedProduct == null || expectedProduct.isBlank()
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

        private String displayEdition() {
            return edition == null || edition.isBlank() ? "unknown-edition" : edition;
        }

        private String displayChannel() {
            return channel == null || channel.isBlank() ? "unknown-channel" : channel;
        }

        /**
         * Both values must be non-blank and equal after trimming, ignoring case, so a missing
         * field fails.
         */
        private static boolean matchesRequiredToken(String actual, String expected) {
            return actual != null && !actual.isBlank()
                    && expected != null && !expected.isBlank()
                    && actual.trim().equalsIgnoreCase(expected.trim());
        }

        /**
         * Returns empty for blank JSON or when no key yields a non-blank string.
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
         * Finds the first occurrence of the quoted key followed by a quoted string anywhere in the
         * text, nested objects included, and escaped quotes stay inside the match. Only string
         * values match, so a numeric field such as "api": 2 reads as empty.
         */
        private static String jsonString(String json, String key) {
            Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"");
            Matcher matcher = pattern.matcher(json);
            if (!matcher.find()) {
                return "";
            }
            return unescapeJson(matcher.group(1));
        }

        /**
         * Escaped backslashes are first swapped for a NUL placeholder so the replacements after it
         * cannot consume them, then restored as single backslashes. Newline, carriage-return and
         * tab escapes become spaces.
         */
        private static String unescapeJson(String value) {
            if (value == null || value.isBlank()) {
                return "";
            }
            return value.replace("\\\\", "\0")
                    .replace("\\\"", "\"")
                    .replace("\\/", "/")
                    .replace("\\n", " ")
                    .replace("\\r", " ")
                    .replace("\\t", " ")
                    .replace("\0", "\\")
                    .trim();
        }
    }
}
