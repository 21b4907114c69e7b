/*
 * Keeps an in-memory LRU map of strings and saves it to a directory as an append-only binary
 * journal, so the contents survive restarts. The constructor replays an existing journal through
 * the inherited get, put and remove, then reopens the file for appending. After that, each get,
 * set and delete hook writes one record and flushes it. Redundant records are counted, and once
 * enough build up, a single background thread rewrites the journal as one set record per live
 * entry. It swaps the files through a temp name and a backup name. All journal state is guarded by
 * the cache's own monitor.
 */
package top.weldenix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * File format:
 * |----------------------------------------------------------------------------------|
 * | Magic (4 Byte) | Ver (4 Byte) | App Ver (4 Byte) | Op Code (1 Byte) | Op Log |
 * |----------------------------------------------------------------------------------|
 *
 * Op Log format:
 * 1. OP_GET
 * |-----------------------------|
 * | key len (2 Byte) | key data |
 * |-----------------------------|
 *
 * 2. OP_SET
 * |---------------------------------------------------|
 * | key len (2 Byte) | key data | val len (4 Byte) | val data |
 * |---------------------------------------------------|
 *
 * 3. OP_DEL
 * |-----------------------------|
 * | key len (2 Byte) | key data |
 * |-----------------------------|
 *
 */
public class DiskLruCache extends LruCache<String, String> implements Closeable {

    /**
     * These system property names are read once when the class loads, and their parsed values fill
     * the two private thresholds below.
     */
    public static final String KEY_REDUNDANT_OP_COMPACT_THRESHOLD = "top.weldenix.util.DiskLruCache.redundantOpCompactThreshold";
    public static final String KEY_STREAM_BUFFER_SIZE = "top.weldenix.util.DiskLruCache.streamBufferSize";
    /**
     * Minimum number of redundant journal records before compaction is considered; the default is
     * 2000.
     */
    private static final int REDUNDANT_OP_COMPACT_THRESHOLD;
    /**
     * Buffer size for the journal's read and append streams; the default is 1024 bytes.
     */
    private static final int STREAM_BUFFER_SIZE;
    /**
     * The header is three big-endian ints: the magic, the format version and the caller's app
     * version.
     */
    public static final int SIZEOF_FILE_HEADER = 12;
    public static final int SIZEOF_OP_CODE = 1;
    public static final int SIZEOF_KEY_LEN = 2;
    public static final int SIZEOF_VAL_LEN = 4;
    /**
     * The value that InputStream reads return at end of stream.
     */
    private static final int EOF = -1;

    /**
     * Written first in every journal and compared on load; a mismatch rejects the file.
     */
    private static final int MAGIC = 0x444346dc;
    private static final int VERSION = 1;
    private static final byte OP_GET = 'R';
    private static final byte OP_SET = 'W';
    private static final byte OP_DEL = 'X';

    static {
        // A property value that is not an integer makes parseInt throw, which fails class
        // initialization.
        String value = System.getProperty(KEY_REDUNDANT_OP_COMPACT_THRESHOLD);
        REDUNDANT_OP_COMPACT_THRESHOLD = value == null ? 2000 : Integer.parseInt(value);
        System.out.println(KEY_REDUNDANT_OP_COMPACT_THRESHOLD + '=' + REDUNDANT_OP_COMPACT_THRESHOLD);

        value = System.getProperty(KEY_STREAM_BUFFER_SIZE);
        STREAM_BUFFER_SIZE = value == null ? 1024 : Integer.parseInt(value);
        System.out.println(KEY_STREAM_BUFFER_SIZE + '=' + STREAM_BUFFER_SIZE);
    }

    /**
     * Stored in the header, so a journal written under a different app version is rejected on load
     * instead of being replayed.
     */
    private final int appVersion;
    /**
     * Filled once in the constructor; array() returns the whole 12-byte backing array whatever the
     * buffer's position is, so the header can be written again at every rewrite.
     */
    private final ByteBuffer JOURNAL_FILE_HEADER = ByteBuffer.allocate(SIZEOF_FILE_HEADER);
    private final File root;
    private final File journalFile;
    private final File journalFileTmp;
    private final File journalFileBak;
    /**
     * Append stream on the live journal; it is null until loading reaches it and again after
     * close, which is how the rebuild task and close detect a closed cache.
     */
    private OutputStream journalOutputStream;
    /**
     * Journal records that no longer describe a live entry; each rewrite resets it to zero.
     */
    private int redundantOpCount;
    /**
     * Core size 0, at most one thread and an unbounded queue: submitted rebuilds run one after
     * another on a single thread, which exits after 15 idle seconds.
     */
    private final ThreadPoolExecutor rebuildJournalExecutor;
    /**
     * Set only after replay, so the entry hooks do not journal the operations the replay itself
     * performs.
     */
    private boolean loadCompleted;
    private final Callable<Void> rebuildJournalTask = () -> {
        // Takes the same monitor as LruCache's synchronized blocks, so compaction never
        // interleaves with a get, put or remove.
        synchronized (DiskLruCache.this) {
            // The cache was closed before this queued task ran.
            if (null == journalOutputStream) {return null;}
            // Evicts down to maxSize first, so the rewrite does not write entries that would be
            // dropped anyway.
            trimToSize();
            // Checked again because an earlier queued task or close may already have compacted the
            // journal.
            if (rebuildJournalRequired()) {rebuildJournalFile();}
        }
        return null;
    };

    public DiskLruCache(File root, int appVersion, int maxSize) throws IOException {
        // Rejects maxSize <= 0 before any file is touched.
        super(maxSize);
        this.appVersion = appVersion;
        // The header must be filled before init, because a fresh directory gets its header written
        // through rebuildJournalFile.
        JOURNAL_FILE_HEADER.putInt(MAGIC);
        JOURNAL_FILE_HEADER.putInt(VERSION);
        JOURNAL_FILE_HEADER.putInt(appVersion);
        rebuildJournalExecutor = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory(DiskLruCache.class.getSimpleName(), root.getName()));
        this.root = root;
        this.journalFile = new File(root, "journal");
        this.journalFileTmp = new File(root, "journal.tmp");
        this.journalFileBak = new File(root, "journal.bak");

        // Runs last so that every file reference and the header are ready; I/O failures propagate
        // out of the constructor.
        init();
    }

    private void init() throws IOException {
        // A leftover backup means a rewrite stopped partway. If the journal also exists, the swap
        // finished and the backup is stale. Otherwise the backup is the last complete journal and
        // is restored.
        if (journalFileBak.exists()) {
            if (journalFile.exists()) {
                journalFileBak.delete();
            } else {
                journalFileBak.renameTo(journalFile);
            }
        }

        // An existing journal is replayed into memory; otherwise the directory is created and a
        // journal holding only the header is written.
        if (journalFile.exists()) {
            rebuildFromJournal();
        } else {
            root.mkdirs();
            rebuildJournalFile();
        }
        loadCompleted = true;
    }

    private void rebuildFromJournal() throws IOException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(journalFile), STREAM_BUFFER_SIZE)) {

            // Magic, format version and app version must all match before any record is read.
            FileHeader hdr = readHeader(is);
            if (MAGIC != hdr.magic || VERSION != hdr.version || appVersion != hdr.appVersion) {
                throw new IOException("invalid journal header: " + hdr);
            }

            byte opCode;
            // Each pass reads one record: the op code, the key, and for a set also the value.
            while ((opCode = (byte) is.read()) != EOF) {
                String key = readStr(is, true);
                switch (opCode) {
                    // Replaying the read moves the entry to the most-recent end, which restores
                    // LRU order; it also counts a hit or a miss.
                    case OP_GET: {
                        get(key);
                        break;
                    }
                    case OP_SET: {
                        String value = readStr(is, false);
                        // Each put can evict through trimToSize, so entries that were evicted
                        // before the restart drop out again when the same maxSize is used.
                        put(key, value);
                        break;
                    }
                    case OP_DEL: {
                        remove(key);
                        break;
                    }
                    default: {
                        // An unknown op code aborts loading; try-with-resources still closes the
                        // input stream.
                        throw new IllegalStateException("unknown op code: " + opCode);
                    }
                }
                // Every record is counted here; the number of live entries is subtracted once the
                // loop ends.
                ++redundantOpCount;
            }
        }
        /**
         * Subtract the number of cache operations
         * which means redundant operating number of cache key-value pair.
         *
         * For example:
         * OP_SET op1 3
         * OP_SET op2 4
         * OP_DEL op1
         * OP_SET op3 5
         * |- leftover number of kv: 2
         * |- total number of redundant op: 4
         */
        redundantOpCount -= size();
        // Opened in append mode so new records follow the replayed ones; until loadCompleted is
        // set, the hooks stay silent.
        journalOutputStream = new BufferedOutputStream(new FileOutputStream(journalFile, true), STREAM_BUFFER_SIZE);
    }

    private FileHeader readHeader(InputStream is) throws IOException {
        byte[] data = new byte[SIZEOF_FILE_HEADER];
        // Example: a file holding only 7 bytes fills 7 of the 12, then hits end of stream, so read
        // returns EOF and loading fails.
        if (EOF == read(is, data)) throw new EOFException("invalid header");

        ByteBuffer buf = ByteBuffer.wrap(data);
        int magic = buf.getInt();
        int version = buf.getInt();
        int appVersion = buf.getInt();
        return new FileHeader(magic, version, appVersion);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than requested. It returns EOF if the
     * stream ends before data is full, even after a partial fill. A zero-length array returns 0
     * without reading anything.
     */
    private int read(InputStream is, byte[] data) throws IOException {
        int total = 0;
        int len = data.length;
        int read = 0;
        while (total < len && (read = is.read(data, total, (len - total))) != EOF) {
            total += read;
        }
        return EOF == read ? EOF : total;
    }

    private boolean rebuildJournalRequired() {
        // Both bounds must hold. With the default threshold, 2500 redundant records against 3000
        // live entries keep the journal, while 2500 against 1000 trigger a rewrite.
        return redundantOpCount >= REDUNDANT_OP_COMPACT_THRESHOLD && redundantOpCount >= size();
    }

    /**
     * Called from init, close and the rebuild task. It writes the header and then one set record
     * per entry in map iteration order, least recently used first, so replaying the new journal
     * rebuilds the same recency order.
     */
    private synchronized void rebuildJournalFile() throws IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(journalFileTmp))) {
            os.write(JOURNAL_FILE_HEADER.array());
            Iterator<Map.Entry<String, String>> it = iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                /*
                for each current memory map entry
                rewrite an OP_SET to represent its. */
                appendOp(os, OP_SET, entry.getKey(), entry.getValue());
            }
        }
        // Closed only once the temp file is written, so a failed rebuild leaves appends going on.
        if (null != journalOutputStream) {journalOutputStream.close();}

        // The swap order is: drop any stale backup, move the live journal to the backup, promote
        // the temp file, then drop the backup. A stop between the renames leaves a backup that
        // init restores.
        journalFileBak.delete();
        if (journalFile.exists()) {journalFile.renameTo(journalFileBak);}
        journalFileTmp.renameTo(journalFile);
        journalFileBak.delete();

        // The new journal holds exactly one record per live entry, so none of its records are
        // redundant.
        redundantOpCount = 0;
        journalOutputStream = new BufferedOutputStream(new FileOutputStream(journalFile, true), STREAM_BUFFER_SIZE);
    }

    private void appendOp(@Nonnull OutputStream os, byte op, @Nonnull String key, String value) throws IOException {
        // The key length is stored as a signed short, which is why its UTF-8 byte count is bounded
        // by Short.MAX_VALUE.
        byte[] k = key.getBytes(Strings.UTF_8);
        byte[] v = null;
        if (k.length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("key is too long: " + k.length);
        }
        // Example: a set with key "ab" and value "xyz" needs 1 + 2 + 2 + 4 + 3 = 12 bytes.
        int len = SIZEOF_OP_CODE + SIZEOF_KEY_LEN + k.length;
        if (OP_SET == op) {
            v = value.getBytes(Strings.UTF_8);
            len += SIZEOF_VAL_LEN + v.length;
        }
        // ByteBuffer is big-endian by default, which matches the reads in readHeader and readStr;
        // the whole record goes out in one write.
        ByteBuffer buf = ByteBuffer.allocate(len);
        buf.put(op);
        buf.putShort((short) k.length);
        buf.put(k);
        if (OP_SET == op) {
            buf.putInt(v.length);
            buf.put(v);
        }
        os.write(buf.array());
    }

    private String readStr(InputStream is, boolean isKey) throws IOException {
        // Keys use a 2-byte length and values a 4-byte length, mirroring appendOp.
        byte[] lenData = new byte[isKey ? SIZEOF_KEY_LEN : SIZEOF_VAL_LEN];
        if (EOF == read(is, lenData)) throw new IOException("invalid string length");
        int len;
        if (isKey) {
            len = ByteBuffer.wrap(lenData).getShort();
        } else {
            len = ByteBuffer.wrap(lenData).getInt();
        }

        byte[] entry = new byte[len];
        // A length longer than the bytes left in the file ends in EOFException; a zero length
        // yields an empty string.
        if (EOF == read(is, entry)) throw new EOFException("invalid string data");
        return new String(entry, Strings.UTF_8);
    }

    @Override
    protected void entryGet(@Nonnull String key, @Nonnull String value) {
        // The hooks run from LruCache while it holds the cache monitor. Reads are journaled too,
        // so replay reproduces recency order and not only the contents.
        if (!loadCompleted) {return;}
        appendOp(OP_GET, key, null);
    }

    @Override
    protected void entrySet(@Nonnull String key, @Nullable String oldValue, @Nonnull String newValue) {
        if (!loadCompleted) {return;}
        // Only the new value is stored, so a replacement replays as a plain put.
        appendOp(OP_SET, key, newValue);
    }

    @Override
    protected void entryDel(@Nonnull String key, @Nonnull String value) {
        if (!loadCompleted) {return;}
        appendOp(OP_DEL, key, null);
    }

    /**
     * Shared by the three hooks and run under the cache monitor, so a task submitted here waits
     * for that monitor until the caller's operation returns.
     */
    private void appendOp(byte op, @Nonnull String key, String value) {
        try {
            appendOp(journalOutputStream, op, key, value);
            // Flush buffer data to page cache for each operation.
            // This optimization can also ensure data consistency
            // when the JVM process crashed.
            journalOutputStream.flush();
            // Each appended record adds one, whether or not it supersedes an earlier record.
            ++redundantOpCount;
        } catch (Exception ignore) {
            // Never reach here in normal
            redundantOpCount = REDUNDANT_OP_COMPACT_THRESHOLD + 1;
        }
        // After a failed write, the catch pushes the count past the threshold, so a rewrite from
        // memory is queued whenever the number of live entries does not exceed that count.
        if (rebuildJournalRequired()) {
            // Only queued here; the task rechecks under the monitor, so a later duplicate finds
            // nothing to do once a rewrite has reset the count.
            rebuildJournalExecutor.submit(rebuildJournalTask);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Second and later calls return here, and the null stream also makes any still-queued
        // rebuild task return without doing anything.
        if (null == journalOutputStream) {return;}
        // Compacts on close if a rewrite is due, so the next load replays a shorter journal.
        if (rebuildJournalRequired()) {rebuildJournalFile();}
        journalOutputStream.close();
        journalOutputStream = null;
    }

    /**
     * Holds the parsed header fields, used only to validate the journal and to print them in the
     * rejection message.
     */
    private static class FileHeader {
        private final int magic;
        private final int version;
        private final int appVersion;

        FileHeader(int magic, int version, int appVersion) {
            this.magic = magic;
            this.version = version;
            this.appVersion = appVersion;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append('[')
                    .append(magic)
                    .append(", ")
                    .append(version)
                    .append(", ")
                    .append(appVersion)
                    .append(']')
                    .toString();
        }
    }
}
