/*
 * Tests of the project's JSON reader and writer.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {
    @Test
    void parsesAndWritesBackInOrder() throws Exception {
        String text = "{\"b\":1,\"a\":[true,null,\"x\\u00e9\\n\\\"\"],\"c\":{\"n\":null},\"d\":-2.5}";
        Map<?, ?> root = (Map<?, ?>) Json.parse(text);
        assertEquals(List.of("b", "a", "c", "d"), List.copyOf(root.keySet()));
        assertTrue(((Map<?, ?>) root.get("c")).containsKey("n"));
        assertEquals("x\u00e9\n\"", ((List<?>) root.get("a")).get(2));
        assertEquals(text.replace("\\u00e9", "\u00e9"), Json.toJson(root));
    }

    @Test
    void rejectsMalformedInput() {
        for (String bad : new String[] {"", "{", "{\"a\":}", "[1,]", "01", "tru", "\"\\x\"", "{} x", "{'a':1}"})
            assertThrows(Json.ParseException.class, () -> Json.parse(bad, true), bad);
        assertThrows(IllegalArgumentException.class, () -> Json.toJson(Map.of("n", Double.NaN)));
    }

    @Test
    void strictNumbersAreBigDecimal() throws Exception {
        Map<?, ?> root = (Map<?, ?>) Json.parse("{\"v\":1.0,\"big\":12345678901234567890.5}", true);
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) root.get("v")));
        assertEquals(new BigDecimal("12345678901234567890.5"), root.get("big"));
        Map<?, ?> loose = (Map<?, ?>) Json.parse("{\"i\":3,\"d\":3.0}");
        assertInstanceOf(Long.class, loose.get("i"));
        assertEquals(3.0, ((Number) loose.get("d")).doubleValue());
    }
}
