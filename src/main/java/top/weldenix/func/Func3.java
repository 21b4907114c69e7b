/*
 * Function from three arguments to a result of type R.
 */
package top.weldenix.func;

public interface Func3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
