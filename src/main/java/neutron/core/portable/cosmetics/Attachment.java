/*
 * Where a slot's mesh sits on the body: the body part it follows, an offset from that part's pivot
 * in model pixels, and a yaw. The cape hangs two pixels behind the back and is pulled up and in
 * while the wearer crouches; head and face items sit on the head; wings, pets and a stowed shield
 * (outside the cape) ride on the body; a blocking shield is held flat against the outside of the
 * arm.
 */
package neutron.core.portable.cosmetics;

import neutron.core.cosmetics.Slot;
import neutron.spi.port.CosmeticGeometry;

public final class Attachment {
    public static final Attachment HEAD = new Attachment(CosmeticGeometry.Part.HEAD, 0F, 0F, 0F, 0F);
    public static final Attachment LEFT_SHIELD = new Attachment(CosmeticGeometry.Part.LEFT_ARM, 4F, 6F, 0F, 90F);
    public static final Attachment RIGHT_SHIELD = new Attachment(CosmeticGeometry.Part.RIGHT_ARM, -4F, 6F, 0F, -90F);
    private static final Attachment CAPE = new Attachment(CosmeticGeometry.Part.BODY, 0F, 0F, 2F, 0F);
    private static final Attachment CAPE_CROUCHING = new Attachment(CosmeticGeometry.Part.BODY, 0F, 2.3F, 1.7F, 0F);
    private static final Attachment BACK = new Attachment(CosmeticGeometry.Part.BODY, 0F, 0F, 2F, 0F);
    private static final Attachment STOWED_SHIELD = new Attachment(CosmeticGeometry.Part.BODY, 0F, 6F, 4F, 0F);
    private static final Attachment BODY = new Attachment(CosmeticGeometry.Part.BODY, 0F, 0F, 0F, 0F);

    public final CosmeticGeometry.Part part;
    public final float x, y, z, yaw;

    private Attachment(CosmeticGeometry.Part part, float x, float y, float z, float yaw) {
        this.part = part;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    /** The anchor for a slot, or null when the outfit leaves the slot empty. */
    public static Attachment forSlot(Slot slot, Outfit outfit, CosmeticPose.Motion motion) {
        if ("none".equals(outfit.item(slot))) return null;
        return switch (slot) {
            case CAPE -> motion.crouching ? CAPE_CROUCHING : CAPE;
            case HEAD, FACE -> HEAD;
            case WINGS -> BACK;
            case SHIELD -> STOWED_SHIELD;
            case PET -> BODY;
        };
    }
}
