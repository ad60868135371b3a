/*
 * Captures a generic Java type at runtime so it can serve as a key compared by value. An anonymous
 * subclass with a type argument lets the no-argument constructor read that argument from the
 * generic superclass, and the other constructor takes a Type directly. Both constructors
 * canonicalize the type, derive its raw class and compute the hash once.
 */
package app.type.token;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import app.json.core.internal.TypeUtils;

public class TypeToken<T> {
    public final int hashCode;
    public final Type runtimeType;
    public final Class<? super T> rawType;

    public TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        // A raw subclass such as new TypeToken(){} has a plain Class as its superclass, with no
        // type argument to read.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        this.runtimeType = TypeUtils.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
        this.rawType = (Class<? super T>) TypeUtils.getRawType(this.runtimeType);
        // The hash is computed once because runtimeType never changes after construction.
        this.hashCode = this.runtimeType.hashCode();
    }

    public TypeToken(Type type) {
        if (type == null) {
            throw new NullPointerException();
        }
        this.runtimeType = TypeUtils.canonicalize(type);
        this.rawType = (Class<? super T>) TypeUtils.getRawType(this.runtimeType);
        this.hashCode = this.runtimeType.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        // Equality is delegated to TypeUtils.equals on the runtime types and ignores rawType and
        // the cached hash.
        return (o instanceof TypeToken) && TypeUtils.equals(this.runtimeType, ((TypeToken) o).runtimeType);
    }

    @Override
    public final int hashCode() {
        return this.hashCode;
    }

    @Override
    public final String toString() {
        return TypeUtils.typeToString(this.runtimeType);
    }
}
