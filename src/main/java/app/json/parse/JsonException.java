/*
 * Unchecked exception thrown by JsonArray and JsonReader when input is malformed.
 */
package app.json.parse;

public class JsonException extends RuntimeException {
    public JsonException(String s) {
        super(s);
    }

    public JsonException(String s, Throwable e) {
        super(s, e);
    }
}
