package app.json.parse;

/**
 * json语法中的对象表示形式
 * <br/>基本定义:
 * json中的元素可以是:
 * <ul>
 *     <em>字符串</em> 用双引号包括起来的文本字符串
 *     <em>数字</em> json中用"."或"E"来表示浮点数<br/>不指定则为整型
 *     <em>布尔值</em> true或false
 *     <em>null</em> 空值
 *     <em>对象</em> {}，所以元素定义为:JsonArray、JsonObject、JsonElement
 * </ul>
 *
 *
 * **/

public abstract class JsonElement{}
