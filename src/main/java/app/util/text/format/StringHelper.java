/*
 * Builds parser error messages by appending an index to a fixed text.
 */
package app.util.text.format;

public class StringHelper {

    /**
     * "value wrong at index: " and 7 give "value wrong at index: 7".
     */
    public static String withIndex(String message, int index) {
        return message + index;
    }
}
