/*
 * Lets the adapter ask whether an active Quickplay module claims a gameplay key.
 */
package neutron.spi;

public interface QuickplayKeyEvents {
    boolean claimsQuickplayKey(int key);
}
