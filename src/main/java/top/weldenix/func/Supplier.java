/*
 * Produces a value of type T on demand, taking no arguments.
 */
package top.weldenix.func;

public interface Supplier<T> {
    T get();
}
