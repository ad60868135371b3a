/*
 * Parses a JSON object from a JsonReader's character array, starting at the reader's position and
 * advancing it as it goes, and stores the members in a growable array. Nested objects and arrays
 * are parsed by constructing JsonObject or JsonArray on the same reader. The position is therefore
 * shared, and each nested parse continues where the previous one stopped. toString writes the
 * members back in compact form.
 */
package app.json.parse;

import app.util.text.format.StringHelper;
import java.io.Serializable;

/**
 * Parsed object: its members as KeyValue entries, in the order read. Only the first size slots of
 * members are in use.
 */
public class JsonObject extends JsonElement implements Serializable {
    public KeyValue[] members;
    public int size;
    /**
     * 解析json对象,必须从字符{开始解析
     **/
    public JsonObject(JsonReader reader) {
        members = new KeyValue[10];
        size = 0;
        char ch;
        final int start = reader.position;
        // Empty input is rejected before chars[position] is read.
        if (reader.chars.length == 0) throw new JsonException("JsonObject must start with '{'");
        // Skips any text before the first brace. If a bracket comes first, the input is an array
        // and is rejected.
        while (reader.chars[reader.position] != '{' && reader.chars[reader.position] != '[') {
            reader.position++;
            // The reported index is where the search for the brace began, not where the text ran
            // out.
            if (reader.position == reader.chars.length) throw new JsonException(StringHelper.withIndex("JsonObject must start with '{', at index: ", start));
        }
        if (reader.chars[reader.position] == '[') {
            throw new JsonException("not a JsonObject, JsonObject must start with '{'");
        }
        while (true) {
            ch = reader.nextClean();
            // A '\0' from nextClean means the text ran out before the closing brace.
            if (ch == '\0') throw new JsonException("JsonObject must end with '}'");
            // A comma between members is passed over here, so the next character must be a key's
            // opening quote or '}'.
            if (ch == ',') ch = reader.nextClean();
            if (ch == '}') break;
            if (ch != '"') throw new JsonException(StringHelper.withIndex("key must start with '\"', at index: ", reader.position));
            String key = reader.nextString();
            if (reader.nextClean() != ':') throw new JsonException(StringHelper.withIndex("':' expected after key, at index: ", reader.position));
            ch = reader.nextClean();
            // Values are read by the same cases as JsonArray's elements.
            Object value = switch (ch) {
                case '"' -> reader.nextString();
                case '[' -> new JsonArray(reader);
                case '{' -> new JsonObject(reader);
                // Anything else, such as numbers, true, false and null, goes to readLiteral;
                // JsonArrayTest shows 12 kept as an Integer, 3000000000 as a Long and null as
                // null.
                default -> reader.readLiteral();
            };
            add(new KeyValue(key, value));
        }
    }

    public JsonObject add(KeyValue member) {
        if (members.length == size) {
            // Grows by half when full, so 10 slots become 15, then 22, and add stays amortised
            // constant time.
            KeyValue[] nMembers = new KeyValue[(int) (members.length * 1.5)];
            System.arraycopy(members, 0, nMembers, 0, members.length);
            members = nMembers;
        }
        // Duplicate keys are kept as separate members, in the order they arrive.
        members[size] = member;
        size++;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('{');
        for (int i = 0; i < size; i++) {
            Object o = members[i].value;
            stringBuilder.append('"').append(members[i].key).append("\":");
            // Strings are written between quotes exactly as stored. Anything else uses its own
            // toString, so nested members recurse and a null value prints as null.
            if (o instanceof String) {
                stringBuilder.append('"').append(o).append('"');
            } else {
                stringBuilder.append(o);
            }
            if (i < size - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
