/*
 * Reports, for a given contract class, a readable reason it is unavailable.
 */
package neutron.spi;

/**
 * Game library contributes one human-readable availability fact.
 */
public interface FeatureDiagnostics {
    String unavailableReason(Class<?> contract);
}
