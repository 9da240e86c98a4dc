/*
 * Tests of the project's JSON reader and writer.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Checks that Json.parse keeps object key order, keeps members whose value is null and decodes
 * escapes, and that toJson writes the same text back; also that strict parsing refuses malformed
 * text and that writing NaN is refused.
 */
class JsonTest {
    @Test
    void parsesAndWritesBackInOrder() throws Exception {
        String text = "{\"b\":1,\"a\":[true,null,\"x\\u00e9\\n\\\"\"],\"c\":{\"n\":null},\"d\":-2.5}";
        Map<?, ?> root = (Map<?, ?>) Json.parse(text);
        assertEquals(List.of("b", "a", "c", "d"), List.copyOf(root.keySet()));
        assertTrue(((Map<?, ?>) root.get("c")).containsKey("n"));
        assertEquals("x\u00e9\n\"", ((List<?>) root.get("a")).get(2));
        // Writing back leaves é as a raw character, so only that escape differs from the input,
        // while \n and \" stay escaped.
        assertEquals(text.replace("\\u00e9", "\u00e9"), Json.toJson(root));
    }

    @Test
    void rejectsMalformedInput() {
        // With the strict flag, the parser rejects empty input, unclosed or missing values,
        // trailing commas, leading zeros, partial literals, unknown escapes, text after the value
        // and single quotes.
        for (String bad : new String[] {"", "{", "{\"a\":}", "[1,]", "01", "tru", "\"\\x\"", "{} x", "{'a':1}"})
            assertThrows(Json.ParseException.class, () -> Json.parse(bad, true), bad);
        // NaN has no JSON form, so toJson refuses it instead of writing an invalid token.
        assertThrows(IllegalArgumentException.class, () -> Json.toJson(Map.of("n", Double.NaN)));
    }
}
