/*
 * Bootstraps the bridge between MailboxGUI and DiscordSRV and owns every service the other classes
 * reach through its getters. On enable it writes bundled defaults, syncs the message and config
 * files, checks that both dependency plugins are enabled and that the editions pair up, validates
 * the configured mode, and only then builds the services, commands and listeners in a fixed order.
 * Any failed check disables the plugin and returns early, so later fields stay null; the null
 * guards in onDisable and reloadBridge exist for that case. Premium behaviour is detected at
 * runtime by whether a premium class can be loaded, and MailboxGUI's state is read reflectively.
 */
package com.telvetor.mguidiscbridge;

import com.telvetor.mguidiscbridge.command.MbDiscordCommand;
import com.telvetor.mguidiscbridge.config.ConfigFileSynchronizer;
import com.telvetor.mguidiscbridge.config.ConfigManager;
import com.telvetor.mguidiscbridge.config.DiscBridgeMode;
import com.telvetor.mguidiscbridge.config.DiscordMessageTemplateManager;
import com.telvetor.mguidiscbridge.config.MessagesFileSynchronizer;
import com.telvetor.mguidiscbridge.discord.DiscordMessageService;
import com.telvetor.mguidiscbridge.discord.DiscordSrvHook;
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

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class MailboxGUIDiscBridgePlugin extends JavaPlugin {

    /**
     * Captured once in onEnable; isMailboxGuiAvailable and isMailboxGuiNetworkModeEnabled re-check
     * isEnabled on each call, so a plugin later disabled counts as unavailable.
     */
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

    /**
     * Stays null in LOCAL mode and in the Free edition, because createNetworkNodeService returns
     * null in both cases; callers of the getter must allow for null.
     */
    private NetworkNodeService networkNodeService;
    private DiscBridgeUpdateManager updateManager;
    private MetricsManager metricsManager;

    @Override
    public void onEnable() {
        // Default files are written before any synchronizer runs, so the synchronizers find the
        // files on disk even on a first start.
        saveDefaultConfig();
        saveBundledResource("data/players.yml", false);
        saveBundledLanguageFiles();

        messagesFileSynchronizer = new MessagesFileSynchronizer(this);
        messagesFileSynchronizer.synchronizeMessages();

        configFileSynchronizer = new ConfigFileSynchronizer(this);
        configFileSynchronizer.synchronizeConfig();
        // Re-reads config.yml so the in-memory configuration matches the file as the synchronizer
        // left it.
        reloadConfig();

        mailboxGuiPlugin = Bukkit.getPluginManager().getPlugin("MailboxGUI");
        discordSrvPlugin = Bukkit.getPluginManager().getPlugin("DiscordSRV");

        // Both dependency checks run before ConfigManager is created, so a failure here leaves
        // configManager and all services null.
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

        // The edition pair is checked before the mode, because a Premium bridge against MailboxGUI
        // Free must stop even when the mode is LOCAL.
        if (!validateMailboxGuiEditionPair()) {
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        configManager = new ConfigManager(this);

        // At this point both plugins were just found enabled, so in practice this rejects
        // NETWORK_NODE without MailboxGUI network mode, or an unknown mode value.
        if (!validateBridgeMode()) {
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        languageFileSynchronizer = new LanguageFileSynchronizer(this);
        languageFileSynchronizer.synchronizeAll();

        languageManager = new LanguageManager(this);
        playerPreferenceManager = new PlayerPreferenceManager(this);
        discordMessageTemplateManager = new DiscordMessageTemplateManager(this);

        // The Discord and notification services receive this plugin and are created after the
        // language, preference and template managers, so those managers are already set when the
        // services are built.
        discordSrvHook = new DiscordSrvHook(this);
        discordMessageService = new DiscordMessageService(this);
        notificationDecisionService = new NotificationDecisionService(this);
        notificationStatsManager = new NotificationStatsManager();
        adminMassDirectMessageQueueManager = new AdminMassDirectMessageQueueManager(this);
        deliveryEventDedupeManager = new DeliveryEventDedupeManager(this);
        discordNotificationService = new DiscordNotificationService(this);
        // Returns null unless the mode is NETWORK_NODE and the premium class loads; the null check
        // before start handles both cases.
        networkNodeService = createNetworkNodeService();
        updateManager = new DiscBridgeUpdateManager(this);
        metricsManager = new MetricsManager(this);
        metricsManager.start();

        // Commands and listeners are registered only after every service field is assigned, so
        // handlers reached through the getters see populated managers.
        registerCommands();
        registerListeners();

        if (networkNodeService != null) {
            networkNodeService.start();
        }

        if (updateManager != null) {
            updateManager.checkNow();
        }

        getLogger().info("MailboxGUI hook: active");
        getLogger().info("DiscordSRV hook: active");
        getLogger().info("Edition: " + getEditionName());
        getLogger().info("Mode: " + configManager.getMode().name());
        getLogger().info("Loaded " + playerPreferenceManager.getLoadedPreferenceCount() + " player Discord mail preference(s).");
        getLogger().info("MailboxGUI-DiscBridge v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // Each step is null-guarded because disablePlugin during an early return in onEnable
        // leaves these fields unset.
        if (networkNodeService != null) {
            networkNodeService.shutdown();
        }

        if (adminMassDirectMessageQueueManager != null) {
            adminMassDirectMessageQueueManager.shutdown();
        }

        // Writes preferences on shutdown; skipped when onEnable stopped before the manager was
        // created.
        if (playerPreferenceManager != null) {
            playerPreferenceManager.save();
        }

        getLogger().info("MailboxGUI-DiscBridge disabled.");
    }

    /**
     * Re-applies files and configuration without restarting the plugin. Order matters: sync the
     * files, re-read the config, reload ConfigManager, then re-validate before touching the
     * mode-dependent network service.
     */
    public void reloadBridge() {
        if (adminMassDirectMessageQueueManager != null) {
            // The queue is cleared before anything else is reloaded.
            adminMassDirectMessageQueueManager.clearQueue();
        }

        // Configuration is re-read both before and after the synchronizers, so the final in-memory
        // copy reflects whatever they wrote.
        reloadConfig();

        if (messagesFileSynchronizer == null) {
            messagesFileSynchronizer = new MessagesFileSynchronizer(this);
        }

        messagesFileSynchronizer.synchronizeMessages();
        configFileSynchronizer.synchronizeConfig();
        reloadConfig();
        configManager.reload();

        // A mode now invalid, for example NETWORK_NODE while MailboxGUI network mode is off,
        // disables the whole plugin instead of continuing with a partial reload.
        if (!validateBridgeMode()) {
            getLogger().severe("MailboxGUI-DiscBridge reload validation failed. Disabling plugin.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        if (languageFileSynchronizer != null) {
            languageFileSynchronizer.synchronizeAll();
        }

        languageManager.reload();
        playerPreferenceManager.load();

        if (discordMessageTemplateManager == null) {
            discordMessageTemplateManager = new DiscordMessageTemplateManager(this);
        } else {
            discordMessageTemplateManager.reload();
        }

        if (deliveryEventDedupeManager != null) {
            deliveryEventDedupeManager.clear();
        }

        // Three cases keep the service consistent with the new mode. A running service stays in
        // NETWORK_NODE and is reloaded. A running service whose mode became LOCAL is shut down and
        // nulled. With no service and NETWORK_NODE now set, one is created and started, which on
        // the Free edition yields null and starts nothing.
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
        if (adminMassDirectMessageQueueManager == null) {
            adminMassDirectMessageQueueManager = new AdminMassDirectMessageQueueManager(this);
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
     * Shared by onEnable and reloadBridge, so it re-checks the dependency plugins and
     * configManager itself instead of relying on earlier checks. It returns true only for LOCAL,
     * or for NETWORK_NODE when MailboxGUI reports network mode enabled.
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

        // LOCAL needs nothing beyond both plugins being present.
        if (configManager.isLocalMode()) {
            return true;
        }

        if (configManager.isNetworkNodeMode()) {
            if (!isMailboxGuiNetworkModeEnabled()) {
                getLogger().severe("DiscBridge Premium requires MailboxGUI Premium network mode.");
                getLogger().severe("Enable MailboxGUI Premium network mode before starting DiscBridge Premium.");
                return false;
            }

            return true;
        }

        // Reached for any mode that is neither LOCAL nor NETWORK_NODE.
        getLogger().severe("Unknown DiscBridge mode: " + configManager.getMode() + ". Disabling MailboxGUI-DiscBridge.");
        return false;
    }

    /**
     * Loads the premium service by name so that the Free edition, which lacks the class, has no
     * compile-time reference to it. Every failure path logs where useful and returns null, and
     * never throws.
     */
    private NetworkNodeService createNetworkNodeService() {
        if (configManager == null || !configManager.isNetworkNodeMode()) {
            return null;
        }

        if (!isPremiumEdition()) {
            return null;
        }

        try {
            Class<?> premiumServiceClass = Class.forName(
                    "com.telvetor.mguidiscbridge.premium.PremiumNetworkNodeService"
            );

            Object premiumService = premiumServiceClass
                    .getConstructor(MailboxGUIDiscBridgePlugin.class)
                    .newInstance(this);

            // Guards against a loaded class whose instance is not a NetworkNodeService; that case
            // is logged and treated as unavailable.
            if (premiumService instanceof NetworkNodeService networkNodeService) {
                return networkNodeService;
            }

            getLogger().warning("DiscBridge Premium network service did not implement the expected service interface.");
            return null;
        } catch (ReflectiveOperationException exception) {
            getLogger().warning("DiscBridge Premium network service is not available: " + exception.getMessage());
            return null;
        }
    }

    /**
     * The edition is decided only by whether the premium class can be loaded, and it is re-checked
     * on every call rather than cached.
     */
    public boolean isPremiumEdition() {
        try {
            Class.forName("com.telvetor.mguidiscbridge.premium.PremiumNetworkNodeService");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public String getEditionName() {
        return isPremiumEdition() ? "Premium" : "Free";
    }

    public boolean isMailboxGuiAvailable() {
        return mailboxGuiPlugin != null && mailboxGuiPlugin.isEnabled();
    }

    /**
     * During onEnable validation discordSrvHook is still null, so only the plugin check counts
     * there; after startup, an enabled hook can report availability even if the plugin lookup
     * fails.
     */
    public boolean isDiscordSrvAvailable() {
        if (discordSrvPlugin != null && discordSrvPlugin.isEnabled()) {
            return true;
        }

        return discordSrvHook != null && discordSrvHook.isAvailable();
    }

    /**
     * Queries MailboxGUI by reflection. It first tries getNetworkBridge().isEnabled(), and if
     * either method is missing or fails, it tries getNetworkSettings().isEnabled().
     */
    public boolean isMailboxGuiNetworkModeEnabled() {
        if (mailboxGuiPlugin == null || !mailboxGuiPlugin.isEnabled()) {
            return false;
        }

        try {
            Object networkBridge = mailboxGuiPlugin.getClass()
                    .getMethod("getNetworkBridge")
                    .invoke(mailboxGuiPlugin);

            if (networkBridge == null) {
                return false;
            }

            Object enabled = networkBridge.getClass()
                    .getMethod("isEnabled")
                    .invoke(networkBridge);

            // A null result, a non-Boolean result or a false result all count as disabled.
            return enabled instanceof Boolean networkEnabled && networkEnabled;
        } catch (ReflectiveOperationException exception) {
            // The fallback runs only on a reflective failure; a null bridge returns false at once
            // without trying network settings.
            try {
                Object networkSettings = mailboxGuiPlugin.getClass()
                        .getMethod("getNetworkSettings")
                        .invoke(mailboxGuiPlugin);

                if (networkSettings == null) {
                    return false;
                }

                Object enabled = networkSettings.getClass()
                        .getMethod("isEnabled")
                        .invoke(networkSettings);

                return enabled instanceof Boolean networkEnabled && networkEnabled;
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
    }

    /**
     * Any reflective failure, or a missing or null network bridge, counts as the Free edition, so
     * a MailboxGUI without getNetworkBridge is treated as Free.
     */
    public boolean isMailboxGuiPremiumEdition() {
        if (mailboxGuiPlugin == null || !mailboxGuiPlugin.isEnabled()) {
            return false;
        }

        try {
            Object networkBridge = mailboxGuiPlugin.getClass()
                    .getMethod("getNetworkBridge")
                    .invoke(mailboxGuiPlugin);

            if (networkBridge == null) {
                return false;
            }

            Object premium = networkBridge.getClass()
                    .getMethod("isPremiumEdition")
                    .invoke(networkBridge);

            return premium instanceof Boolean premiumEnabled && premiumEnabled;
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    /**
     * Passes when both editions agree: Free with Free, or Premium with Premium. For example, if
     * the premium class loads but MailboxGUI reports false, the editions disagree and the else
     * branch logs that the Free bridge is required.
     */
    private boolean validateMailboxGuiEditionPair() {
        boolean discBridgePremium = isPremiumEdition();
        boolean mailboxGuiPremium = isMailboxGuiPremiumEdition();

        if (discBridgePremium == mailboxGuiPremium) {
            return true;
        }

        getLogger().severe("MailboxGUI-DiscBridge edition mismatch detected.");

        if (mailboxGuiPremium) {
            getLogger().severe("MailboxGUI Premium is installed, but this is MailboxGUI-DiscBridge Free.");
            getLogger().severe("DiscBridge Premium is required when running with MailboxGUI Premium.");
        } else {
            getLogger().severe("MailboxGUI Free is installed, but this is MailboxGUI-DiscBridge Premium.");
            getLogger().severe("DiscBridge Free is required when running with MailboxGUI Free.");
        }

        getLogger().severe("Required pairing: MailboxGUI Free + DiscBridge Free, or MailboxGUI Premium + DiscBridge Premium.");
        return false;
    }

    /**
     * A null configManager counts as LOCAL, matching getBridgeModeName, while isNetworkNodeMode
     * reports false in that state.
     */
    public boolean isLocalMode() {
        return configManager == null || configManager.getMode() == DiscBridgeMode.LOCAL;
    }

    public boolean isNetworkNodeMode() {
        return configManager != null && configManager.getMode() == DiscBridgeMode.NETWORK_NODE;
    }

    public String getBridgeModeName() {
        return configManager == null ? "LOCAL" : configManager.getMode().name();
    }

    /**
     * getCommand returns null when plugin.yml does not declare the command; the plugin then keeps
     * running without it instead of failing.
     */
    private void registerCommands() {
        PluginCommand command = getCommand("mbdiscord");

        if (command == null) {
            getLogger().severe("Command mbdiscord is missing from plugin.yml.");
            return;
        }

        // One instance serves as both executor and tab completer.
        MbDiscordCommand mbDiscordCommand = new MbDiscordCommand(this);

        command.setExecutor(mbDiscordCommand);
        command.setTabCompleter(mbDiscordCommand);
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new MailboxGuiDeliveryListener(this), this);
        Bukkit.getPluginManager().registerEvents(new DiscBridgeAdminJoinListener(this), this);
    }

    /**
     * Each language file is copied only when absent, so edited translations on disk are kept
     * across restarts.
     */
    private void saveBundledLanguageFiles() {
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

    /**
     * Checks the classpath first, so a resource missing from the jar only logs a warning instead
     * of reaching saveResource.
     */
    private void saveBundledResource(String resourcePath, boolean replace) {
        if (getClass().getClassLoader().getResource(resourcePath) == null) {
            getLogger().warning("Bundled resource missing: " + resourcePath);
            return;
        }

        File file = new File(getDataFolder(), resourcePath);

        // With replace false, an existing file on disk is left untouched and saveResource is not
        // called.
        if (file.exists() && !replace) {
            return;
        }

        saveResource(resourcePath, replace);
    }
}
