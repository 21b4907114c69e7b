/*
 * One pipeline step; calling chain.proceed(ctx) inside handle runs the handlers after it.
 */
package top.weldenix.chain;

import javax.annotation.Nonnull;

/**
 * 处理器链中的处理器组件, 一组处理器组合在一起即完成一个任务.
 * <p>
 * 处理器之间需要互相协作，少依赖，且不要进行太耗时的操作
 */
public interface Handler {

    void handle(@Nonnull Chain.Context ctx, @Nonnull Chain chain);

}
