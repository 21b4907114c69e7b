/*
 * String-to-string LRU cache that records its operations in a journal file, so its contents can be
 * restored by replaying the journal. The journal's recover callback decodes one Entry and replays
 * it through redo as a get, put or remove. While loadCompleted is false the hooks do not append,
 * so replayed operations are not written again; onLoadComplete then turns journaling on.
 * Afterwards each hit, set and delete appends a record, and once enough records are redundant a
 * background task trims the cache and rewrites the journal with one set per live entry. close
 * rewrites the journal if one is due and then closes it.
 */
package top.weldenix.cache;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import top.weldenix.io.JournalFile;
import top.weldenix.util.NamedThreadFactory;

/**
 * 基于日志文件实现的LRU缓存，线程安全。
 */
public class DiskLruCache extends BasicLruCache<String, String> implements Closeable {

    /**
     * One-byte op codes that start each journal record; only OP_SET is followed by a value.
     */
    private static final byte OP_GET = 'R';
    private static final byte OP_SET = 'W';
    private static final byte OP_DEL = 'X';

    private final JournalFileImpl journal;
    private final int redundantOpThreshold;

    /**
     * Journal records beyond what a compact rewrite needs. Replay adds one per record and
     * onLoadComplete subtracts the live entries: 50 records leaving 10 entries give 40.
     */
    private int redundantOpCount;

    private final ThreadPoolExecutor rebuildJournalExecutor;

    private boolean loadCompleted;

    /**
     * Defaults are version 1, maxSize 16 and threshold 2000; root has no default.
     */
    public static class Builder {

        private File root;
        private int version = 1;
        private int maxSize = 16;
        private int redundantOpThreshold = 2000;

        private Builder() {
        }

        public Builder root(File dir) {
            this.root = dir;
            return this;
        }

        public Builder version(int version) {
            this.version = version;
            return this;
        }

        public Builder maxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder redundantOpThreshold(int threshold) {
            this.redundantOpThreshold = threshold;
            return this;
        }

        public DiskLruCache build() throws IOException {
            return new DiskLruCache(root, version, maxSize, redundantOpThreshold);
        }

    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Runs under the cache's monitor, so it cannot interleave with synchronized cache operations.
     * It trims first so the rewrite holds at most maxSize entries, then re-checks the condition,
     * since an earlier queued task may already have rebuilt the journal.
     */
    private final Callable<Void> rebuildJournalTask = () -> {
        synchronized (DiskLruCache.this) {
            trimToSize();
            if (rebuildJournalRequired()) {
                rebuildJournalFile();
            }
        }
        return null;
    };

    private DiskLruCache(File root, int appVersion, int maxSize, int redundantOpThreshold) throws IOException {
        super(maxSize);

        this.redundantOpThreshold = redundantOpThreshold;
        // Any replay during journal creation goes through hooks that return early while
        // loadCompleted is false, so appendOp is not reached before the executor is assigned.
        this.journal = new JournalFileImpl(root, appVersion);

        this.rebuildJournalExecutor = new ThreadPoolExecutor(0, 1,
                15L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory("DiskLruCache", root.getName()));
    }

    private boolean rebuildJournalRequired() {
        // Both bounds must hold: with threshold 2000 and 5000 live entries, a rebuild waits until
        // 5000 records are redundant, which keeps the cost of each rewrite in proportion to what
        // it removes.
        return redundantOpCount >= redundantOpThreshold &&
                redundantOpCount >= size();
    }

    private synchronized void rebuildJournalFile() throws IOException {
        Iterator<Map.Entry<String, String>> it = iterator();
        // Lazily turns map entries into OP_SET entries in access order. Replaying them as puts
        // restores the same recency order, least recent first.
        Iterator<Entry> iterator = new Iterator<Entry>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Entry next() {
                Map.Entry<String, String> entry = it.next();
                return new Entry(OP_SET, entry.getKey(), entry.getValue());
            }
        };

        journal.rebuild(iterator);

        // Reached only when journal.rebuild returns normally; if it throws, the count stays and
        // the rebuild is tried again.
        redundantOpCount = 0;
    }

    @Override
    protected void entryGet(@Nonnull String key, @Nonnull String value) {
        if (!loadCompleted) {
            return;
        }

        // Gets are journaled so that replay restores recency order, not only contents.
        appendOp(OP_GET, key, null);
    }

    @Override
    protected void entrySet(@Nonnull String key, @Nullable String oldValue, @Nonnull String newValue) {
        if (!loadCompleted) {
            return;
        }

        appendOp(OP_SET, key, newValue);
    }

    @Override
    protected void entryDel(@Nonnull String key, @Nonnull String value) {
        if (!loadCompleted) {
            return;
        }

        appendOp(OP_DEL, key, null);
    }

    private void appendOp(byte op, @Nonnull String key, String value) {
        try {
            journal.append(new Entry(op, key, value));
            redundantOpCount++;
        } catch (Exception ignore) {
            // On a failed append the counter jumps to the threshold, so a rebuild is scheduled
            // once the count is also at least size(), rewriting the journal from memory.
            redundantOpCount = redundantOpThreshold;
        }

        if (rebuildJournalRequired()) {
            rebuildJournalExecutor.submit(rebuildJournalTask);
        }
    }

    private void redo(Entry item) {
        // Replays through the public methods. A replayed get of a missing key stores nothing,
        // because create returns null. An unknown code throws out of recover.
        switch (item.op) {

            case OP_GET: {
                get(item.key);
                break;
            }

            case OP_SET: {
                put(item.key, item.value);
                break;
            }

            case OP_DEL: {
                remove(item.key);
                break;
            }

            default:
                throw new IllegalStateException("unknown op code: " + item.op);
        }
        // Every replayed record counts first; onLoadComplete later subtracts the entries still
        // live.
        redundantOpCount++;
    }

    @Override
    public synchronized void close() throws IOException {
        if (rebuildJournalRequired()) {
            rebuildJournalFile();
        }
        journal.close();
    }

    private static class Entry {
        private final byte op;
        private final String key;
        private final String value;
        Entry(byte op, String key, String value) {
            this.op = op;
            this.key = key;
            this.value = value;
        }
        /**
         * Reads exactly what append writes: the op byte, the key and, only for OP_SET, the value.
         */
        Entry(DataInputStream is) throws IOException {
            this.op = is.readByte();
            this.key = is.readUTF();
            this.value = OP_SET == op ? is.readUTF() : null;
        }
    }

    private class JournalFileImpl extends JournalFile<Entry> {

        private static final int FILE_MAGIC = 0x444346DC;
        private static final int FILE_VERSION = 2;

        public JournalFileImpl(@Nonnull File dir, int appVer) throws IOException {
            // appVer comes from Builder.version.
            super(dir, FILE_MAGIC, FILE_VERSION, appVer);

            open();
        }

        @Override
        protected void onLoadComplete() {
            // 仍在缓存中的条目不计为冗余操作
            redundantOpCount -= size();
            // From here on the hooks append to the journal.
            loadCompleted = true;
        }

        @Override
        protected void append(@Nonnull DataOutputStream os, @Nonnull Entry item) throws IOException {
            os.write(item.op);
            os.writeUTF(item.key);
            if (OP_SET == item.op) {
                os.writeUTF(item.value);
            }
        }

        @Override
        protected void recover(@Nonnull DataInputStream is) throws IOException {
            redo(new Entry(is));
        }

    }

}
