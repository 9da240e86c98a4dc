/*
 * The wardrobe page: its chips pick an item per slot and a local cape, the palette rail and the
 * preview report their areas to the menu, and the preview draws the outfit at the kept yaw.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.cosmetics.Catalog;
import neutron.core.cosmetics.CosmeticsHost;
import neutron.core.cosmetics.Slot;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.Canvas;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.WardrobePreview;

/**
 * Drives WardrobeSurface against a canvas and input that only record. Text positions and hit
 * rectangles are captured on each draw, and click() runs the first hit rectangle that contains a
 * label's drawn origin. Module settings live in a plain map, reached through dynamic mode, colour
 * and text settings. The preview port records the yaw and meshes it is asked to draw. The one test
 * enables cosmetics, picks a hat and a local cape, then redraws to check what the preview was
 * given.
 */
class WardrobeSurfaceTest {
    /** Where each text was drawn. */
    private final Map<String, float[]> texts = new HashMap<>();
    /**
     * Each entry holds an {x, y, width, height} float array and the Runnable to run, kept in the
     * order the surface reported them.
     */
    private final List<Object[]> hits = new ArrayList<>();
    /**
     * Backing store for every setting in the test. The final assertion compares it whole, so only
     * picked values may appear in it.
     */
    private final Map<String, Object> settings = new HashMap<>();
    /**
     * The setting the surface last reported for its palette rail.
     */
    private MenuSetting<?> tinted;
    private float yaw;
    private List<? extends CosmeticGeometry> previewed;

    /**
     * Only text is recorded. Widths are 7 per character and lines are 14 high, so layout does not
     * depend on real fonts.
     */
    private final Canvas canvas = new Canvas() {
        @Override public void pushTransform(float x, float y, float sx, float sy, float rotation) {}
        @Override public void popTransform() {}
        @Override public void pushClip(float x, float y, float width, float height) {}
        @Override public void popClip() {}
        @Override public void rect(float x, float y, float width, float height, int argb) {}
        @Override public void rounded(float x, float y, float width, float height, float radius, int argb) {}
        @Override public void ring(float x, float y, float width, float height, float gap, float stroke, int argb) {}
        @Override public void shadow(float x, float y, float width, float height, float radius, float blur) {}
        @Override public void hueStrip(float x, float y, float width, float height, int activeArgb) {}
        @Override public float textWidth(String family, float size, String value) { return 7 * value.length(); }
        @Override public float lineHeight(String family, float size) { return 14; }
        @Override public void text(String family, float size, String value, float x, float y, int color, int secondary) {
            texts.put(value, new float[] {x, y});
        }
        @Override public void image(String identity, float x, float y, float width, float height, int tint) {}
    };

    /**
     * Records hit areas for click() and the tint setting. Preview, scroll and text field reports
     * are ignored.
     */
    private final WardrobeSurface.Input input = new WardrobeSurface.Input() {
        @Override public void hit(float x, float y, float width, float height, Runnable action) {
            hits.add(new Object[] {new float[] {x, y, width, height}, action});
        }
        @Override public void preview(float x, float y, float width, float height) {}
        @Override public void tint(MenuSetting<?> setting, float x, float y, float width, float height) { tinted = setting; }
        @Override public void scroll(float value) {}
        @Override public void textField(MenuSetting<?> setting, float x, float y, float width) {}
    };

    /**
     * Records the yaw and the mesh list of the last preview draw, so the test can check the outfit
     * without rendering it.
     */
    private final WardrobePreview port = new WardrobePreview() {
        @Override public void draw(Canvas canvas, float x, float y, float width, float height, float yawDegrees,
                List<? extends CosmeticGeometry> meshes, Function<String, BufferedImage> textures) {
            yaw = yawDegrees;
            previewed = meshes;
        }
        @Override public void release() {}
    };

    /**
     * A mode setting whose choices come from the catalogue for the given slot. It reads "none"
     * until a value is put in the settings map.
     */
    private MenuSetting<String> mode(String name, Slot slot) {
        return MenuSetting.dynamicMode(name, () -> Catalog.choices(slot),
            () -> (String) settings.getOrDefault(name, "none"), value -> settings.put(name, value));
    }

    /**
     * Uses where the text was last drawn, so the text must have been drawn in the latest frame.
     * The first matching rectangle in reporting order wins, and a label with no rectangle fails
     * the test.
     */
    private void click(String text) {
        float[] at = texts.get(text);
        for (Object[] hit : hits) {
            float[] r = (float[]) hit[0];
            if (at[0] >= r[0] && at[0] < r[0] + r[2] && at[1] >= r[1] && at[1] < r[1] + r[3]) {
                ((Runnable) hit[1]).run();
                return;
            }
        }
        throw new AssertionError("No target under " + text);
    }

    /**
     * Clears both records first, so texts and hits only describe this frame. It then draws into a
     * 900 by 600 frame.
     */
    private void draw(WardrobeSurface surface, MenuModule cosmetics, WardrobeView view) {
        texts.clear();
        hits.clear();
        surface.draw(new UiFrame(canvas, 900, 600), UiTheme.MODERN, input, cosmetics, view,
            0, 0, 860, 0, 600, false, -1, -1);
    }

    @Test
    void chipsDressThePreviewTurnedToTheKeptYaw(@TempDir Path dir) throws Exception {
        CosmeticsHost.start();
        CosmeticsHost.item("tophat");
        LocalCosmeticStore store = new LocalCosmeticStore();
        // The cape file is written under capes/ in the configured folder, where the surface offers
        // it as a chip named mine.png.
        store.configureCapes(dir);
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("capes/mine.png").toFile());
        MenuSetting<Integer> color = MenuSetting.color("Color", () -> (Integer) settings.getOrDefault("Color", -1),
            value -> settings.put("Color", value));
        MenuSetting<String> custom = MenuSetting.text("Custom Cape", 64, false,
            () -> (String) settings.getOrDefault("Custom Cape", ""), value -> {
                settings.put("Custom Cape", value);
                return true;
            });
        List<MenuSetting<?>> list = List.of(mode("Cape", Slot.CAPE), mode("Head", Slot.HEAD), color, custom);
        boolean[] enabled = {false};
        MenuModule cosmetics = new MenuModule() {
            @Override public String name() { return "Cosmetics"; }
            @Override public String category() { return "Player"; }
            @Override public String unavailableReason() { return null; }
            @Override public boolean enabled() { return enabled[0]; }
            @Override public void setEnabled(boolean on) { enabled[0] = on; }
            @Override public List<MenuSetting<?>> settings() { return list; }
        };
        WardrobeSurface surface = new WardrobeSurface();
        surface.localStore(store);
        WardrobeView view = new WardrobeView(port, () -> settings, null, store);
        // Normalising -200 gives 160, which is -200 + 360, and the second draw must pass exactly
        // 160 to the preview.
        view.yaw(PreviewRotation.normalize(-200));

        draw(surface, cosmetics, view);
        // The status chip turns the module on. The hat chip stores tophat under Head, and the cape
        // chip stores Cape as custom with mine.png as Custom Cape.
        click("Not wearing cosmetics");
        click("Top Hat");
        click("mine.png");
        assertSame(color, tinted);
        assertEquals(true, enabled[0]);
        assertEquals(Map.of("Head", "tophat", "Cape", "custom", "Custom Cape", "mine.png"), settings);

        // After redrawing, the preview must get the custom cape texture first and the HEAD part
        // second. The status chip must now read as wearing cosmetics.
        draw(surface, cosmetics, view);
        assertEquals(160F, yaw);
        assertEquals(List.of("custom", "HEAD"), List.of(previewed.get(0).texture(), previewed.get(1).part().name()));
        assertNotNull(texts.get("Wearing cosmetics"));
    }
}
