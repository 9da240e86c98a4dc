/*
 * Lists the font families a user may pick and resolves a picked family to a face. The first use of
 * Installed starts enumerating installed faces on a background executor. A second asynchronous
 * step then builds the family list from those faces. Until each step completes, the non-blocking
 * readers return the builtins or an empty array, while awaitChoices waits for the finished list.
 */
package neutron.core.render;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

/**
 * Discovers the installed font faces off the calling thread and publishes the selectable family
 * list. {@link #awaitChoices()} is the one blocking read.
 */
public final class SystemFonts {
    /** Name of the font module. */
    public static final String MODULE = "Font";
    /** Name of the setting holding the chosen family. */
    public static final String SETTING = "Font Family";
    /** The bundled default family. */
    public static final String NEUTRON = "Neutron";
    /** The builtin Minecraft family. */
    public static final String MINECRAFT = "Minecraft";

    private SystemFonts() {
    }

    private static final List<String> BUILTIN = Collections.unmodifiableList(
            Arrays.asList(NEUTRON, MINECRAFT));

    private static final class Installed {
        /** The installed faces, enumerated on a worker thread. */
        static final CompletableFuture<Font[]> FACES = CompletableFuture.supplyAsync(SystemFonts::findFaces);
        /** The selectable family list, built once the faces are known. */
        static final CompletableFuture<List<String>> CHOICES = FACES.thenApplyAsync(
                faces -> choices(families(faces)));
    }

    private static final Font[] NO_FACES = new Font[0];

    private static Font[] findFaces() {
        // Enumeration can fail in headless or misconfigured environments; treat that as no
        // installed faces
        try {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        } catch (RuntimeException | LinkageError unavailable) {
            // A failure yields an empty array, so the family list then holds only the builtins.
            return new Font[0];
        }
    }

    /**
     * Physical families that display basic Latin letters, excluding the builtin names; keyed
     * case-insensitively so every spelling of a family shares one entry.
     */
    private static Map<String, String> families(Font[] faces) {
        // The case-insensitive TreeMap sorts families alphabetically, ignoring case. putIfAbsent
        // keeps the spelling of the first face seen, so "Alpha" and "ALPHA" become one entry.
        Map<String, String> families = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Font face : faces) {
            String family = face.getFamily(Locale.ROOT);
            if (!isPhysical(face)
                    || face.canDisplayUpTo("AaZz") != -1
                    || NEUTRON.equalsIgnoreCase(family) || MINECRAFT.equalsIgnoreCase(family)) {
                continue;
            }
            families.putIfAbsent(family, family);
        }
        return families;
    }

    private static List<String> choices(Map<String, String> installed) {
        List<String> choices = new ArrayList<String>();
        choices.add(NEUTRON);
        choices.add(MINECRAFT);
        // The builtins come first in fixed order, followed by the installed families in the map's
        // sorted order.
        choices.addAll(installed.values());
        return Collections.unmodifiableList(choices);
    }

    /** Whether the face is a real one rather than a Java logical font or the LastResort fallback. */
    static boolean isPhysical(Font face) {
        String family = face.getFamily(Locale.ROOT);
        // The five Java logical families are matched by exact name, while LastResort is matched
        // without regard to case against both the family and the PostScript name.
        return !family.equals(Font.DIALOG) && !family.equals(Font.DIALOG_INPUT)
                && !family.equals(Font.SERIF) && !family.equals(Font.SANS_SERIF)
                && !family.equals(Font.MONOSPACED) && !"LastResort".equalsIgnoreCase(family)
                && !"LastResort".equalsIgnoreCase(face.getPSName());
    }

    /** The faces enumerated so far, without blocking. */
    static Font[] installedFaces() {
        // Returns the shared empty array while enumeration is still running.
        return Installed.FACES.getNow(NO_FACES);
    }

    /** Whether the face enumeration has completed. */
    public static boolean facesReady() {
        return Installed.FACES.isDone();
    }

    /**
     * The family cycle: the builtins, then every installed family that passes the physical and
     * Latin-letter checks. Until the enumeration completes, only the builtins are returned.
     */
    public static List<String> choices() {
        return Installed.CHOICES.getNow(BUILTIN);
    }

    /** Just the builtin families. */
    public static List<String> builtinChoices() {
        return BUILTIN;
    }

    /** Blocks until the finished family list is available. */
    static List<String> awaitChoices() {
        return Installed.CHOICES.join();
    }

    /**
     * The installed face for a family, or {@code null} for a builtin name or when no physical face
     * with that family passes the same checks as {@link #choices}.
     */
    static Font face(String family, int style) {
        if (family == null || NEUTRON.equalsIgnoreCase(family)
                || MINECRAFT.equalsIgnoreCase(family)) {
            return null;
        }
        // An unknown family resolves to a fallback face, so the resolved family must match the request
        Font resolved = new Font(family, style, 1);
        // Example: a family that is not installed resolves to a logical fallback whose family
        // differs from the request, so null is returned; the name comparison ignores case.
        return isPhysical(resolved) && family.equalsIgnoreCase(resolved.getFamily(Locale.ROOT))
                && resolved.canDisplayUpTo("AaZz") == -1 ? resolved : null;
    }
}
