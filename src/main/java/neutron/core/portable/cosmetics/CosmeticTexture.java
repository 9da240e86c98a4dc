/*
 * Names the texture a cosmetic mesh uses: plain white, the user's local custom cape, or a bundled
 * catalog key such as "published/<sha256>".
 */
package neutron.core.portable.cosmetics;

public final class CosmeticTexture {
    public enum Kind { WHITE, LOCAL_CUSTOM_CAPE, BUNDLED }

    public static final CosmeticTexture WHITE = new CosmeticTexture(Kind.WHITE, null);
    public static final CosmeticTexture LOCAL_CUSTOM_CAPE = new CosmeticTexture(Kind.LOCAL_CUSTOM_CAPE, null);

    public final Kind kind;
    /** The catalog key; null for white and for the local custom cape. */
    public final String bundledKey;

    private CosmeticTexture(Kind kind, String bundledKey) {
        this.kind = kind;
        this.bundledKey = bundledKey;
    }

    public static CosmeticTexture bundled(String key) {
        return new CosmeticTexture(Kind.BUNDLED, key);
    }
}
