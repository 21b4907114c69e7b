/*
 * Function from one argument to a result of type R.
 */
package top.weldenix.func;

public interface Func1<T1, R> {
    R apply(T1 t1);
}
