/*
 * Keeps a module's requested on/off state apart from whether it is really active. enable and
 * disable run only on a real transition. A callback that throws leaves the request as it was, so
 * the caller can see that the module declined.
 */
package neutron.core.features;

public final class ModuleLifecycle {
    private final Runnable enable, disable;
    private boolean requested, active;

    public ModuleLifecycle(boolean requested, boolean active, Runnable enable, Runnable disable) {
        this.requested = requested;
        this.active = active;
        this.enable = enable;
        this.disable = disable;
    }

    public boolean active() {
        return active;
    }

    public boolean requested() {
        return requested;
    }

    /** Records the request only; nothing is enabled or disabled. */
    public void loadPreference(boolean requested) {
        this.requested = requested;
    }

    /**
     * Records the request and makes the module active exactly when it is requested and allowed. A
     * module that is not allowed, such as a suspended one, keeps its request but stays inactive.
     */
    public void synchronize(boolean requested, boolean allowed) {
        boolean target = requested && allowed;
        if (target && !active) {
            enable.run();
            active = true;
        } else if (!target && active) {
            // A module whose disable throws still counts as inactive, so it is not called again.
            active = false;
            disable.run();
        }
        this.requested = requested;
    }

    /** Disables an active module without changing its request. */
    public void deactivate() {
        if (!active) return;
        active = false;
        disable.run();
    }
}
