/*
 * Connects MailboxGUI mail deliveries to Discord through DiscordSRV as a Bukkit plugin. onEnable
 * first checks that both host plugins are present, that the shared Discord protocol contract
 * matches, and that the MailboxGUI edition pairs with this one, all before any file is touched. It
 * then prepares an installation snapshot, synchronizes config, message and language files, builds
 * the managers, registers commands, services and listeners, and completes the snapshot.
 * reloadBridge and refreshNetworkStateFromMailboxGui rebuild the preference manager and network
 * service in place after saving pending preferences. While the plugin is disabled, a recovery path
 * serves a config merged from disk and bundled defaults to MailboxGUI's update flow.
 */
package com.telvetor.mguidiscbridge;

import com.telvetor.mailboxgui.api.MailboxGUIApiProvider;
import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;
import com.telvetor.mguidiscbridge.api.DiscBridgeApi;
import com.telvetor.mguidiscbridge.command.LocalDiscordApi;
import com.telvetor.mguidiscbridge.command.MbDiscordCommand;
import com.telvetor.mguidiscbridge.command.UpdateRecoveryApi;
import com.telvetor.mguidiscbridge.config.AdditiveYamlMigration;
import com.telvetor.mguidiscbridge.config.ConfigFileSynchronizer;
import com.telvetor.mguidiscbridge.config.ConfigManager;
import com.telvetor.mguidiscbridge.config.DiscBridgeMode;
import com.telvetor.mguidiscbridge.config.DiscordMessageTemplateManager;
import com.telvetor.mguidiscbridge.config.InstallationUpgradeSnapshot;
import com.telvetor.mguidiscbridge.config.MessagesFileSynchronizer;
import com.telvetor.mguidiscbridge.discord.DiscordMessageService;
import com.telvetor.mguidiscbridge.discord.DiscordRuntimeCompatibility;
import com.telvetor.mguidiscbridge.discord.DiscordSrvHook;
import com.telvetor.mguidiscbridge.edition.DiscordRequirementsCheck;
import com.telvetor.mguidiscbridge.edition.EditionFeatures;
import com.telvetor.mguidiscbridge.edition.MailboxGuiCompatibility;
import com.telvetor.mguidiscbridge.language.LanguageFileSynchronizer;
import com.telvetor.mguidiscbridge.language.LanguageManager;
import com.telvetor.mguidiscbridge.listener.DiscBridgeAdminJoinListener;
import com.telvetor.mguidiscbridge.listener.MailboxGuiDeliveryListener;
import com.telvetor.mguidiscbridge.metrics.MetricsManager;
import com.telvetor.mguidiscbridge.network.NetworkNodeService;
import com.telvetor.mguidiscbridge.notification.AdminMassDirectMessageQueueManager;
import com.telvetor.mguidiscbridge.notification.DeliveryEventDedupeManager;
import com.telvetor.mguidiscbridge.notification.DiscordNotificationService;
import com.telvetor.mguidiscbridge.notification.NotificationDecisionService;
import com.telvetor.mguidiscbridge.notification.NotificationStatsManager;
import com.telvetor.mguidiscbridge.player.PlayerPreferenceManager;
import com.telvetor.mguidiscbridge.update.DiscBridgeUpdateManager;
import com.telvetor.mguidiscbridge.util.YamlConfigurationLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class MailboxGUIDiscBridgePlugin extends JavaPlugin {
    /**
     * Starts as the default edition so edition queries such as isPremiumEdition answer before
     * startup. createEditionFeatures replaces it on enable and on each recovery rebuild.
     */
    private EditionFeatures editionFeatures = new EditionFeatures() {};
    /**
     * Set only after the installation snapshot completes. onDisable saves preferences only when
     * this is true, so a startup that stopped part way does not write preference data.
     */
    private boolean bridgeReady;
    /**
     * Assigned only when both stages of validateDiscordRequirements pass; a failed check leaves
     * the earlier value in place.
     */
    private DiscordRequirementsCheck.Result discordCompatibility;
    private LocalDiscordApi discordApi;
    private UpdateRecoveryApi updateRecoveryApi;
    /**
     * Merged recovery config that getConfig returns while the plugin is disabled. onEnable clears
     * it.
     */
    private FileConfiguration updateRecoveryConfig;
    /**
     * Raw config.yml bytes the recovery config was built from, or null if the file was absent
     * then. refreshUpdateRecoveryContext compares them with the current file to decide whether to
     * rebuild.
     */
    private byte[] updateRecoveryConfigBytes;
    private Plugin mailboxGuiPlugin;
    private Plugin discordSrvPlugin;
    private ConfigFileSynchronizer configFileSynchronizer;
    private MessagesFileSynchronizer messagesFileSynchronizer;
    private ConfigManager configManager;
    private DiscordMessageTemplateManager discordMessageTemplateManager;
    private LanguageFileSynchronizer languageFileSynchronizer;
    private LanguageManager languageManager;
    private PlayerPreferenceManager playerPreferenceManager;
    private DiscordSrvHook discordSrvHook;
    private DiscordMessageService discordMessageService;
    private NotificationDecisionService notificationDecisionService;
    private DiscordNotificationService discordNotificationService;
    private NotificationStatsManager notificationStatsManager;
    private AdminMassDirectMessageQueueManager adminMassDirectMessageQueueManager;
    private DeliveryEventDedupeManager deliveryEventDedupeManager;
    private NetworkNodeService networkNodeService;
    /**
     * Set when a network refresh from MailboxGUI throws, and cleared by a later successful refresh
     * or reload. While set, isLocalMode and isNetworkRefreshReady both report false.
     */
    private boolean networkRefreshFailed;
    private DiscBridgeUpdateManager updateManager;
    private MetricsManager metricsManager;

    // While disabled, the recovery context serves the merged on-disk config instead of the plugin's own.
    @Override
    public FileConfiguration getConfig() {
        // The ConfigManager and LanguageManager built in refreshUpdateRecoveryContext read through
        // this method. That is why the merged config is assigned before they are constructed.
        return !isEnabled() && updateRecoveryConfig != null
                ? updateRecoveryConfig
                : super.getConfig();
    }

    /**
     * Hands out an API only while this bridge is disabled, and only on the server thread. The
     * caller must be the enabled plugin registered as MailboxGUI on the same server; every other
     * caller gets null. An API already owned by that caller is reused. Otherwise the context is
     * refreshed and a new API replaces the old one, and the old one is closed.
     */
    public MailboxDiscordApi getUpdateRecoveryApi(Plugin schedulerOwner) {
        if (isEnabled() || schedulerOwner == null || !schedulerOwner.isEnabled()
                || !Bukkit.isPrimaryThread()
                || Bukkit.getPluginManager().getPlugin("MailboxGUI") != schedulerOwner
                || schedulerOwner.getServer() != getServer()) {
            return null;
        }
        // A MailboxGUI instance that was re-enabled is a different Plugin object, so it fails the
        // ownership check and gets a fresh API bound to itself.
        if (updateRecoveryApi != null && updateRecoveryApi.isOwnedBy(schedulerOwner)) {
            return updateRecoveryApi;
        }
        try {
            // The refresh runs before the old API is closed. If the refresh throws, the method
            // returns null and the previous API object stays stored unchanged.
            refreshUpdateRecoveryContext();
            if (updateRecoveryApi != null) {
                updateRecoveryApi.close();
            }
            updateRecoveryApi = new UpdateRecoveryApi(this, schedulerOwner);
            return updateRecoveryApi;
        } catch (IOException | InvalidConfigurationException
                | RuntimeException | LinkageError exception) {
            // Only the exception's class name is logged. The refresh only reads config.yml, so a
            // failure here leaves the data folder as it was.
            getLogger().warning("DiscBridge update recovery is unavailable ("
                    + exception.getClass().getSimpleName() + "). Existing files are unchanged.");
            return null;
        }
    }

    /**
     * Returns true when the recovery context was rebuilt and false when the existing one is still
     * current. It throws IllegalStateException if the plugin is enabled or the call is off the
     * server thread, and checked exceptions propagate to getUpdateRecoveryApi.
     */
    public boolean refreshUpdateRecoveryContext() throws IOException,
            InvalidConfigurationException {
        if (isEnabled() || !Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Recovery requires a disabled bridge and the server thread");
        }
        Path configPath = getDataFolder().toPath().resolve("config.yml");
        // A missing config.yml gives a null snapshot, and the merge below then starts from an
        // empty configuration.
        byte[] configSnapshot = Files.exists(configPath) ? Files.readAllBytes(configPath) : null;
        // Arrays.equals treats two nulls as equal, so a file that is still missing counts as
        // unchanged. Example: the first call has a null context and rebuilds; a second call with
        // identical bytes returns false.
        if (updateRecoveryConfig != null && configManager != null && languageManager != null
                && Arrays.equals(configSnapshot, updateRecoveryConfigBytes)) {
            return false;
        }
        // Without the bundled defaults there is nothing to merge against. The IOException makes
        // getUpdateRecoveryApi return null.
        YamlConfiguration defaults = YamlConfigurationLoader.loadResource(this, "config.yml");
        if (defaults == null) {
            throw new IOException("Bundled recovery config is unavailable");
        }
        YamlConfiguration merged = new YamlConfiguration();
        if (configSnapshot != null) {
            // Malformed YAML throws InvalidConfigurationException here, before any field is
            // replaced, so the previous recovery context stays intact.
            merged.loadFromString(new String(configSnapshot, StandardCharsets.UTF_8));
        }
        // The merge works only on in-memory configurations; config.yml is only read in this
        // method.
        AdditiveYamlMigration.addMissing(merged, defaults);
        updateRecoveryConfig = merged;
        editionFeatures = createEditionFeatures();
        configManager = new ConfigManager(this);
        languageManager = new LanguageManager(this, true);
        // The snapshot bytes are stored last. Reaching this point means the old bytes differed
        // from the new file, so if a constructor above throws, the mismatch remains and the next
        // call rebuilds again.
        updateRecoveryConfigBytes = configSnapshot;
        return true;
    }

    /**
     * Overridable hook. The base version returns the default feature set, which reports the values
     * the anonymous EditionFeatures gives.
     */
    protected EditionFeatures createEditionFeatures() {
        return new EditionFeatures() {};
    }

    public EditionFeatures getEditionFeatures() {
        return editionFeatures;
    }

    /**
     * getFile is the jar this plugin was loaded from, so this returns the jar's file name only.
     */
    public String getPluginJarName() {
        return getFile().getName();
    }

    @Override
    public final void onEnable() {
        if (updateRecoveryApi != null) {
            updateRecoveryApi.close();
            updateRecoveryApi = null;
        }
        updateRecoveryConfig = null;
        updateRecoveryConfigBytes = null;
        try {
            enableBridge();
        } catch (RuntimeException | LinkageError exception) {
            getLogger().severe("DiscBridge startup stopped without completing its installation migration: "
                    + exception.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Each check returns right after disabling the plugin. All compatibility checks run before the
     * installation snapshot is prepared, so a rejected pairing leaves existing files unchanged.
     */
    private void enableBridge() {
        editionFeatures = createEditionFeatures();
        mailboxGuiPlugin = Bukkit.getPluginManager().getPlugin("MailboxGUI");
        discordSrvPlugin = Bukkit.getPluginManager().getPlugin("DiscordSRV");

        if (mailboxGuiPlugin == null || !mailboxGuiPlugin.isEnabled()) {
            getLogger().severe("MailboxGUI was not found or is not enabled. Disabling MailboxGUI-DiscBridge.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        if (discordSrvPlugin == null || !discordSrvPlugin.isEnabled()) {
            getLogger().severe("DiscordSRV was not found or is not enabled. Disabling MailboxGUI-DiscBridge.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // validateDiscordRequirements reads mailboxGuiPlugin, so it must run after the presence
        // checks above.
        if (!validateDiscordRequirements()) {
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        if (!validateMailboxGuiEditionPair()) {
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        try {
            // The check uses DiscordSRV's class loader, so it sees the Discord API classes as
            // DiscordSRV provides them at runtime.
            DiscordRuntimeCompatibility.verify(discordSrvPlugin.getClass().getClassLoader());
        } catch (ReflectiveOperationException | LinkageError exception) {
            getLogger().severe("DiscordSRV's provided Discord API is incompatible with DiscBridge: " + exception);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // prepare must succeed before any config or data file is written, and complete runs only
        // after services are registered. A failure at either step disables the plugin.
        InstallationUpgradeSnapshot editionMigration = new InstallationUpgradeSnapshot(getDataFolder().toPath(),
                getEditionName(), getDescription().getVersion(), getLogger());
        if (!editionMigration.prepare()) {
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // saveDefaultConfig writes the bundled config only when none exists. reloadConfig then
        // rereads the file after the synchronizer has run, so the in-memory config matches disk.
        saveDefaultConfig();
        configFileSynchronizer = new ConfigFileSynchronizer(this);
        configFileSynchronizer.synchronizeConfig();
        reloadConfig();
        // With replace false, an existing players.yml is never overwritten.
        saveBundledResource("data/players.yml", false);
        saveBundledLanguageFiles();
        messagesFileSynchronizer = new MessagesFileSynchronizer(this);
        messagesFileSynchronizer.synchronizeMessages();
        // Built after synchronization so it reads the synchronized values. validateBridgeMode
        // fails without it.
        configManager = new ConfigManager(this);
        if (!validateBridgeMode()) {
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // Language files are synchronized before LanguageManager loads them.
        languageFileSynchronizer = new LanguageFileSynchronizer(this);
        languageFileSynchronizer.synchronizeAll();
        languageManager = new LanguageManager(this);
        // The edition decides how preferences are persisted. The manager is then bound back so the
        // edition features can reach it.
        playerPreferenceManager = new PlayerPreferenceManager(
                this,
                editionFeatures.createPreferencePersistence());
        editionFeatures.bindPreferences(playerPreferenceManager);
        discordMessageTemplateManager = new DiscordMessageTemplateManager(this);
        discordSrvHook = new DiscordSrvHook(this);
        discordMessageService = new DiscordMessageService(this);
        notificationDecisionService = new NotificationDecisionService(this);
        notificationStatsManager = new NotificationStatsManager();
        adminMassDirectMessageQueueManager = new AdminMassDirectMessageQueueManager(this);
        deliveryEventDedupeManager = new DeliveryEventDedupeManager(this);
        discordNotificationService = new DiscordNotificationService(this);
        // The edition may return null. That is fatal only when the config asks for network node
        // mode.
        networkNodeService = createNetworkNodeService();
        if (configManager.isNetworkNodeMode() && networkNodeService == null) {
            getLogger().severe("The selected edition did not provide the required network service.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        updateManager = new DiscBridgeUpdateManager(this);
        metricsManager = new MetricsManager(this);
        metricsManager.start();
        // Besides the command, this registers the LocalDiscordApi under both service interfaces.
        registerCommands();
        registerListeners();
        if (networkNodeService != null) {
            networkNodeService.start();
        }
        // If completion fails, the plugin is disabled with listeners and services already
        // registered. onDisable unregisters them and skips the preference save, because
        // bridgeReady is still false.
        if (!editionMigration.complete()) {
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        bridgeReady = true;
        // The update check runs only after the bridge is marked ready.
        if (updateManager != null) {
            updateManager.checkNow();
        }

        getLogger().info("MailboxGUI hook: active");
        getLogger().info("DiscordSRV hook: active");
        getLogger().info("Edition: " + getEditionName());
        getLogger().info("Mode: " + configManager.getMode().name());
        getLogger().info("Loaded " + playerPreferenceManager.getLoadedPreferenceCount()
                + " player Discord mail preference(s).");
        getLogger().info("MailboxGUI-DiscBridge v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        if (updateRecoveryApi != null) {
            updateRecoveryApi.close();
            updateRecoveryApi = null;
        }
        if (discordApi != null) {
            discordApi.close();
            discordApi = null;
        }
        // Removes both service registrations made in registerCommands.
        Bukkit.getServicesManager().unregisterAll(this);
        if (languageManager != null) {
            languageManager.unregisterCommandRoots();
        }
        if (networkNodeService != null) {
            networkNodeService.shutdown();
        }
        if (adminMassDirectMessageQueueManager != null) {
            adminMassDirectMessageQueueManager.shutdown();
        }
        // Preferences are saved only after a completed startup, but they are closed in every case.
        if (bridgeReady && playerPreferenceManager != null) {
            playerPreferenceManager.save();
        }
        if (playerPreferenceManager != null) {
            playerPreferenceManager.close();
        }
        getLogger().info("MailboxGUI-DiscBridge disabled.");
    }

    /**
     * Public reload entry point. A runtime error escaping the reload disables the plugin, as it
     * does during startup.
     */
    public void reloadBridge() {
        try {
            reloadBridgeInternal();
        } catch (RuntimeException | LinkageError exception) {
            getLogger().severe("DiscBridge reload stopped: " + exception.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Requirements are checked again first, because MailboxGUI may have changed since startup.
     */
    private void reloadBridgeInternal() {
        if (!validateDiscordRequirements()) {
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // If preferences cannot be saved, the reload is cancelled before any config is reread, and
        // the unsaved preference changes stay in memory.
        if (playerPreferenceManager != null && !playerPreferenceManager.prepareForReload()) {
            getLogger().warning("DiscBridge reload cancelled because local preferences could not be saved. "
                    + "Pending changes remain loaded; fix the file access and retry reload.");
            return;
        }

        // A failed close also cancels the reload. The config files and managers have not been
        // touched yet at this point.
        if (playerPreferenceManager != null && !playerPreferenceManager.closeForReload()) {
            getLogger().warning("DiscBridge reload cancelled after a failed preference save. "
                    + "Pending changes remain loaded; retry reload after correcting file access.");
            return;
        }

        // The queue is cleared before the config changes, so work queued under the old settings is
        // not carried over.
        if (adminMassDirectMessageQueueManager != null) {
            adminMassDirectMessageQueueManager.clearQueue();
        }
        // reloadConfig runs on both sides of the synchronizer. The first call rereads edits made
        // on disk, and the second rereads the file after synchronizeConfig has run.
        reloadConfig();
        configFileSynchronizer.synchronizeConfig();
        reloadConfig();
        // Created here if startup never reached its construction.
        if (messagesFileSynchronizer == null) {
            messagesFileSynchronizer = new MessagesFileSynchronizer(this);
        }
        messagesFileSynchronizer.synchronizeMessages();
        configManager.reload();
        // Unlike the preference failures above, a failed validation disables the plugin, because
        // the config has already been reloaded by this point.
        if (!validateBridgeMode()) {
            getLogger().severe("MailboxGUI-DiscBridge reload validation failed. Disabling plugin.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        if (languageFileSynchronizer != null) {
            languageFileSynchronizer.synchronizeAll();
        }
        languageManager.reload();
        // The old manager was closed above. A fresh persistence from the edition lets a mode
        // change take effect.
        playerPreferenceManager = new PlayerPreferenceManager(
                this,
                editionFeatures.createPreferencePersistence());
        editionFeatures.bindPreferences(playerPreferenceManager);
        if (discordMessageTemplateManager == null) {
            discordMessageTemplateManager = new DiscordMessageTemplateManager(this);
        } else {
            discordMessageTemplateManager.reload();
        }
        // Delivery events remembered before the reload are forgotten, so they are no longer
        // treated as duplicates.
        if (deliveryEventDedupeManager != null) {
            deliveryEventDedupeManager.clear();
        }
        refreshNetworkService();
        if (adminMassDirectMessageQueueManager == null) {
            adminMassDirectMessageQueueManager = new AdminMassDirectMessageQueueManager(this);
        }
        // A completed reload clears any earlier network refresh failure.
        networkRefreshFailed = false;
    }

    /**
     * Runs only on an enabled premium edition with a config loaded. Persistence must switch when
     * its shared state no longer matches the edition's mode. Example: a shared persistence (true)
     * with a desired LOCAL mode (false) triggers a swap, while shared with NETWORK_NODE does not.
     * Any runtime failure sets the failure flag, pauses preferences, shuts the network service
     * down and is rethrown to the caller.
     */
    public void refreshNetworkStateFromMailboxGui() {
        if (!isEnabled() || !isPremiumEdition() || configManager == null) {
            return;
        }
        // The desired mode is read from the edition before the config manager refreshes its own
        // network mode.
        DiscBridgeMode desiredMode = editionFeatures.getMode();
        configManager.refreshNetworkMode();
        try {
            if (playerPreferenceManager != null && playerPreferenceManager.hasSharedPersistence()
                    != (desiredMode == DiscBridgeMode.NETWORK_NODE)) {
                if (!playerPreferenceManager.prepareForReload()) {
                    throw new IllegalStateException("preferences-unsaved-network-transition");
                }
                // The replacement is built before the old manager closes. If the close fails, the
                // replacement is closed too and the old manager stays assigned.
                PlayerPreferenceManager replacement = new PlayerPreferenceManager(
                        this,
                        editionFeatures.createPreferencePersistence());
                if (!playerPreferenceManager.closeForReload()) {
                    replacement.close();
                    throw new IllegalStateException("preferences-unsaved-network-transition");
                }
                // The field is swapped only after the old manager closed cleanly.
                playerPreferenceManager = replacement;
                editionFeatures.bindPreferences(replacement);
            }
            if (playerPreferenceManager != null) {
                playerPreferenceManager.refreshAfterHostReload();
            }
            refreshNetworkService();
            networkRefreshFailed = false;
        } catch (RuntimeException failure) {
            networkRefreshFailed = true;
            if (playerPreferenceManager != null) {
                playerPreferenceManager.pause();
            }
            if (networkNodeService != null) {
                // The service stays assigned after shutdown. The next refreshNetworkService call
                // reloads it if node mode still applies.
                networkNodeService.shutdown();
            }
            // Rethrown so the caller sees the failure; the flag keeps isLocalMode false in the
            // meantime.
            throw failure;
        }
    }

    /**
     * There are four cases. An existing service in node mode is reloaded. An existing service
     * outside node mode is shut down and dropped. Node mode without a service creates and starts
     * one, which can still be null if the edition provides none. Anything else does nothing.
     */
    private void refreshNetworkService() {
        if (networkNodeService != null && configManager.isNetworkNodeMode()) {
            networkNodeService.reload();
        } else if (networkNodeService != null) {
            networkNodeService.shutdown();
            networkNodeService = null;
        } else if (configManager.isNetworkNodeMode()) {
            networkNodeService = createNetworkNodeService();
            if (networkNodeService != null) {
                networkNodeService.start();
            }
        }
    }

    public Plugin getMailboxGuiPlugin() {
        return mailboxGuiPlugin;
    }

    public Plugin getDiscordSrvPlugin() {
        return discordSrvPlugin;
    }

    public ConfigFileSynchronizer getConfigFileSynchronizer() {
        return configFileSynchronizer;
    }

    public MessagesFileSynchronizer getMessagesFileSynchronizer() {
        return messagesFileSynchronizer;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DiscordMessageTemplateManager getDiscordMessageTemplateManager() {
        return discordMessageTemplateManager;
    }

    public LanguageFileSynchronizer getLanguageFileSynchronizer() {
        return languageFileSynchronizer;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public PlayerPreferenceManager getPlayerPreferenceManager() {
        return playerPreferenceManager;
    }

    public DiscordSrvHook getDiscordSrvHook() {
        return discordSrvHook;
    }

    public DiscordMessageService getDiscordMessageService() {
        return discordMessageService;
    }

    public NotificationDecisionService getNotificationDecisionService() {
        return notificationDecisionService;
    }

    public DiscordNotificationService getDiscordNotificationService() {
        return discordNotificationService;
    }

    public NotificationStatsManager getNotificationStatsManager() {
        return notificationStatsManager;
    }

    public AdminMassDirectMessageQueueManager getAdminMassDirectMessageQueueManager() {
        return adminMassDirectMessageQueueManager;
    }

    public DeliveryEventDedupeManager getDeliveryEventDedupeManager() {
        return deliveryEventDedupeManager;
    }

    public DiscBridgeUpdateManager getUpdateManager() {
        return updateManager;
    }

    public NetworkNodeService getNetworkNodeService() {
        return networkNodeService;
    }

    public MetricsManager getMetricsManager() {
        return metricsManager;
    }

    /**
     * Checks run in order, and the first failure logs and returns false. The edition makes the
     * final decision for the configured mode.
     */
    private boolean validateBridgeMode() {
        if (configManager == null) {
            getLogger().severe("Config manager was not loaded. Disabling MailboxGUI-DiscBridge.");
            return false;
        }

        if (!isMailboxGuiAvailable()) {
            getLogger().severe("MailboxGUI is required but was not available. Disabling MailboxGUI-DiscBridge.");
            return false;
        }

        if (!isDiscordSrvAvailable()) {
            getLogger().severe("DiscordSRV is required on the backend where MailboxGUI-DiscBridge is installed.");
            return false;
        }

        return editionFeatures.validateMode(configManager.getMode());
    }

    /**
     * Returns null outside network node mode without asking the edition.
     */
    private NetworkNodeService createNetworkNodeService() {
        if (configManager == null || !configManager.isNetworkNodeMode()) {
            return null;
        }

        return editionFeatures.createNetworkService();
    }

    public boolean isPremiumEdition() {
        return editionFeatures.isPremium();
    }

    public String getEditionName() {
        // Used in startup logs and passed to the installation snapshot.
        return isPremiumEdition() ? "Premium" : "Free";
    }

    public boolean isMailboxGuiAvailable() {
        return mailboxGuiPlugin != null && mailboxGuiPlugin.isEnabled();
    }

    public boolean isDiscordSrvAvailable() {
        // A disabled DiscordSRV plugin still counts as available if the hook reports availability.
        // Before the hook exists, the answer is false.
        if (discordSrvPlugin != null && discordSrvPlugin.isEnabled()) {
            return true;
        }
        return discordSrvHook != null && discordSrvHook.isAvailable();
    }

    public boolean isMailboxGuiNetworkModeEnabled() {
        return editionFeatures.isNetworkAvailable();
    }

    /**
     * Asks MailboxGUI reflectively through getNetworkBridge and isPremiumEdition. A missing
     * bridge, a reflection failure or a non-Boolean answer all give false.
     */
    public boolean isMailboxGuiPremiumEdition() {
        if (mailboxGuiPlugin == null || !mailboxGuiPlugin.isEnabled()) {
            return false;
        }

        try {
            Object networkBridge = mailboxGuiPlugin.getClass().getMethod("getNetworkBridge").invoke(mailboxGuiPlugin);
            if (networkBridge == null) {
                return false;
            }

            Object premium = networkBridge.getClass().getMethod("isPremiumEdition").invoke(networkBridge);
            return premium instanceof Boolean premiumEnabled && premiumEnabled;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * There are two stages. DiscordRequirementsCheck compares versions and protocols, and an
     * unloadable API provider becomes an incompatible result with unknown values. A compatible
     * result is then checked reflectively against MailboxGUI's own API classes. A failure there
     * keeps the reported minimum version and protocols but marks the result incompatible. Every
     * failure logs an English warning and then the localized one.
     */
    private boolean validateDiscordRequirements() {
        DiscordRequirementsCheck.Result result;
        try {
            result = DiscordRequirementsCheck.check(
                    MailboxGUIApiProvider.get(),
                    getDescription().getVersion(),
                    DiscordRequirementsCheck.INTEGRATION_PROTOCOL);
        } catch (RuntimeException | LinkageError exception) {
            result = new DiscordRequirementsCheck.Result(false, "unknown", "unknown",
                    "MailboxGUI API provider could not be loaded (" + exception.getClass().getSimpleName()
                            + ")");
        }
        if (result.compatible()) {
            try {
                // Resolve the API through MailboxGUI's class loader to verify the shared protocol contract.
                Class<?> service = Class.forName(MailboxDiscordApi.class.getName(), false,
                        mailboxGuiPlugin.getClass().getClassLoader());
                // Status is loaded through the service's own loader, so the identity comparison
                // below checks that getStatus returns exactly that class.
                Class<?> status = Class.forName(service.getName() + "$Status", false,
                        service.getClassLoader());
                if (service.getMethod("integrationProtocol").getReturnType() != int.class
                        || status.getMethod("integrationProtocol").getReturnType() != int.class
                        || service.getMethod("getStatus").getReturnType() != status) {
                    throw new IllegalStateException("Invalid Discord integration protocol contract");
                }
                // getConstructor throws NoSuchMethodException when a signature is missing. The
                // results are discarded, so both calls only check that the 7-argument and
                // 6-argument constructors exist.
                status.getConstructor(
                        boolean.class,
                        boolean.class,
                        boolean.class,
                        boolean.class,
                        String.class,
                        String.class,
                        int.class);
                status.getConstructor(
                        boolean.class,
                        boolean.class,
                        boolean.class,
                        boolean.class,
                        String.class,
                        String.class);
                discordCompatibility = result;
                return true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                result = new DiscordRequirementsCheck.Result(
                        false,
                        result.minimumVersion(),
                        result.protocols(),
                        "Shared Discord API protocol contract is unavailable or invalid");
            }
        }
        // The English warning is always logged first; the localized copy below may silently fail.
        getLogger().warning(result.warning(
                getDescription().getVersion(),
                DiscordRequirementsCheck.INTEGRATION_PROTOCOL));
        logLocalizedCompatibilityWarning(result);
        return false;
    }

    public DiscordRequirementsCheck.Result getDiscordCompatibility() {
        return discordCompatibility;
    }

    /**
     * Uses MailboxGUI's locale.default setting, defaulting to en. Any locale outside the listed
     * set falls back to en. Example: de loads language/messages_de.yml, and xx loads
     * messages_en.yml. The template comes from this plugin's bundled resources and its
     * placeholders are filled in. Every error is swallowed because the English warning has already
     * been logged.
     */
    private void logLocalizedCompatibilityWarning(DiscordRequirementsCheck.Result result) {
        try {
            // A host that is not a JavaPlugin has no readable config here, so en is used.
            String locale = mailboxGuiPlugin instanceof JavaPlugin host
                    ? host.getConfig().getString("locale.default", "en")
                    : "en";
            if (!Set.of("en", "de", "es", "fr", "it", "ja", "ko", "nl", "pl", "ru", "sv",
                    "uk", "zh_cn", "zh_hk", "zh_tw", "pt_br").contains(locale)) {
                locale = "en";
            }
            YamlConfiguration language = YamlConfigurationLoader.loadResource(
                    this,
                    "language/messages_" + locale + ".yml");
            if (language == null) {
                return;
            }
            String warning = language.getString("compatibility.discord-requirements-failed");
            if (warning == null) {
                return;
            }
            getLogger().warning(warning
                    .replace("{installed}", getDescription().getVersion())
                    .replace("{protocol}", String.valueOf(DiscordRequirementsCheck.INTEGRATION_PROTOCOL))
                    .replace("{minimum}", result.minimumVersion())
                    .replace("{protocols}", result.protocols()));
        } catch (IOException | InvalidConfigurationException | RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Version support is checked first. The MailboxGUI edition enum must then be FREE with a false
     * premium flag or PREMIUM with a true one. Example: PREMIUM with false is rejected as
     * inconsistent. The pair must match this edition, and both delivery event classes must expose
     * the four listed getters.
     */
    private boolean validateMailboxGuiEditionPair() {
        if (!MailboxGuiCompatibility.isSupportedVersion(mailboxGuiPlugin.getDescription().getVersion())) {
            getLogger().severe("DiscBridge requires MailboxGUI 6.1.0 or newer with compatible API capabilities; found "
                    + mailboxGuiPlugin.getDescription().getVersion() + '.');
            return false;
        }
        try {
            Object bridge = mailboxGuiPlugin.getClass().getMethod("getNetworkBridge").invoke(mailboxGuiPlugin);
            if (bridge == null) {
                throw new IllegalStateException("MailboxGUI edition capability is not initialized");
            }
            Object edition = bridge.getClass().getMethod("getEdition").invoke(bridge);
            Object premium = bridge.getClass().getMethod("isPremiumEdition").invoke(bridge);
            // The IllegalStateException thrown here is caught below, so it ends in the same severe
            // log and false result as a reflection failure.
            if (!(edition instanceof Enum<?> editionEnum) || !(premium instanceof Boolean premiumFlag)
                    || (!editionEnum.name().equals("FREE") && !editionEnum.name().equals("PREMIUM"))
                    || premiumFlag != editionEnum.name().equals("PREMIUM")) {
                throw new IllegalStateException("Unknown or inconsistent MailboxGUI edition capability");
            }
            if (!MailboxGuiCompatibility.matchesEdition(isPremiumEdition(), edition, premium)) {
                getLogger().severe(MailboxGuiCompatibility.mismatchGuidance(isPremiumEdition())
                        + " Disabling DiscBridge before configuration or data migration; existing files are unchanged.");
                return false;
            }
            for (String eventName : List.of(
                    "MailboxMailDeliveredEvent",
                    "MailboxMassMailDeliveredEvent")) {
                // Loaded with initialize false, so checking the events runs no static code. A
                // missing class or getter throws a ReflectiveOperationException, which is caught
                // below.
                Class<?> event = Class.forName("com.telvetor.mailboxgui.api.event." + eventName,
                        false, mailboxGuiPlugin.getClass().getClassLoader());
                for (String method : List.of("getEventId", "getAttachedMessage",
                        "getDeliverySource", "getExpirationTimestampMillis")) {
                    event.getMethod(method);
                }
            }
            return true;
        } catch (ReflectiveOperationException | LinkageError | IllegalStateException exception) {
            getLogger().severe("MailboxGUI 6.1 edition/delivery capabilities are unavailable: "
                    + exception.getMessage());
            return false;
        }
    }

    public boolean isLocalMode() {
        // Reports true when no config is loaded yet. After a failed network refresh it reports
        // false even if the config says LOCAL.
        return !networkRefreshFailed
                && (configManager == null || configManager.getMode() == DiscBridgeMode.LOCAL);
    }

    public boolean isNetworkRefreshReady() {
        return !networkRefreshFailed;
    }

    /**
     * Unlike isLocalMode, this ignores the refresh failure flag and follows the configured mode
     * only.
     */
    public boolean isNetworkNodeMode() {
        return configManager != null
                && configManager.getMode() == DiscBridgeMode.NETWORK_NODE;
    }

    public String getBridgeModeName() {
        return configManager == null ? "LOCAL" : configManager.getMode().name();
    }

    private void registerCommands() {
        // If plugin.yml does not declare the command, getCommand returns null; the command is
        // skipped but the API is still registered.
        PluginCommand command = getCommand("mbdiscord");
        if (command != null) {
            MbDiscordCommand mbDiscordCommand = new MbDiscordCommand(this);
            command.setExecutor(mbDiscordCommand);
            command.setTabCompleter(mbDiscordCommand);
            languageManager.registerCommandRoots(command);
        }
        // One instance serves both service interfaces, so the single close in onDisable covers
        // both.
        discordApi = new LocalDiscordApi(this);
        Bukkit.getServicesManager().register(
                MailboxDiscordApi.class,
                discordApi,
                this,
                ServicePriority.Normal);
        Bukkit.getServicesManager().register(
                DiscBridgeApi.class,
                discordApi,
                this,
                ServicePriority.Normal);
    }

    private void registerListeners() {
        // Both listeners are registered with this plugin as owner, so Bukkit drops them when the
        // plugin is disabled.
        Bukkit.getPluginManager().registerEvents(new MailboxGuiDeliveryListener(this), this);
        Bukkit.getPluginManager().registerEvents(new DiscBridgeAdminJoinListener(this), this);
    }

    private void saveBundledLanguageFiles() {
        // Each file is copied only if it is absent. A bundled file that is missing only logs a
        // warning.
        saveBundledResource("language/messages_de.yml", false);
        saveBundledResource("language/messages_en.yml", false);
        saveBundledResource("language/messages_es.yml", false);
        saveBundledResource("language/messages_fr.yml", false);
        saveBundledResource("language/messages_it.yml", false);
        saveBundledResource("language/messages_ja.yml", false);
        saveBundledResource("language/messages_ko.yml", false);
        saveBundledResource("language/messages_nl.yml", false);
        saveBundledResource("language/messages_pl.yml", false);
        saveBundledResource("language/messages_ru.yml", false);
        saveBundledResource("language/messages_sv.yml", false);
        saveBundledResource("language/messages_uk.yml", false);
        saveBundledResource("language/messages_zh_cn.yml", false);
        saveBundledResource("language/messages_zh_hk.yml", false);
        saveBundledResource("language/messages_zh_tw.yml", false);
    }

    private void saveBundledResource(String resourcePath, boolean replace) {
        // JavaPlugin.saveResource throws IllegalArgumentException for a resource the jar does not
        // contain, so its presence is checked first.
        if (getClass().getClassLoader().getResource(resourcePath) == null) {
            getLogger().warning("Bundled resource missing: " + resourcePath);
            return;
        }

        File destinationFile = new File(getDataFolder(), resourcePath);
        // Example: data/players.yml already on disk with replace false returns here, and the file
        // is left as it is.
        if (destinationFile.exists() && !replace) {
            return;
        }

        saveResource(resourcePath, replace);
    }
}
