/*
 * Checks a remote release endpoint for a newer build of this plugin, reports the result to the
 * console, to a command sender or to joining players, and can download a newer jar into the
 * server's update folder for the next restart. Network and file work runs in Bukkit async tasks,
 * and messages to a sender are scheduled back onto the main thread with runTask. A check runs
 * fetchLatestRelease, which parses the JSON with regexes into ReleaseMetadata and wraps it in an
 * UpdateCheckResult. updateState then copies that result into volatile fields that join notices
 * and confirmUpdate read later. confirmUpdate stages a jar only after an earlier check has left an
 * UPDATE_AVAILABLE result in pendingUpdate.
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
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class DiscBridgeUpdateManager {

    private static final String DEFAULT_ENDPOINT = "https://releases.example/mailboxgui-discbridge/update.json";
    private static final String DEFAULT_DOWNLOAD_URL = "https://releases.example/mailboxgui-discbridge/download/";
    private static final String DEFAULT_RELEASE_URL = "https://releases.example/mailboxgui-discbridge/changelog/";

    /**
     * Both timeouts apply to the metadata request in fetchLatestRelease and to the jar download in
     * stageUpdateJar.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 6000;
    private static final int READ_TIMEOUT_MILLIS = 8000;

    /**
     * ReleaseMetadata.fromJson passes these limits to trimDisplay, so titles and summaries are
     * already shortened before they reach any chat or log output.
     */
    private static final int TITLE_MAX_LENGTH = 80;
    private static final int SUMMARY_MAX_LENGTH = 220;

    private final MailboxGUIDiscBridgePlugin plugin;

    /**
     * These fields are written by updateState inside async tasks and read on the main thread by
     * notifyPlayerIfNeeded and confirmUpdate, which is why they are volatile.
     */
    private volatile boolean checked;
    private volatile boolean updateAvailable;
    private volatile String latestVersion;
    private volatile String latestStatus = "Not checked";
    /**
     * Holds the last successful result with status UPDATE_AVAILABLE. Any other result sets it to
     * null, so a failed or up-to-date recheck cancels an earlier pending update.
     */
    private volatile UpdateCheckResult pendingUpdate;

    public DiscBridgeUpdateManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Startup path: it returns silently if the config manager is missing, updates are disabled or
     * the startup check is off. The result goes only to the logger.
     */
    public void checkNow() {
        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isUpdatesEnabled()) {
            return;
        }

        if (!plugin.getConfigManager().isUpdateCheckOnStartup()) {
            return;
        }

        runUpdateCheck(null, false);
    }

    /**
     * Manual path: unlike checkNow it ignores the startup flag, and it tells the sender when
     * updates are disabled instead of returning silently.
     */
    public void checkManually(CommandSender sender) {
        if (sender == null) {
            return;
        }

        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isUpdatesEnabled()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cUpdate checker is disabled in config.yml.");
            return;
        }

        sender.sendMessage("§b[MailboxGUI-DiscBridge] §eChecking website release system for DiscBridge updates...");
        runUpdateCheck(sender, true);
    }

    public void prepareUpdate(CommandSender sender) {
        if (sender == null) {
            return;
        }

        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isUpdatesEnabled()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cUpdate checker is disabled in config.yml.");
            return;
        }

        sender.sendMessage("§b[MailboxGUI-DiscBridge] §eChecking latest website release before staging update...");

        // The fetch and updateState run off the main thread; only the reply is moved back with
        // runTask. This run also refreshes pendingUpdate, which the later confirm step depends on.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UpdateCheckResult result = fetchLatestRelease();
            updateState(result);
            Bukkit.getScheduler().runTask(plugin, () -> sendUpdatePreparation(sender, result));
        });
    }

    public void confirmUpdate(CommandSender sender) {
        if (sender == null) {
            return;
        }

        // pendingUpdate is read once into a local so that a concurrent updateState cannot swap the
        // result halfway through this method.
        UpdateCheckResult update = pendingUpdate;

        if (update == null || !update.successful || update.status != UpdateStatus.UPDATE_AVAILABLE) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cNo pending update is ready to install.");
            sender.sendMessage("§7Run §f/mbdiscord update §7first.");
            return;
        }

        // If the update folder already holds a jar for this plugin that is newer than the running
        // version, nothing is downloaded again.
        String stagedVersion = getAlreadyStagedUpdateVersion(
                "MailboxGUI-DiscBridge",
                "MailboxGUI-DiscBridge.jar"
        );

        if (!stagedVersion.isBlank()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §aMailboxGUI-DiscBridge " + stagedVersion + " is already staged for the next restart.");
            sender.sendMessage("§eRestart the server to complete the update.");
            return;
        }

        // A direct jar URL (fileUrl) is preferred over the general download URL.
        // withSourceParameter returns "" for blank input, which the check below relies on.
        String directDownloadUrl = withSourceParameter(
                firstNonBlank(update.fileUrl, update.downloadUrl),
                "plugin-update"
        );

        if (directDownloadUrl == null || directDownloadUrl.isBlank()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cThe website release did not provide a direct jar download URL.");
            sender.sendMessage("§7Download page: §f" + firstNonBlank(update.releaseUrl, DEFAULT_DOWNLOAD_URL));
            return;
        }

        sender.sendMessage("§b[MailboxGUI-DiscBridge] §eDownloading DiscBridge " + update.latestVersion + " for next restart...");

        // Download, validation and file moves happen in the async task. The outcome is reported on
        // the main thread, so sender.sendMessage is never called from the worker.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            StageResult stageResult = stageUpdateJar(directDownloadUrl, update.latestVersion);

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
     * Reads only cached state and the update folder, so no network request happens on join. A
     * staged newer jar takes precedence over the "update available" notice.
     */
    public void notifyPlayerIfNeeded(Player player) {
        if (player == null) {
            return;
        }

        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isUpdatesEnabled()) {
            return;
        }

        if (!plugin.getConfigManager().isUpdateNotifyAdminsOnJoin()) {
            return;
        }

        String stagedVersion = getAlreadyStagedUpdateVersion(
                "MailboxGUI-DiscBridge",
                "MailboxGUI-DiscBridge.jar"
        );

        if (!stagedVersion.isBlank()) {
            if (!canReceiveUpdateNotice(player)) {
                return;
            }

            player.sendMessage("§b[MailboxGUI-DiscBridge] §aMailboxGUI-DiscBridge " + stagedVersion + " is already staged for the next restart.");
            player.sendMessage("§eRestart the server to complete the update.");
            return;
        }

        // A notice needs a finished check that found a newer, non-blank version. Before the first
        // check, checked is false and nothing is sent.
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
     * Operators always qualify. Other players qualify only when a non-blank permission is
     * configured and they hold it, so a blank setting limits notices to ops.
     */
    private boolean canReceiveUpdateNotice(Player player) {
        if (player == null || plugin.getConfigManager() == null) {
            return false;
        }

        String configuredPermission = plugin.getConfigManager().getUpdateNotifyPermission();
        return player.isOp()
                || (configuredPermission != null
                && !configuredPermission.isBlank()
                && player.hasPermission(configuredPermission));
    }

    /**
     * requester is null for startup checks. The manual flag decides whether the result goes to the
     * sender or to the logger, and the logging happens on the async thread.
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
     * Never throws: a malformed URL, I/O error, timeout or parse problem becomes a failure result
     * through the catch, and its message includes the exception text.
     */
    private UpdateCheckResult fetchLatestRelease() {
        String endpoint = buildUpdateEndpoint();

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "MailboxGUI-DiscBridge/" + plugin.getDescription().getVersion());

            int responseCode = connection.getResponseCode();

            // Any status outside 200 to 299 counts as failure, for example 304 or 404, and the
            // code appears in the message.
            if (responseCode < 200 || responseCode >= 300) {
                connection.disconnect();
                return UpdateCheckResult.failure("Website update endpoint returned HTTP " + responseCode + ".");
            }

            String body = readString(connection.getInputStream());
            ReleaseMetadata metadata = ReleaseMetadata.fromJson(body);

            if (metadata.latestVersion == null || metadata.latestVersion.isBlank()) {
                return UpdateCheckResult.failure("Website update endpoint did not include a latest version.");
            }

            String currentVersion = plugin.getDescription().getVersion().trim();
            // A positive value means the remote version is newer. For example, remote "1.4.0"
            // against running "1.3.9" gives 1, and success() turns that into UPDATE_AVAILABLE.
            int comparison = compareVersions(metadata.latestVersion, currentVersion);

            return UpdateCheckResult.success(currentVersion, metadata, comparison);
        } catch (Exception e) {
            return UpdateCheckResult.failure("Failed to check website release system: " + e.getMessage());
        }
    }

    /**
     * The channel defaults to "release" when the config manager is missing or the setting is
     * blank. It is then trimmed, lowercased and URL-encoded, so " Beta " becomes "channel=beta".
     */
    private String buildUpdateEndpoint() {
        String channel = plugin.getConfigManager() == null
                ? "release"
                : plugin.getConfigManager().getUpdateChannel();

        if (channel == null || channel.isBlank()) {
            channel = "release";
        }

        // The separator is chosen so that the endpoint constant may already carry its own query
        // string.
        String separator = DEFAULT_ENDPOINT.contains("?") ? "&" : "?";
        return DEFAULT_ENDPOINT
                + separator
                + "channel=" + URLEncoder.encode(channel.trim().toLowerCase(), StandardCharsets.UTF_8);
    }

    /**
     * A failure result has status FAILED and latestVersion "", so it clears updateAvailable and
     * pendingUpdate but still marks the state as checked.
     */
    private void updateState(UpdateCheckResult result) {
        checked = true;
        latestVersion = result.latestVersion;
        updateAvailable = result.status == UpdateStatus.UPDATE_AVAILABLE;
        latestStatus = result.statusMessage;
        pendingUpdate = result.successful && result.status == UpdateStatus.UPDATE_AVAILABLE ? result : null;
    }

    /**
     * Only failures and available updates are logged; UP_TO_DATE and DEVELOPMENT_BUILD results
     * stay silent at startup.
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
        // Link priority is the release page, then the download URL, then the built-in default.
        plugin.getLogger().warning("Download: " + firstNonBlank(result.releaseUrl, result.downloadUrl, DEFAULT_DOWNLOAD_URL));
    }

    private void sendManualResult(CommandSender requester, UpdateCheckResult result) {
        if (requester == null) {
            return;
        }

        // sendManualResult is called from the async task, so the messages are rescheduled onto the
        // main thread here.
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

            requester.sendMessage("§7Download: §f" + firstNonBlank(result.releaseUrl, result.downloadUrl, DEFAULT_DOWNLOAD_URL));

            if (result.status == UpdateStatus.UPDATE_AVAILABLE) {
                requester.sendMessage("§eRun §f/mbdiscord update §eto prepare this update.");
            }
        });
    }

    /**
     * Runs on the main thread. The checks run in order: failure, not newer, already staged, and
     * only then the confirm instructions.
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

        // Both UP_TO_DATE and DEVELOPMENT_BUILD results take this branch.
        if (result.status != UpdateStatus.UPDATE_AVAILABLE) {
            sender.sendMessage("§aMailboxGUI-DiscBridge is already up to date.");
            return;
        }

        // This reads the update folder again, because a jar may have been staged after the result
        // was fetched.
        String stagedVersion = getAlreadyStagedUpdateVersion(
                "MailboxGUI-DiscBridge",
                "MailboxGUI-DiscBridge.jar"
        );

        if (!stagedVersion.isBlank()) {
            sender.sendMessage("§aMailboxGUI-DiscBridge " + stagedVersion + " is already staged for the next restart.");
            sender.sendMessage("§eRestart the server to complete the update.");
            return;
        }

        sender.sendMessage("§7Download: §f" + firstNonBlank(result.releaseUrl, result.downloadUrl, DEFAULT_DOWNLOAD_URL));
        sender.sendMessage("§eRun §f/mbdiscord update confirm §eto download and stage the update for next restart.");
    }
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
     * Returns the staged version only when the jar exists, its plugin.yml names the expected
     * plugin and its version is strictly newer than the running one. Otherwise, including on any
     * read error, it returns "", and callers test for that with isBlank.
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

                // Example: a staged "2.1" against a running "2.0" returns "2.1". A staged jar at
                // the same or an older version is treated as if it were not there.
                return compareVersions(stagedVersion, plugin.getDescription().getVersion()) > 0
                        ? stagedVersion
                        : "";
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The update folder name comes from the server and is resolved inside the plugins folder,
     * which is the parent of this plugin's data folder.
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
     * Downloads to a temporary file, validates it, then removes any existing staged jar and
     * renames the temp file into place. A failed or invalid download therefore never sits under
     * the staged jar name. Errors become a StageResult instead of being thrown.
     */
    private StageResult stageUpdateJar(String directDownloadUrl, String latestVersion) {
        File tempFile = null;

        try {
            URL downloadUrl = new URL(directDownloadUrl);
            // Only https URLs are downloaded; any other scheme is rejected before a connection is
            // opened.
            if (!"https".equalsIgnoreCase(downloadUrl.getProtocol())) {
                return StageResult.failure("Download URL is not HTTPS: " + directDownloadUrl);
            }
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "MailboxGUI-DiscBridge/" + plugin.getDescription().getVersion());

            int responseCode = connection.getResponseCode();

            if (responseCode < 200 || responseCode >= 300) {
                connection.disconnect();
                return StageResult.failure("Download returned HTTP " + responseCode + ".");
            }

            File pluginsFolder = plugin.getDataFolder().getParentFile();
            File updateFolder = new File(pluginsFolder, plugin.getServer().getUpdateFolder());

            if (!updateFolder.exists() && !updateFolder.mkdirs()) {
                return StageResult.failure("Could not create Bukkit update folder: " + updateFolder.getPath());
            }

            // The temp file sits in the same folder as the target, so the later renameTo stays
            // within one directory.
            tempFile = new File(updateFolder, "MailboxGUI-DiscBridge-" + latestVersion + ".tmp");
            File stagedFile = new File(updateFolder, "MailboxGUI-DiscBridge.jar");

            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                inputStream.transferTo(outputStream);
            }

            // A rejected download is deleted so it does not pile up in the update folder. If
            // deletion fails, a warning is logged and the failure is still returned.
            if (!looksLikeExpectedPluginJar(tempFile, "MailboxGUI-DiscBridge")) {
                if (!tempFile.delete()) {
                    plugin.getLogger().warning("Could not delete invalid staged update file: " + tempFile.getPath());
                }

                return StageResult.failure("Downloaded file was not a valid MailboxGUI-DiscBridge plugin jar. Check the website direct download URL.");
            }

            // The existing staged jar is removed first, because File.renameTo onto an existing
            // file behaves differently from platform to platform.
            if (stagedFile.exists() && !stagedFile.delete()) {
                return StageResult.failure("Could not replace existing staged update jar: " + stagedFile.getPath());
            }

            if (!tempFile.renameTo(stagedFile)) {
                return StageResult.failure("Could not move staged update into place: " + stagedFile.getPath());
            }

            return StageResult.success(stagedFile.getPath());
        } catch (Exception e) {
            // Removes a partially written temp file when anything in the try block throws.
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                plugin.getLogger().warning("Could not delete failed staged update file: " + tempFile.getPath());
            }

            return StageResult.failure(e.getMessage());
        }
    }

    /**
     * Accepts the file only if it has at least four bytes, starts with the zip signature, contains
     * a plugin.yml with the expected name, and declares a version newer than the running one.
     */
    private boolean looksLikeExpectedPluginJar(File file, String expectedPluginName) {
        if (file == null || !file.isFile() || file.length() < 4L) {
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

        // The zip signature check above lets most non-archive responses, such as an HTML error
        // page, be rejected before JarFile opens them.
        try (JarFile jarFile = new JarFile(file)) {
            JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");

            if (pluginYml == null) {
                return false;
            }

            try (InputStream inputStream = jarFile.getInputStream(pluginYml)) {
                String pluginYmlText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                return containsExpectedPluginName(pluginYmlText, expectedPluginName)
                        && isDownloadedVersionNewer(pluginYmlText);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The name must equal the expected one, ignoring case; a missing name key gives "" and fails
     * the match.
     */
    private boolean containsExpectedPluginName(String pluginYmlText, String expectedPluginName) {
        if (pluginYmlText == null || pluginYmlText.isBlank() || expectedPluginName == null || expectedPluginName.isBlank()) {
            return false;
        }

        String actualName = extractPluginYmlValue(pluginYmlText, "name");
        return expectedPluginName.equalsIgnoreCase(actualName);
    }

    private boolean isDownloadedVersionNewer(String pluginYmlText) {
        String downloadedVersion = extractPluginYmlValue(pluginYmlText, "version");
        String currentVersion = plugin.getDescription().getVersion();

        if (downloadedVersion == null || downloadedVersion.isBlank()) {
            return false;
        }

        return compareVersions(downloadedVersion, currentVersion) > 0;
    }

    /**
     * A line-based lookup rather than a YAML parser. Each line is trimmed, so indented keys also
     * match, and the first line starting with "key:" (ignoring case) wins. Quote characters are
     * removed, so `version: "1.2.3"` gives 1.2.3.
     */
    private String extractPluginYmlValue(String pluginYmlText, String key) {
        if (pluginYmlText == null || pluginYmlText.isBlank() || key == null || key.isBlank()) {
            return "";
        }

        String prefix = key + ":";

        for (String line : pluginYmlText.split("\\R")) {
            String trimmed = line.trim();

            if (!trimmed.toLowerCase().startsWith(prefix.toLowerCase())) {
                continue;
            }

            return trimmed.substring(prefix.length()).trim().replace("\"", "").replace("'", "");
        }

        return "";
    }
    /**
     * Closes the passed stream through try-with-resources and decodes the whole body as UTF-8.
     */
    private String readString(InputStream inputStream) throws Exception {
        try (InputStream stream = inputStream; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            stream.transferTo(outputStream);
            return outputStream.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Compares the numeric parts one by one and treats missing parts as 0. "1.2" against "1.2.0"
     * gives 0, and "1.10" against "1.9" gives 1 because the parts are numbers, not text.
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
     * Drops everything from the first hyphen, then strips non-digits from each dot-separated
     * piece. "2.0.1-SNAPSHOT" becomes [2,0,1], "v1.5b" becomes [1,5], and a piece with no digits
     * counts as 0.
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
     * Returns "" rather than null when every value is null or blank, so callers can append the
     * result straight into messages.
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
     * Text longer than maxLength is cut to maxLength minus 3 characters and ends with "...". With
     * 80, a 100-character title becomes its first 77 characters, trimmed, plus "...".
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
     * FAILED is set only by UpdateCheckResult.failure; success() chooses one of the other three
     * values.
     */
    private enum UpdateStatus {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        DEVELOPMENT_BUILD,
        FAILED
    }

    /**
     * A failure always has a non-empty message and an empty path; only success sets the path.
     */
    private record StageResult(boolean successful, String message, String path) {
        private static StageResult success(String path) {
            return new StageResult(true, "Success", path);
        }

        private static StageResult failure(String message) {
            return new StageResult(false, message == null || message.isBlank() ? "Unknown failure" : message, "");
        }
    }

    private static class ReleaseMetadata {
        private final String latestVersion;
        private final String releaseType;
        private final String title;
        private final String summary;
        private final String downloadUrl;
        private final String fileUrl;
        private final String releaseUrl;

        private ReleaseMetadata(String latestVersion, String releaseType, String title, String summary,
                                String downloadUrl, String fileUrl, String releaseUrl) {
            this.latestVersion = latestVersion;
            this.releaseType = releaseType;
            this.title = title;
            this.summary = summary;
            this.downloadUrl = downloadUrl;
            this.fileUrl = fileUrl;
            this.releaseUrl = releaseUrl;
        }

        /**
         * Keys are tried in the listed order, so "latest" wins over "version" and "latestVersion".
         * Type, download URL and release URL fall back to defaults. latestVersion and fileUrl may
         * stay "", which fetchLatestRelease and confirmUpdate check for.
         */
        private static ReleaseMetadata fromJson(String json) {
            String latest = firstJsonString(json, "latest", "version", "latestVersion");
            String type = firstJsonString(json, "type", "channel");
            String title = firstJsonString(json, "title");
            String summary = firstJsonString(json, "summary");
            String downloadUrl = firstJsonString(json, "downloadUrl");
            String fileUrl = firstJsonString(json, "fileUrl", "jarUrl", "artifactUrl");
            String releaseUrl = firstJsonString(json, "releaseUrl");

            return new ReleaseMetadata(
                    latest,
                    firstNonBlank(type, "release"),
                    trimDisplay(title, TITLE_MAX_LENGTH),
                    trimDisplay(summary, SUMMARY_MAX_LENGTH),
                    firstNonBlank(downloadUrl, DEFAULT_DOWNLOAD_URL),
                    fileUrl,
                    firstNonBlank(releaseUrl, DEFAULT_RELEASE_URL)
            );
        }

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

        private static String jsonString(String json, String key) {
            // Finds the first `"key": "string"` anywhere in the text, including inside nested
            // objects. Escaped quotes may appear inside the value. A non-string value such as a
            // number does not match, so the result is "".
            Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"");
            Matcher matcher = pattern.matcher(json);

            if (!matcher.find()) {
                return "";
            }

            return unescapeJson(matcher.group(1));
        }

        /**
         * Escaped backslashes are first swapped for a NUL placeholder, so an escaped backslash
         * followed by "n" is not mistaken for a newline escape. Newline, return and tab escapes
         * become spaces, and the placeholder is turned back into one backslash at the end. Unicode
         * escapes are left as they are.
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
     * An immutable snapshot of one check. Display fields are never null: success copies them from
     * ReleaseMetadata and failure fills them with "" or the defaults.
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

        private UpdateCheckResult(boolean successful, String currentVersion, String latestVersion,
                                  UpdateStatus status, String statusMessage, String releaseType,
                                  String title, String summary, String downloadUrl, String fileUrl, String releaseUrl) {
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
         * The sign of the comparison picks the status: positive means an update, negative means
         * the running build is newer, and zero means up to date.
         */
        private static UpdateCheckResult success(String currentVersion, ReleaseMetadata metadata, int remoteComparedToCurrent) {
            final UpdateStatus status;
            final String statusMessage;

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
         * Even failures carry the default download and release URLs, so messages that fall back to
         * these links still have one to show.
         */
        private static UpdateCheckResult failure(String message) {
            return new UpdateCheckResult(
                    false,
                    "",
                    "",
                    UpdateStatus.FAILED,
                    message == null || message.isBlank() ? "Unknown update check failure" : message,
                    "",
                    "",
                    "",
                    DEFAULT_DOWNLOAD_URL,
                    "",
                    DEFAULT_RELEASE_URL
            );
        }

        /**
         * Only the major and minor parts are compared. Running 1.4.2: latest 2.0.0 gives Major,
         * 1.5.0 gives Feature, and 1.4.3 gives Maintenance. Only success() calls this, and only
         * when the remote version is newer.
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
         * This static class cannot call the instance method parseVersion, so it repeats the same
         * parsing here. The difference is that a digit run too large for an int becomes 0 instead
         * of throwing.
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
         * Only the first character is uppercased after trimming, so "beta" becomes "Beta". A blank
         * type becomes "Release".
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
