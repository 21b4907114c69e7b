package top.weldenix.util;

/**
 * Stop watch utility impl
 * <p>
 * Not thread safe, but reusable via {@link #reset()}.
 */
public final class StopWatch {
    private final String name;
    // true means the stop watcher is running
    private boolean running;
    // the last start tick for a single session
    private long startTick;
    // elapsed tick (accumulated elapsed time for multiple sessions)
    private long elapsed;

    public StopWatch() {
        this("Unnamed");
    }

    public StopWatch(String name) {
        this.name = name;
    }

    /**
     * 启动计时器
     */
    public StopWatch start() {
        if (running) {
            throw new IllegalStateException("The stopwatch already running");
        }

        running = true;
        // nanoTime only has meaning as a difference, so startTick is never reported on its own.
        startTick = System.nanoTime();

        return this;
    }

    /**
     * 停止计时器
     */
    public StopWatch stop() {
        if (!running) {
            throw new IllegalStateException("The stopwatch already stopped");
        }

        running = false;
        // Time accumulates across start/stop sessions, and only reset() clears it.
        elapsed += System.nanoTime() - startTick;

        return this;
    }

    /**
     * 重置计时器
     */
    public StopWatch reset() {
        this.elapsed = 0;
        // Resetting while running discards the current session. The stale startTick is overwritten
        // by the next start().
        this.running = false;

        return this;
    }

    /**
     * Returns the elapsed time of this stop watcher in nanoseconds.
     */
    public long elapsedNanos() {
        // While running, the result includes the session still in progress.
        return running ?
                System.nanoTime() - startTick + elapsed :
                elapsed;
    }

    public long elapsedMs() {
        // Integer division truncates, so 1,999,999 ns reports as 1 ms.
        return elapsedNanos() / 1000000;
    }

    @Override
    public String toString() {
        return "Task[" + name + "] spend " + elapsedMs() + " ms";
    }
}
