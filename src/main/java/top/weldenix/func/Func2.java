/*
 * Function from two arguments to a result of type R.
 */
package top.weldenix.func;

public interface Func2<T1, T2, R> {
    R apply(T1 t1, T2 t2);
}
