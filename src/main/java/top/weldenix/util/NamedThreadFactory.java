package top.weldenix.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Names each thread "group-name-N". The threads are daemons, so an idle worker never keeps the
 * JVM from exiting.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String group, String name) {
        this.prefix = group + '-' + name + '-';
    }

    @Override
    public Thread newThread(@Nonnull Runnable r) {
        Thread thread = new Thread(r, prefix + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
