/*
 * Parses a JSON array from a shared JsonReader into a growable Object array, and prints it back as
 * text. The reading constructor sends strings and literals to the reader, and nested arrays or
 * objects to recursive constructors that share the same position. Each result is appended through
 * add. Each parsed element leaves the reader's position on its last character, so the next
 * nextClean call steps past it.
 */
package app.json.parse;

import app.util.text.format.StringHelper;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

public class JsonArray extends JsonElement implements Serializable, Iterable<Object>{
    /**
     * Backing storage; only indexes below size hold elements.
     */
    public Object[] elements;
    public int size;
    /**
     * 解析json数组,必须从字符[开始解析
     **/
    public JsonArray(JsonReader reader) {
        elements = new Object[10];
        size=0;
        char ch;
        final int start= reader.position;
        if(reader.chars.length==0) throw new JsonException("JsonArray must start with '['");
        // Skips any leading characters up to the first bracket; a nested call already sits on '['
        // and does not move.
        while (reader.chars[reader.position] != '{' && reader.chars[reader.position]!='['){
            reader.position ++;
            if(reader.position==reader.chars.length)    throw new JsonException(StringHelper.withIndex("JsonArray must start with '[', at index: ", start));
        }
        if(reader.chars[reader.position]=='{'){
            throw new JsonException("not a JsonArray, JsonArray must start with '['");
        }
        while (true){
            ch = reader.nextClean();
            if (ch == '\0') throw new JsonException("JsonArray must end with ']'");
            // Only one comma is skipped before each element, and a ']' right after it ends the
            // array.
            if (ch == ',') ch = reader.nextClean();
            if (ch == ']') break;
            //解析一个json元素
            switch (ch) {
                case '"' -> //找到json字符串
                        add(reader.nextString());
                // The nested parse returns with position on its closing bracket, which the next
                // nextClean steps over.
                case '[' -> add(new JsonArray(reader));
                case '{' -> add(new JsonObject(reader));
                default -> //读取字面量(数字、布尔值或null)
                        add(reader.readLiteral());
            }
        }
    }

    public JsonArray() {
        elements = new Object[10];
        size=0;
    }

    /**
     * 添加一个元素，可自动扩充，如果扩充后的容量非法则抛出(未检查)异常
     **/

    public JsonArray add(Object o){
        if (elements.length == size) {
            // Capacity grows by half, truncated: 10 becomes 15, then 22.
            int newCapacity =(int) (elements.length * 1.5);
            int minCapacity = Math.min(elements.length, newCapacity);
            if (minCapacity <= 0) throw new ArrayIndexOutOfBoundsException("negative array size");
            Object[] nElements =  new Object[newCapacity];
            System.arraycopy(elements, 0, nElements, 0, elements.length);
            this.elements = nElements;
        }
        elements[size] = o;
        size++;
        return this;
    }
    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('[');
        for (int i = 0; i < size; i++) {
            Object o = this.elements[i];
            if (o == null) {
                stringBuilder.append("null");
            }
            else if(o instanceof String){
                stringBuilder
                        .append('"')
                        .append(o)
                        .append('"');
            }else {
                stringBuilder.append(o);
            }
            if (i < size - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append(']');
        return stringBuilder.toString();
    }

    @Override
    public Iterator<Object> iterator() {
        // Iterates over a copy of the first size elements, so later adds do not show up in a
        // running iteration.
        Object[] elements= new Object[size];
        System.arraycopy(this.elements, 0, elements, 0, size);
        return Arrays.asList(elements).iterator();
    }
}
