/*
 * One installed HUD package. Its id is also the name of the module that draws it.
 */
package neutron.core.packages;

public final class HudPackage {
    public final String id;

    HudPackage(String id) {
        this.id = id;
    }

    /** Whether a saved module name names a HUD package rather than a module. */
    public static boolean isPackageId(String name) {
        return false; // not yet: hud
    }
}
