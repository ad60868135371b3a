/*
 * Checks JsonArray together with its nested JsonObject parsing: the element types and values from
 * one mixed array, the compact text toString writes back, and the message each kind of malformed
 * input produces.
 */
package app.json.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonArrayTest {

    @Test
    public void parsesValuesAndPrintsThemBack() {
        // The leading "data: " is skipped by the search for the opening bracket.
        String text = "data: [\"a b\", 12, 3000000000, 1.5, true, false, null, [1, [2]],"
                + " {\"name\": \"x\", \"inner\": {\"n\": -4}, \"list\": [true]}, \"C:\\\\dir\\\\\", 3.14159265358]";
        JsonArray array = new JsonArray(new JsonReader(text));
        assertEquals(11, array.size);
        assertEquals("a b", array.elements[0]);
        assertEquals(12, array.elements[1]);
        assertEquals(3000000000L, array.elements[2]);
        assertEquals(1.5, array.elements[3]);
        assertEquals(true, array.elements[4]);
        assertEquals(false, array.elements[5]);
        assertNull(array.elements[6]);
        assertEquals("[1,[2]]", array.elements[7].toString());
        JsonObject object = (JsonObject) array.elements[8];
        assertEquals("name", object.members[0].key);
        assertEquals(-4, ((JsonObject) object.members[1].value).members[0].value);
        // an escaped backslash does not escape the closing quote
        assertEquals("C:\\\\dir\\\\", array.elements[9]);
        assertEquals(3.14159265358, array.elements[10]);
        assertEquals("[\"a b\",12,3000000000,1.5,true,false,null,[1,[2]],"
                + "{\"name\":\"x\",\"inner\":{\"n\":-4},\"list\":[true]},\"C:\\\\dir\\\\\",3.14159265358]",
                array.toString());
    }

    private static void assertRejected(String text, String message) {
        try {
            new JsonArray(new JsonReader(text));
            fail("accepted " + text);
        } catch (JsonException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void malformedTextThrows() {
        assertRejected("no brackets", "at index: 0");
        assertRejected("[\"a\", [2]", "must end with ']'");
        // Counting from 0, "tru" starts at index 4, after '[', '1', ',' and the space.
        assertRejected("[1, tru]", "value wrong at index: 4");
        assertRejected("{\"a\": 1}", "not a JsonArray");
        // The missing colon is caught inside the nested JsonObject, whose message reaches the
        // caller.
        assertRejected("[{\"a\" 1}]", "':' expected");
        // Text that ends inside the nested object hits JsonObject's '\0' check.
        assertRejected("[{\"a\": \"b\"", "must end with '}'");
    }
}
