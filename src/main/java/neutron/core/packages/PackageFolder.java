/*
 * Watches the folder of HUD packages. Changes found by the watcher are held until the tick thread
 * applies them through applyChanges.
 */
package neutron.core.packages;

import java.util.function.Consumer;

public final class PackageFolder {
    public void start() {
        // not yet: hud
    }

    /** Hands each new or updated package to install and each removed package id to remove. */
    public void applyChanges(Consumer<HudPackage> install, Consumer<String> remove) {
        // not yet: hud
    }

    public void close() {
        // not yet: hud
    }
}
