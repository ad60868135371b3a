/*
 * Supplies one shared adapter for a base type and all of its subtypes. create answers only when
 * the requested raw type is assignable to baseType and otherwise returns null, so other factories
 * can be tried. The adapter it returns forwards every write to delegate.
 */
package app.type.adapter;

import app.json.core.JsonContext;
import app.json.core.TypeAdapter;
import app.json.core.TypeAdapterFactory;
import app.json.core.stream.JsonWriter;
import app.type.token.TypeToken;

public class HierarchyAdapterFactory implements TypeAdapterFactory {
    public final Class baseType;
    public final TypeAdapter delegate;

    @Override
    public <T2> TypeAdapter<T2> create(JsonContext jsonContext, TypeToken<T2> typeToken) {
        // isAssignableFrom accepts the base type itself and every subclass or implementor, so a
        // base of Number matches Integer.
        if (!this.baseType.isAssignableFrom(typeToken.rawType)) {
            return null;
        }
        return new TypeAdapter() {
            @Override
            public void write(JsonWriter out, Object value) {
                delegate.write(out, value);
            }
        };
    }

    public HierarchyAdapterFactory(Class baseType, TypeAdapter delegate) {
        this.baseType = baseType;
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        return "Factory[typeHierarchy=" + baseType.getName() + ",adapter=" + delegate + "]";
    }
}
