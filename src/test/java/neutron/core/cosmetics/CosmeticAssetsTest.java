/*
 * The published catalog and hosted files, fetched from the stand-in cosmetics host.
 */
package neutron.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks the client side of published cosmetics against a local host started once for the class:
 * the slot choices built from the catalog, hosted PNG files that throw Pending until they arrive,
 * an animated cape sampled at set times, an uploaded OBJ model, and the size and SHA-256 check on
 * each fetched blob. Most steps go through CosmeticsHost.item or CosmeticsHost.await, which poll
 * for up to 4 s until the catalog entry or file is ready, so a slow host shows up as a timeout.
 */
class CosmeticAssetsTest {
    @BeforeAll
    static void start() throws Exception {
        CosmeticsHost.start();
    }

    @Test
    void settingsOfferEachSlotsCatalogItems() throws Exception {
        // Blocks until the published catalog has loaded, so the choices read below include its
        // rows.
        CosmeticsHost.item("ember");
        // The choices start with none and then list the catalog items for the slot; the cape list
        // ends with custom, while the shield list has no custom entry.
        assertEquals(List.of("none", "ember", "aurora", "upload_crest", "upload_pulse", "custom"), Catalog.choices(Slot.CAPE));
        assertEquals(List.of("none", "kite", "buckler"), Catalog.choices(Slot.SHIELD));
    }

    @Test
    void hostedImageOpensOnceDownloaded() throws Exception {
        String path = "/cosmetics/" + CosmeticsHost.item("upload_crest").textureKeys().get(0) + ".png";
        // Before the file has arrived, open throws Pending instead of blocking.
        assertThrows(CosmeticAssets.Pending.class, () -> CosmeticAssets.open(path));
        // await retries through Pending, and the decoded image must be 64 pixels wide.
        assertEquals(64, CosmeticsHost.await(() -> ImageIO.read(CosmeticAssets.open(path))).getWidth());
        // A published path that never resolves must fail with a plain IOException and not with
        // Pending, because await treats Pending as "try again" and would keep retrying until its
        // timeout.
        IOException unknown = assertThrows(IOException.class, () -> CosmeticAssets.open("/cosmetics/published/" + "0".repeat(64) + ".png"));
        assertFalse(unknown instanceof CosmeticAssets.Pending);
    }

    @Test
    void animatedCapeStepsThroughItsPagesOverTime() throws Exception {
        PublishedCatalog.Item pulse = CosmeticsHost.item("upload_pulse");
        // Until the animated pages are downloaded, capeAt falls back to the item's first texture
        // key.
        assertEquals(pulse.textureKeys().get(0), pulse.capeAt(0).texture);
        // The pages count as ready once the sampled texture name starts with cape/; at time 0 the
        // sample is frame 0 of 2.
        CapePlayback.Sample first = CosmeticsHost.await(() -> pulse.capeAt(0).texture.startsWith("cape/") ? pulse.capeAt(0) : null);
        assertEquals(0, first.frame);
        assertEquals(2, first.frames);
        // Sampling over time: 0 gives frame 0, 300 gives frame 1, 600 gives a second page texture
        // at frame 0, and 1250 wraps back to the first page, so playback loops over the pages.
        assertEquals(1, pulse.capeAt(300).frame);
        CapePlayback.Sample second = CosmeticsHost.await(() -> pulse.capeAt(600).texture.startsWith("cape/") ? pulse.capeAt(600) : null);
        assertNotEquals(first.texture, second.texture);
        assertEquals(0, second.frame);
        assertEquals(first.texture, pulse.capeAt(1250).texture);
        // A page texture is 64 pixels high once loaded.
        assertEquals(64, CosmeticAssets.texture(first.texture).getHeight());
    }

    @Test
    void uploadedModelDecodesThroughLocalObj() throws Exception {
        PublishedCatalog.Item crystal = CosmeticsHost.item("upload_crystal");
        // The uploaded model is decoded locally as OBJ, and the decoded model must report 48
        // vertices.
        assertEquals(48, CosmeticsHost.await(() -> CosmeticAssets.model(crystal)).vertices());
    }

    @Test
    void blobsMustHaveTheirDeclaredSizeAndDigest() throws Exception {
        byte[] body = "cape".getBytes(StandardCharsets.UTF_8);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
        // An Entry pairs a SHA-256 hex digest with a byte size; verified returns the same array
        // object when both match.
        assertSame(body, CosmeticAssets.verified(new CosmeticAssets.Entry(hash, 4), body));
        // A wrong size fails on its own, even though the digest is right.
        assertThrows(IOException.class, () -> CosmeticAssets.verified(new CosmeticAssets.Entry(hash, 5), body));
        // Changing only the first hex digit gives a digest of the same length that is certain to
        // differ from the real one.
        String other = (hash.charAt(0) == '0' ? "1" : "0") + hash.substring(1);
        assertThrows(IOException.class, () -> CosmeticAssets.verified(new CosmeticAssets.Entry(other, 4), body));
    }
}
