/*
 * The body slots a cosmetic can fill. Each key is the catalog's lower-case "slot" string, and the
 * same key, ignoring case, names the Cosmetics module's setting for that slot.
 */
package neutron.core.cosmetics;

public enum Slot {
    CAPE("cape"), HEAD("head"), FACE("face"), WINGS("wings"), PET("pet"), SHIELD("shield");

    public final String key;

    Slot(String key) {
        this.key = key;
    }
}
