package app.json.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonArrayTest {

    @Test
    public void parsesValuesAndPrintsThemBack() {
        String text = "data: [\"a b\", 12, 3000000000, 1.5, true, false, null, [1, [2]],"
                + " {\"name\": \"x\", \"inner\": {\"n\": -4}, \"list\": [true]}]";
        JsonArray array = new JsonArray(new JsonReader(text));
        assertEquals(9, array.size);
        assertEquals("a b", array.elements[0]);
        assertEquals(12, array.elements[1]);
        assertEquals(3000000000L, array.elements[2]);
        assertEquals(1.5f, array.elements[3]);
        assertEquals(true, array.elements[4]);
        assertEquals(false, array.elements[5]);
        assertNull(array.elements[6]);
        assertEquals("[1,[2]]", array.elements[7].toString());
        JsonObject object = (JsonObject) array.elements[8];
        assertEquals("name", object.members[0].key);
        assertEquals(-4, ((JsonObject) object.members[1].value).members[0].value);
        assertEquals("[\"a b\",12,3000000000,1.5,true,false,null,[1,[2]],"
                + "{\"name\":\"x\",\"inner\":{\"n\":-4},\"list\":[true]}]", array.toString());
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
        assertRejected("[1, tru]", "value wrong at index: 4");
        assertRejected("{\"a\": 1}", "not a JsonArray");
        assertRejected("[{\"a\" 1}]", "':' expected");
        assertRejected("[{\"a\": \"b\"", "must end with '}'");
    }
}
