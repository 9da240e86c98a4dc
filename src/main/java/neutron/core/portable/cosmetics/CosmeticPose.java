/*
 * One player's cosmetics for one frame: the outfit, how the player moves, the animation time in
 * seconds, where the pet is, and the points of the simulated cape chain, point 0 at the shoulders.
 * of places the pet bobbing beside the head and hangs the chain from the shoulders: it leans back
 * as RigidCape's panel does, and each point further down bends a little more with speed and with
 * a ripple that runs down the cape over time.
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

    private CosmeticPose(Outfit outfit, Motion motion, double seconds,
            float petX, float petY, float petZ, float[] cape) {
        this.outfit = outfit;
        this.motion = motion;
        this.seconds = seconds;
        this.petX = petX;
        this.petY = petY;
        this.petZ = petZ;
        this.cape = cape;
    }

    public static CosmeticPose of(Outfit outfit, Motion motion, double seconds) {
        int count = Math.max(4, Math.min(32, outfit.segments));
        float lean = 6 + (motion.crouching ? 25 : 0) + outfit.intensity * (12F * Math.max(0F, motion.forward)
            + 5F * motion.lift + 2F * motion.stride);
        lean = Math.max(3F, Math.min(75F, lean));
        float[] cape = new float[3 * (count + 1)];
        float length = 16F / count;
        for (int i = 1; i <= count; i++) {
            float down = (float) i / count;
            double angle = Math.toRadians(lean + outfit.intensity * down
                * (20F * Math.max(0F, motion.forward) + 4F * Math.sin(seconds * 3 - i * 0.6)));
            cape[3 * i] = cape[3 * i - 3] - 2F * motion.side * outfit.intensity * length * down;
            cape[3 * i + 1] = cape[3 * i - 2] + length * (float) Math.cos(angle);
            cape[3 * i + 2] = cape[3 * i - 1] + length * (float) Math.sin(angle);
        }
        return new CosmeticPose(outfit, motion, seconds,
            9F, -5F + (float) Math.sin(seconds * 2.2) * 1.2F, 2F, cape);
    }

    public float capeX(int i) { return cape[3 * i]; }
    public float capeY(int i) { return cape[3 * i + 1]; }
    public float capeZ(int i) { return cape[3 * i + 2]; }
}
