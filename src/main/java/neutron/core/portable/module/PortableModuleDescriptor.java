/*
 * Immutable record of a module's name, its per-release availability and the hook interfaces it
 * needs from a version adapter. unavailableReason combines these: it checks the release flag
 * first, then asks the adapter for each required port, and returns null only when everything is
 * present.
 */
package neutron.core.portable.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import neutron.spi.FeatureDiagnostics;
import neutron.spi.VersionAdapter;

public final class PortableModuleDescriptor {
    private final String name;
    private final Map<String, Boolean> availability;
    private final List<Class<?>> requiredPorts;

    private PortableModuleDescriptor(String name, Class<?>[] ports) {
        // Computed first, so a null or blank name throws IllegalArgumentException from
        // ModuleAvailability before any field is set.
        this.availability = ModuleAvailability.forModule(name);
        this.name = name;
        List<Class<?>> required = new ArrayList<Class<?>>();
        for (Class<?> port : ports) {
            // A null port throws NullPointerException; duplicates are dropped while first-seen
            // order is kept, so ports A, B, A become A, B.
            if (!required.contains(Objects.requireNonNull(port, "required port"))) {
                required.add(port);
            }
        }
        this.requiredPorts = Collections.unmodifiableList(required);
    }

    public static PortableModuleDescriptor forModule(String legacyName, Class<?>... requiredPorts) {
        return new PortableModuleDescriptor(legacyName, requiredPorts);
    }

    public String name() {
        return name;
    }

    public List<Class<?>> requiredPorts() {
        return requiredPorts;
    }

    public Map<String, Boolean> availability() {
        return availability;
    }

    public String unavailableReason(String release, VersionAdapter adapter) {
        Boolean supported = availability.get(release);
        if (supported == null) {
            return "Unknown release: " + release;
        }
        if (!supported) {
            return name + " is unavailable on " + release;
        }
        for (Class<?> port : requiredPorts) {
            // The first missing port ends the check; its reason comes from a FeatureDiagnostics
            // feature when the adapter offers one, otherwise a generic message is used.
            if (!adapter.feature(port).isPresent()) {
                return adapter.feature(FeatureDiagnostics.class)
                        .map(details -> details.unavailableReason(port))
                        .orElse("A game hook required by " + name + " could not attach");
            }
        }
        return null;
    }
}
