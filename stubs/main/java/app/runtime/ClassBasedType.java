// Stand-in for kotlin.jvm.internal.ClassBasedDeclarationContainer: a kotlin type backed by a Java class.
package app.runtime;

public interface ClassBasedType {
    Class<?> getJavaClass();
}
