/*
 * Declares the hooks for adjusting how items are rendered: pose transforms for held items, pitch
 * sources for physics, and sprite width. Implementations supply Pose operations, while callers
 * install a HeldTransform, Pitch or width through the setters. The overloaded model and offset
 * defaults form a chain where each richer overload drops its extra argument and calls the simpler
 * one, so implementers override only the richest overload they need.
 */
package neutron.spi.port;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public interface ItemRenderAccess {
    interface Pose {
        void translate(float x, float y, float z);
        void rotateX(float degrees);
        void rotateY(float degrees);
        void rotateZ(float degrees);
        void scale(float value);
    }

    interface HeldTransform {
        void offset(Pose pose);
        /**
         * The default ignores doingMultiple.
         */
        default void offset(Pose pose, boolean doingMultiple) { offset(pose); }
        void model(Pose pose, boolean overlay);
        default void model(Pose pose, boolean overlay, boolean leftHand) { model(pose, overlay); }
        default void model(Pose pose, boolean overlay, boolean leftHand, String itemId) {
            model(pose, overlay, leftHand);
        }
        /** Resolves the item to its registry id before delegating. */
        default void model(Pose pose, boolean overlay, boolean leftHand, Object item, Function<Object, String> resolver) {
            // A null item becomes a null id without calling the resolver, so a resolver is only
            // ever asked about non-null items.
            model(pose, overlay, leftHand, item == null ? null : resolver.apply(item));
        }
    }

    interface Held {
        void setTransform(HeldTransform transform);
        /**
         * Defaults to an empty list.
         */
        default List<String> itemIds() { return Collections.emptyList(); }
    }

    interface Pitch {
        float degrees(boolean clientOwned, float partialTicks);
    }

    interface Physics {
        void setPitch(Pitch pitch);
    }

    interface Sprite {
        void setWidth(float value);
    }
}
