/*
 * Facts about binding codes. Keys use the LWJGL 2 numbering, and mouse buttons are bound as -100
 * plus the button index, so -100 is the left button and -99 the right one.
 */
package neutron.spi;

public final class Keys {
    private Keys() {}

    public static boolean isMouse(int code) {
        return code >= -100 && code < 0;
    }
}
