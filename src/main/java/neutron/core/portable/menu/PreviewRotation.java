/*
 * Turns a horizontal pointer drag into the wardrobe preview's yaw: each pixel dragged turns the
 * preview by one degree from the yaw the drag started at, and yaws are kept within -180 to 180.
 */
package neutron.core.portable.menu;

final class PreviewRotation {
    private boolean dragging;
    private float startX, startYaw, yaw;

    /** The same angle within (-180, 180]; 270 gives -90. */
    static float normalize(float degrees) {
        float wrapped = degrees % 360F;
        if (wrapped > 180F) wrapped -= 360F;
        else if (wrapped <= -180F) wrapped += 360F;
        return wrapped;
    }

    void begin(float pointerX, float startYaw) {
        dragging = true;
        startX = pointerX;
        this.startYaw = yaw = normalize(startYaw);
    }

    boolean dragging() {
        return dragging;
    }

    float move(float pointerX) {
        if (dragging) yaw = normalize(startYaw + pointerX - startX);
        return yaw;
    }

    /** Ends a drag at the pointer; false when no drag was in progress. */
    boolean finish(float pointerX) {
        if (!dragging) return false;
        move(pointerX);
        dragging = false;
        return true;
    }

    float yaw() {
        return yaw;
    }

    void cancel() {
        dragging = false;
    }
}
