/*
 * Stores each value in its own file under one directory, named by its key plus ".bin", while
 * subclasses supply serialization and the error and expiry callbacks. put writes to a ".tmp" file,
 * moves any existing ".bin" aside to ".bak", renames the temp file into place and reads the backup
 * back to return the previous value. A single-thread executor runs trim in the background,
 * deleting ".bin" files older than the TTL. A trim is queued once at construction and again
 * whenever puts that created new keys reach writeOpThreshold. Every public operation is
 * synchronized on the instance, so trims, reads and writes do not interleave.
 */
package top.weldenix.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import top.weldenix.util.NamedThreadFactory;

/**
 * 简单的文件缓存，不保证持久性
 */
public abstract class BasicFileCache<T> {

    /**
     * Returned by list when listFiles yields null, so callers can iterate without a null check.
     */
    private static final File[] NO_FILE = new File[0];

    private static final String BAK_SUFFIX = ".bak";
    private static final String BIN_SUFFIX = ".bin";
    private static final String TMP_SUFFIX = ".tmp";

    private static final int BIN_SUFFIX_LEN = BIN_SUFFIX.length();

    private final File dir;
    private final long ttl;
    private final int writeOpThreshold;

    /**
     * Counts puts that added a new key since the last trim. It starts equal to the threshold so
     * the trim queued by the constructor actually runs, and every trim resets it to 0.
     */
    private int writeOpCount;

    private final ThreadPoolExecutor trimExecutor;

    public BasicFileCache(File dir, long ttl, int writeOpThreshold) {
        if (writeOpThreshold <= 0) {
            throw new IllegalArgumentException("writeOpThreshold=" + writeOpThreshold);
        }
        if (ttl <= 0) {
            throw new IllegalArgumentException("ttl=" + ttl);
        }
        this.dir = dir;
        this.ttl = ttl;
        this.writeOpThreshold = writeOpThreshold;

        // Core size 0, max size 1 and an unbounded queue give at most one worker thread, which
        // exits after 15 idle seconds; queued trims run one after another.
        this.trimExecutor = new ThreadPoolExecutor(0, 1,
                15L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new NamedThreadFactory("FileCache", dir.getName()));

        dir.mkdirs();
        this.writeOpCount = writeOpThreshold;
        trimExecutor.submit(trimTask);
    }

    private boolean trimRequired() {
        return writeOpCount >= writeOpThreshold;
    }

    /**
     * The counter is re-checked when the task runs, so a task queued before a trim already
     * happened (for example through clear) does nothing.
     */
    private final Runnable trimTask = () -> {
        if (trimRequired()) {
            trim(BasicFileCache.this.ttl);
        }
    };

    /**
     * 清除过期项
     *
     * @param  ttl  生命周期
     */
    public synchronized void trim(long ttl) {
        // A file expires when its age exceeds ttl: with ttl 60000, a file modified 61000 ms ago is
        // passed to onExpired and deleted. A lastModified of 0 is stamped with the current time,
        // so that file's age counts from this trim. With the ttl of -1 that clear passes, every
        // file with a positive timestamp has an age above -1 and is removed.
        final long ts = System.currentTimeMillis();

        for (File f : list()) {
            long lastModified = f.lastModified();
            if (lastModified > 0) {
                if (ts - lastModified > ttl) {
                    onExpired(f);
                    f.delete();
                }
            } else {
                f.setLastModified(ts);
            }
        }

        this.writeOpCount = 0;
    }

    private File[] list() {
        // Only ".bin" files are listed, so leftover ".bak" and ".tmp" files are ignored by trim,
        // clear and snapshot.
        File[] files = dir.listFiles((dir, name) -> name.endsWith(BIN_SUFFIX));
        return files == null ? NO_FILE : files;
    }

    private File binFile(@Nonnull String key) {
        return new File(dir, key + BIN_SUFFIX);
    }

    private File bakFile(@Nonnull String key) {
        return new File(dir, key + BAK_SUFFIX);
    }

    private File tmpFile(@Nonnull String key) {
        return new File(dir, key + TMP_SUFFIX);
    }

    protected abstract T readValue(InputStream is) throws IOException;

    protected abstract void writeValue(OutputStream os, T value) throws IOException;

    /**
     * Returns null both for a missing file and for a failed read (after onReadError), so callers
     * cannot tell the two apart.
     */
    private T readValue(File file) {
        if (!file.exists()) {
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            return readValue(is);
        } catch (IOException e) {
            onReadError(file, e);
        }
        return null;
    }

    /**
     * A failure is reported through onWriteError and the false return instead of an exception.
     */
    private boolean writeValue(File file, T value) {
        try (OutputStream os = new FileOutputStream(file)) {
            writeValue(os, value);
            return true;
        } catch (IOException e) {
            onWriteError(file, value, e);
        }
        return false;
    }

    /**
     * 用于从文件名中提取Key，默认实现仅适用于 "*.bin" 格式
     */
    protected static String fileToKey(File file) {
        String name = file.getName();
        // Drops the four-character suffix: "abc.bin" gives "abc".
        return name.substring(0, name.length() - BIN_SUFFIX_LEN);
    }

    protected abstract void onReadError(File file, Exception e);

    protected abstract void onWriteError(File file, T value, Exception e);

    protected abstract void onExpired(File file);

    @Nullable
    public synchronized T get(@Nonnull String key) {
        return readValue(binFile(key));
    }

    @Nullable
    public synchronized T put(@Nonnull String key, @Nonnull T value) {
        File bin = binFile(key);
        File bak = bakFile(key);
        File tmp = tmpFile(key);

        // A stale backup is removed first, so that bak.exists() below means the backup came from
        // this put's own rename.
        bak.delete();
        boolean written = writeValue(tmp, value);
        // On a failed write the partial temp file is removed and the current ".bin" is left as it
        // was.
        if (!written) {
            tmp.delete();
            throw new IllegalStateException("write file: " + tmp.getPath());
        }

        // The old value is moved aside rather than deleted so it can be read back as the return
        // value.
        if (bin.exists()) {
            bin.renameTo(bak);
        }
        tmp.renameTo(bin);

        // No backup means the key was new. Only such puts count toward the trim threshold;
        // overwrites do not. With a threshold of 100, the 100th new key since the last trim queues
        // trimTask.
        if (!bak.exists()) {
            if (++writeOpCount >= writeOpThreshold) {
                trimExecutor.submit(trimTask);
            }
            return null;
        } else {
            T origin = readValue(bak);
            bak.delete();
            return origin;
        }
    }

    @Nullable
    public synchronized T remove(@Nonnull String key) {
        File bin = binFile(key);

        T value = readValue(bin);
        bin.delete();

        return value;
    }

    public synchronized void clear() {
        trim(-1);
    }

    @Nonnull
    public synchronized Map<String, T> snapshot() {
        Map<String, T> map = new HashMap<>();

        for (File f : list()) {
            // A file whose read fails still appears in the map, with a null value.
            map.put(fileToKey(f), readValue(f));
        }
        return map;
    }

}
