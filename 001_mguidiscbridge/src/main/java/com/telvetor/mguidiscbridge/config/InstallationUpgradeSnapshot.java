/*
 * Protects data-folder migrations with a restorable snapshot: prepare() runs before them and
 * complete() after them. The marker file switches between the two states. It is written only after
 * every item has been copied, and while it exists each prepare() first puts the snapshot back. The
 * installation record in .installation.yml decides whether a start counts as an upgrade at all.
 */
package com.telvetor.mguidiscbridge.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Guards a start that upgrades the data folder (another edition or version than the last completed start): prepare()
 * snapshots the files the migrations touch and writes a marker; complete() records the installation and drops both.
 * A marker left by a start that stopped in between restores the snapshot first, so files are never left half-migrated.
 */
public final class InstallationUpgradeSnapshot {
    /**
     * Paths relative to the data folder; folders such as data are copied and restored recursively,
     * and missing items are skipped.
     */
    private static final List<String> MIGRATED = List.of("config.yml", "messages.yml", "language", "disclanguage", "data");
    private final Path dataFolder, snapshotFolder, marker, state;
    private final String edition, version;
    private final Logger logger;

    public InstallationUpgradeSnapshot(Path dataFolder, String edition, String version, Logger logger) {
        this.dataFolder = dataFolder; this.edition = edition; this.version = version; this.logger = logger;
        snapshotFolder = dataFolder.resolve("backups/upgrade-snapshot"); marker = snapshotFolder.resolve("upgrade.yml");
        state = dataFolder.resolve(".installation.yml"); // outside the snapshotted files, so a restore keeps it
    }

    public boolean prepare() {
        String target = edition + " " + version;
        // Restoring replaces each item with its snapshot copy. An item absent from the snapshot is
        // deleted and stays absent, which removes files the interrupted run created. The marker is
        // kept, so a crash during the retry restores again.
        if (Files.exists(marker)) {
            try { for (String item : MIGRATED) { delete(dataFolder.resolve(item)); copy(snapshotFolder.resolve("files").resolve(item), dataFolder.resolve(item)); } }
            catch (IOException | RuntimeException exception) {
                logger.severe("Cannot restore the upgrade snapshot " + snapshotFolder + " left by an interrupted start (" + exception + "). Files may be partly restored;"
                        + " the snapshot is kept and restoring is retried on the next start. DiscBridge stays disabled.");
                return false;
            }
            logger.warning("A previous start stopped during the upgrade to " + target + "; restored the files from " + snapshotFolder + " and retrying the upgrade.");
            return true;
        }
        YamlConfiguration recorded = recorded();
        // With no record, a folder holding none of the items needs no snapshot; a record matching
        // this edition and version needs none either. An unreadable record counts as no record.
        if (recorded == null ? MIGRATED.stream().noneMatch(item -> Files.exists(dataFolder.resolve(item))) : isCurrent(recorded)) return true;
        String from = recorded == null ? "an earlier release" : recorded.getString("edition", "?") + " " + recorded.getString("version", "?");
        try {
            // An old snapshot without a marker is cleared first, so stale files cannot mix into
            // the new one.
            delete(snapshotFolder);
            for (String item : MIGRATED) copy(dataFolder.resolve(item), snapshotFolder.resolve("files").resolve(item));
            YamlConfiguration info = new YamlConfiguration(); info.set("from", from); info.set("to", target); info.set("created", System.currentTimeMillis());
            // The marker is written last; a failure before it leaves no marker, so a partial
            // snapshot is never restored.
            AdditiveYamlMigration.saveAtomic(info, marker);
        } catch (IOException | RuntimeException exception) {
            try { delete(snapshotFolder); } catch (IOException | RuntimeException ignored) { /* no marker, so it is never restored */ }
            logger.severe("Cannot snapshot the data folder before upgrading from " + from + " to " + target + " (" + exception + "); files are unchanged. DiscBridge stays disabled.");
            return false;
        }
        logger.info("Upgrading DiscBridge files from " + from + " to " + target + "; snapshot kept in " + snapshotFolder + " until the start completes.");
        return true;
    }

    public boolean complete() {
        YamlConfiguration recorded = recorded();
        try {
            // The record is rewritten only when it differs. Saving it before deleting the marker
            // means a failed save leaves the marker in place, and the next start restores and
            // retries.
            if (recorded == null || !isCurrent(recorded)) { YamlConfiguration info = new YamlConfiguration(); info.set("edition", edition); info.set("version", version); AdditiveYamlMigration.saveAtomic(info, state); }
            Files.deleteIfExists(marker);
        } catch (IOException | RuntimeException exception) {
            logger.severe("Cannot record the completed installation of " + edition + " " + version + " (" + exception + "); files are unchanged"
                    + (Files.exists(marker) ? " and the upgrade snapshot is restored on the next start." : ".") + " DiscBridge stays disabled.");
            return false;
        }
        // Once the marker is gone the leftover snapshot is never restored, so failing to delete it
        // only logs a warning.
        try { delete(snapshotFolder); }
        catch (IOException | RuntimeException exception) { logger.warning("Could not remove the old upgrade snapshot " + snapshotFolder + ": " + exception); }
        return true;
    }

    private YamlConfiguration recorded() {
        try { return Files.exists(state) ? AdditiveYamlMigration.load(state.toFile()) : null; }
        catch (Exception exception) { logger.warning("Ignoring unreadable " + state + ": " + exception); return null; }
    }

    private boolean isCurrent(YamlConfiguration recorded) { return edition.equals(recorded.getString("edition")) && version.equals(recorded.getString("version")); }

    private static void copy(Path source, Path target) throws IOException {
        if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> paths = Files.walk(source)) {
            for (Iterator<Path> it = paths.iterator(); it.hasNext(); ) {
                // For a single file, relativize gives an empty path, so the destination is target
                // itself; e.g. config.yml copies straight to files/config.yml.
                Path path = it.next(), destination = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(destination);
                else { Files.createDirectories(destination.getParent()); Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES); }
            }
        }
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order lists children before their parents, e.g. data/players.yml before
            // data, so each directory is empty when it is deleted.
            for (Iterator<Path> it = paths.sorted(Comparator.reverseOrder()).iterator(); it.hasNext(); ) Files.deleteIfExists(it.next());
        }
    }
}
