/*
 * Callback that takes two arguments and returns nothing.
 */
package top.weldenix.func;

public interface Action2<T1, T2> {
    void accept(T1 t1, T2 t2);
}
