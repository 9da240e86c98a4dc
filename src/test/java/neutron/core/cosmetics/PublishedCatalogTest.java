/*
 * The catalog's row rules: each invalid row is dropped on its own, a repeated id keeps the first
 * row and its files, and only a malformed whole rejects the catalog.
 */
package neutron.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Feeds PublishedCatalog.parse hand-written JSON, in which the parse helper turns single quotes
 * into double quotes, to check which rows survive and which whole inputs are rejected. Rows that
 * survive land in items in input order, and each uploaded row's files are recorded in files with
 * their declared sizes.
 */
class PublishedCatalogTest {
    /**
     * Two 64-character hex strings, each used as the sha256 value of uploaded files.
     */
    private static final String A = "a".repeat(64), B = "b".repeat(64);

    private static PublishedCatalog parse(String json) throws IOException {
        return PublishedCatalog.parse(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static String row(String id, String slot, String extra) {
        // Builds a row with the fields every row carries; extra appends the slot-specific fields
        // and must begin with a comma.
        return "{'id':'" + id + "','slot':'" + slot + "','displayName':'N','author':'A','version':1" + extra + "}";
    }

    @Test
    void invalidRowsAreDroppedOneByOne() throws IOException {
        String upload = ",'model':{'sha256':'" + A + "','size':10},'texture':{'sha256':'" + A + "','size':20}";
        String other = ",'model':{'sha256':'" + B + "','size':10},'texture':{'sha256':'" + B + "','size':20}";
        String none = ",'default':true,'native':{'atlasFrames':0,'frameMs':0,'textures':[]}";
        // Only upload_one and tophat should survive. Each other row breaks a rule on its own, for
        // example the second upload_one (a repeated id), Head (the slot's letter case), a size of
        // 2.5 and a bare string.
        PublishedCatalog catalog = parse("[" + String.join(",",
            row("upload_one", "head", upload),
            row("upload_one", "face", other),
            row("tophat", "head", none),
            row("hat", "head", upload),
            row("upload_two", "Head", upload),
            row("custom", "cape", none),
            row("upload_three", "head", ",'default':false,'native':{'atlasFrames':0,'frameMs':0,'textures':[]}"),
            row("wings", "wings", ",'default':true,'native':{'atlasFrames':0,'frameMs':100,'textures':[]}"),
            row("upload_four", "head", upload.replace("'size':20", "'size':2.5")),
            "'not a row'") + "]");
        assertEquals(List.of("upload_one", "tophat"), List.copyOf(catalog.items.keySet()));
        assertEquals(Slot.HEAD, catalog.items.get("upload_one").slot);
        // Two files rather than four: the dropped duplicate upload_one adds nothing, so only A's
        // model and texture are listed, and the texture sits under its .png path with size 20.
        assertEquals(2, catalog.files.size());
        assertEquals(20, catalog.files.get("/cosmetics/published/" + A + ".png"));
    }

    @Test
    void malformedWholeRejectsTheCatalog() {
        // A top-level object where an array is expected rejects the whole catalog.
        assertThrows(IOException.class, () -> parse("{}"));
        // The array holds 257 empty objects; each would be dropped alone, yet together they reject
        // the whole, so the number of rows is itself bounded.
        assertThrows(IOException.class, () -> parse("[" + ",{}".repeat(257).substring(1) + "]"));
        // 0xC3 starts a two-byte UTF-8 sequence that ']' cannot complete, so invalid UTF-8 rejects
        // the catalog rather than being replaced.
        assertThrows(IOException.class, () -> PublishedCatalog.parse(new byte[] {'[', (byte) 0xC3, ']'}));
    }
}
