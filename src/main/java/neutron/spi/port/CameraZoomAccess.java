/*
 * Connects a camera zoom Policy to the game's input; the policy converts raw rotation and
 * sensitivity and may consume vertical scroll.
 */
package neutron.spi.port;

public interface CameraZoomAccess {
    Object inputContext();
    /**
     * Defaults to true.
     */
    default boolean supportsSensitivityScaling() { return true; }
    void setPolicy(Policy policy);

    interface Policy {
        double worldDegrees(double rawDegrees, long nowMillis, long previousDeltaMillis);
        double sensitivity(double apiScale);
        boolean consumeVertical(double delta);
        void reset();
    }
}
