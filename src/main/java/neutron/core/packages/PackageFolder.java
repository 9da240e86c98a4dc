/*
 * Watches the folder of HUD packages. Changes found by the watcher are held until the tick thread
 * applies them through applyChanges.
 *
 * The folder is "packages" under the config directory; each <id>.json file in it is one package.
 * start reads the files already there, then a daemon thread waits for changes and reads each
 * changed file once its writes have settled. A malformed file is refused with a log line, and a
 * package it replaces stays installed.
 */
package neutron.core.packages;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.NamedProfiles;

public final class PackageFolder {
    /** How long the watcher waits after a change for more writes to the same files. */
    private static final long SETTLE_MILLIS = 100;
    private final Path folder = NamedProfiles.launcherRoot().resolve("packages");
    /** Guarded by this: changes read but not yet applied, by package id. */
    private final Map<String, HudPackage> installs = new LinkedHashMap<>();
    private final Set<String> removals = new LinkedHashSet<>();
    private WatchService watcher;

    public void start() {
        try {
            Files.createDirectories(folder);
            watcher = folder.getFileSystem().newWatchService();
            folder.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
                for (Path file : files) changed(file);
            }
        } catch (IOException failure) {
            ConfigDiagnostics.failure("watch the HUD package folder", folder, failure);
            return;
        }
        Thread thread = new Thread(this::watch, "Neutron packages");
        thread.setDaemon(true);
        thread.start();
    }

    private void watch() {
        try {
            while (true) {
                WatchKey key = watcher.take();
                Thread.sleep(SETTLE_MILLIS);
                Set<Path> files = new LinkedHashSet<>();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        try (DirectoryStream<Path> all = Files.newDirectoryStream(folder)) {
                            for (Path file : all) files.add(file);
                        } catch (IOException failure) {
                            ConfigDiagnostics.failure("list the HUD package folder", folder, failure);
                        }
                    } else files.add(folder.resolve((Path) event.context()));
                }
                for (Path file : files) changed(file);
                if (!key.reset()) return;
            }
        } catch (InterruptedException | ClosedWatchServiceException closed) {
            // close ends the watcher.
        }
    }

    /** Queues the package a file now holds, or its removal when the file is gone. */
    private void changed(Path file) {
        String name = file.getFileName().toString();
        if (!name.endsWith(".json")) return;
        String id = name.substring(0, name.length() - ".json".length());
        if (!Files.exists(file)) {
            synchronized (this) {
                installs.remove(id);
                removals.add(id);
            }
            return;
        }
        try {
            HudPackage spec = HudPackage.read(id, Files.readString(file));
            synchronized (this) {
                removals.remove(id);
                installs.put(id, spec);
            }
        } catch (IOException refused) {
            ConfigDiagnostics.failure("install the HUD package", file, refused);
        }
    }

    /** Hands each new or updated package to install and each removed package id to remove. */
    public void applyChanges(Consumer<HudPackage> install, Consumer<String> remove) {
        List<String> removed;
        List<HudPackage> installed;
        synchronized (this) {
            if (installs.isEmpty() && removals.isEmpty()) return;
            removed = new ArrayList<>(removals);
            installed = new ArrayList<>(installs.values());
            removals.clear();
            installs.clear();
        }
        removed.forEach(remove);
        installed.forEach(install);
    }

    public void close() {
        try {
            if (watcher != null) watcher.close();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
