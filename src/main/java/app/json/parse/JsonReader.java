/*
 * Holds the JSON text as a char array with a single cursor that parser classes advance while
 * reading tokens. nextClean moves to the next non-whitespace character, nextString reads a quoted
 * string, and readLiteral reads a number, boolean or null. nextString and readLiteral leave
 * position on the last character they consumed.
 */
package app.json.parse;

import app.util.text.format.StringHelper;

/**
 * 一个过程性的类，依次读取json中的元素
 * **/
public class JsonReader{
   public final char[] chars;//待读取文本内容
   public int position=0;//指向下一个读取位置

    public JsonReader(String jsonString){
        chars = jsonString.toCharArray();
    }

    /**
     * 刚好读完一个单词返回，动态类型
     * **/

    public Object readLiteral(){
        final int start = position;
        boolean number = true;
        boolean integer = true;
        // Collects characters until whitespace, ',', ']' or '}', stopping before the last char of
        // the text; digits and signs keep integer, while '.', 'e' or 'E' keep only number.
        while (position+1<chars.length && chars[position] > ' ' && chars[position] != ',' && chars[position] != ']' && chars[position] != '}') //拼接一个单词
        {
            if(!((chars[position]>='0'&&chars[position]<='9') || chars[position]=='-' ||chars[position]=='+')){
                if(!(chars[position]=='.' || chars[position]=='e'||chars[position]=='E')) number=false;
                integer=false;
            }

            this.position++;
        }
        char[] chars = new char[position - start];
        System.arraycopy(this.chars, start, chars, 0, position - start);
        // Steps back onto the literal's last character so the caller's nextClean lands on the
        // terminator.
        position--;
        final String s = new String(chars);//转换为字符串
        if(s.length()==0) throw new JsonException(StringHelper.withIndex("value wrong at index: ", start));
        //若不是json字符串，则定义为单词
        Object value;
        if (integer) {
            // Longer texts go through long: "3000000000" exceeds Integer.MAX_VALUE and is returned
            // as a Long, while "123456789" stays an Integer.
            if (s.length() > 9) {
                long l = Long.parseLong(s);
                //超出int范围时返回long
                if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE) return l;
                value = (int) l;
            } else {
                value = Integer.parseInt(s);
            }
        } else if(number){
            // Decimals stay double, so "1.5" yields 1.5d.
            value = Double.parseDouble(s);
        } else if(s.equalsIgnoreCase("true")){
           value = true;
        }else if(s.equalsIgnoreCase("false")){
            value = false;
        }else if(s.equalsIgnoreCase("null")){
            value = null;
        }else{
            throw new JsonException(StringHelper.withIndex("value wrong at index: ", start));
        }
        return value;
    }

    /**
     * 跳过所有的空字符(所有分隔符ASCALL码不大于空格32)
     * 读到末尾时返回'\0'
     */
    public char nextClean() {
        // Advances before reading; reaching the end returns '\0' and leaves position at
        // chars.length.
        if (++position== chars.length) return '\0';
        while (true) {
            char c = chars[position];
            if ( c > ' ') return c;
            position++;
            if(position==chars.length) return 0;
        }
    }

    /**
     * 获取下一个字符串
     * 跳过首尾的双引号
     * @return 字符串
     */
    public String nextString() {
        // Entered with position on the opening quote and stops on the closing one. A backslash and
        // the character after it are skipped, so an escaped quote does not end the string. Escapes
        // are returned undecoded.
        if(++position==chars.length) throw new JsonException("String must start with '\"'");
        final int begin = position;
        while(true) {
            if(chars[position]=='"') break;
            if(chars[position]=='\\') position++;
            position++;
            if(position>=chars.length) throw new JsonException("String must start with '\"'");
        }
        // Copies from after the opening quote up to the closing one, so "ab" gives ab.
        char[] chars = new char[position - begin];
        System.arraycopy(this.chars, begin, chars, 0, position - begin);
        return new String(chars);
    }
}
