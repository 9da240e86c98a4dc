/*
 * Display names for the key codes bindings are stored in: the LWJGL 2 keyboard numbering, 0 for no
 * key, and -100 plus the button index for a mouse button.
 */
package neutron.core.portable.input;

/** Names a stored key code for the menu. */
public final class KeyTable {
    private static final String[] NAMES = new String[256];

    static {
        String table = "1 Escape|2 1|3 2|4 3|5 4|6 5|7 6|8 7|9 8|10 9|11 0|12 -|13 =|14 Backspace|15 Tab"
            + "|16 Q|17 W|18 E|19 R|20 T|21 Y|22 U|23 I|24 O|25 P|26 [|27 ]|28 Enter|29 Left Control"
            + "|30 A|31 S|32 D|33 F|34 G|35 H|36 J|37 K|38 L|39 ;|40 '|41 `|42 Left Shift|43 \\"
            + "|44 Z|45 X|46 C|47 V|48 B|49 N|50 M|51 ,|52 .|53 /|54 Right Shift|55 Keypad *"
            + "|56 Left Alt|57 Space|58 Caps Lock|59 F1|60 F2|61 F3|62 F4|63 F5|64 F6|65 F7|66 F8"
            + "|67 F9|68 F10|69 Num Lock|70 Scroll Lock|71 Keypad 7|72 Keypad 8|73 Keypad 9"
            + "|74 Keypad -|75 Keypad 4|76 Keypad 5|77 Keypad 6|78 Keypad +|79 Keypad 1|80 Keypad 2"
            + "|81 Keypad 3|82 Keypad 0|83 Keypad .|87 F11|88 F12|100 F13|101 F14|102 F15|103 F16"
            + "|104 F17|105 F18|112 Kana|113 F19|121 Convert|123 No Convert|125 Yen|141 Keypad ="
            + "|144 ^|145 @|146 :|147 _|148 Kanji|149 Stop|156 Keypad Enter|157 Right Control"
            + "|167 Section|179 Keypad ,|181 Keypad /|183 Print Screen|184 Right Alt|196 Fn"
            + "|197 Pause|199 Home|200 Up|201 Page Up|203 Left|205 Right|207 End|208 Down"
            + "|209 Page Down|210 Insert|211 Delete|218 Clear|219 Left Meta|220 Right Meta|221 Menu"
            + "|222 Power|223 Sleep";
        for (String entry : table.split("\\|")) {
            int space = entry.indexOf(' ');
            NAMES[Integer.parseInt(entry.substring(0, space))] = entry.substring(space + 1);
        }
    }

    private KeyTable() {
    }

    /** "None" for 0, "Mouse 1" for -100, the key's name, or "Key N" for an unnamed code. */
    public static String displayName(int key) {
        if (key == 0) return "None";
        if (key < 0) return "Mouse " + (key + 101);
        String name = key < NAMES.length ? NAMES[key] : null;
        return name != null ? name : "Key " + key;
    }
}
