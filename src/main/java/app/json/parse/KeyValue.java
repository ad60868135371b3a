/*
 * Simple key and value pair whose toString prints them as key: value.
 */
package app.json.parse;

import java.io.Serializable;

public class KeyValue implements Serializable {
    public
    String key;
    public
    Object value;

    public KeyValue(String k, Object value) {
        key = k;
        this.value = value;
    }

    @Override
    public String toString()
    {
        return key + ": " + value;
    }
}
