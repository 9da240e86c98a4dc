/*
 * Stand-in game's keyboard table (not the real game): AWT key codes mapped to the LWJGL 2
 * numbering the core uses. Keys without a number give 0.
 */
package neutron.standin;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

final class StandInKeys {
    private static final Map<Integer, Integer> CODES = new HashMap<>();

    static {
        String letters = "QWERTYUIOP";
        for (int i = 0; i < letters.length(); i++) CODES.put((int) letters.charAt(i), 16 + i);
        letters = "ASDFGHJKL";
        for (int i = 0; i < letters.length(); i++) CODES.put((int) letters.charAt(i), 30 + i);
        letters = "ZXCVBNM";
        for (int i = 0; i < letters.length(); i++) CODES.put((int) letters.charAt(i), 44 + i);
        for (int i = 1; i <= 9; i++) CODES.put(KeyEvent.VK_0 + i, 1 + i);
        CODES.put(KeyEvent.VK_0, 11);
        for (int i = 0; i < 10; i++) CODES.put(KeyEvent.VK_F1 + i, 59 + i);
        CODES.put(KeyEvent.VK_F11, 87);
        CODES.put(KeyEvent.VK_F12, 88);
        int[][] pairs = {
            {KeyEvent.VK_ESCAPE, 1}, {KeyEvent.VK_MINUS, 12}, {KeyEvent.VK_EQUALS, 13}, {KeyEvent.VK_BACK_SPACE, 14},
            {KeyEvent.VK_TAB, 15}, {KeyEvent.VK_OPEN_BRACKET, 26}, {KeyEvent.VK_CLOSE_BRACKET, 27}, {KeyEvent.VK_ENTER, 28},
            {KeyEvent.VK_SEMICOLON, 39}, {KeyEvent.VK_QUOTE, 40}, {KeyEvent.VK_BACK_QUOTE, 41}, {KeyEvent.VK_BACK_SLASH, 43},
            {KeyEvent.VK_COMMA, 51}, {KeyEvent.VK_PERIOD, 52}, {KeyEvent.VK_SLASH, 53}, {KeyEvent.VK_SPACE, 57},
            {KeyEvent.VK_CAPS_LOCK, 58}, {KeyEvent.VK_HOME, 199}, {KeyEvent.VK_UP, 200}, {KeyEvent.VK_PAGE_UP, 201},
            {KeyEvent.VK_LEFT, 203}, {KeyEvent.VK_RIGHT, 205}, {KeyEvent.VK_END, 207}, {KeyEvent.VK_DOWN, 208},
            {KeyEvent.VK_PAGE_DOWN, 209}, {KeyEvent.VK_INSERT, 210}, {KeyEvent.VK_DELETE, 211}};
        for (int[] pair : pairs) CODES.put(pair[0], pair[1]);
    }

    private StandInKeys() {}

    static int code(KeyEvent e) {
        boolean right = e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_SHIFT: return right ? 54 : 42;
            case KeyEvent.VK_CONTROL: return right ? 157 : 29;
            case KeyEvent.VK_ALT: return right ? 184 : 56;
            case KeyEvent.VK_ENTER: if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) return 156; break;
            default: break;
        }
        // Keypad digits and operators, Num Lock, Pause, the meta keys and F13 up have LWJGL 2
        // numbers of their own, but their AWT codes are not in CODES, so this stub gives them 0.
        return CODES.getOrDefault(e.getKeyCode(), 0);
    }
}
