/*
 * One-argument callback; andThen builds one that runs this callback, then the given one, on the
 * same argument.
 */
package top.weldenix.func;

import javax.annotation.Nonnull;

public interface Consumer<T1> {
    void accept(T1 t);

    @Nonnull
    default Consumer<T1> andThen(@Nonnull Consumer<? super T1> after) {
        return t -> {
            accept(t);
            after.accept(t);
        };
    }
}
