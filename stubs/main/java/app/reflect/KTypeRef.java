// Stand-in for kotlin.reflect.KClass.
package app.reflect;

public interface KTypeRef {
}
