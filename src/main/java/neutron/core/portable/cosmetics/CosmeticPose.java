/*
 * One player's cosmetics for one frame: the outfit, how the player moves, the animation time in
 * seconds, where the pet is, and the points of the simulated cape chain, point 0 at the shoulders.
 */
package neutron.core.portable.cosmetics;

public final class CosmeticPose {
    /** How the wearer moves this frame; the cape and wings follow it. */
    public static final class Motion {
        public final boolean crouching;
        public final float forward, lift, stride, side;

        public Motion(boolean crouching, float forward, float lift, float stride, float side) {
            this.crouching = crouching;
            this.forward = forward;
            this.lift = lift;
            this.stride = stride;
            this.side = side;
        }
    }

    public final Outfit outfit;
    public final Motion motion;
    public final double seconds;
    public final float petX, petY, petZ;
    /** The cape points as x, y, z triples. */
    private final float[] cape;

    public CosmeticPose(Outfit outfit, Motion motion, double seconds,
            float petX, float petY, float petZ, float[] cape) {
        this.outfit = outfit;
        this.motion = motion;
        this.seconds = seconds;
        this.petX = petX;
        this.petY = petY;
        this.petZ = petZ;
        this.cape = cape;
    }

    public float capeX(int i) { return cape[3 * i]; }
    public float capeY(int i) { return cape[3 * i + 1]; }
    public float capeZ(int i) { return cape[3 * i + 2]; }
}
