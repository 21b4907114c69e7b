/*
 * Keeps an append-only binary journal in a directory: a file named journal that starts with a
 * 12-byte header of magic, version and reserved ints, followed by records whose layout the
 * subclass defines through its two abstract methods. open() first repairs an interrupted rebuild,
 * then either replays every record through recover or writes an empty journal, and leaves an
 * append stream open; append(T) writes one record to that stream and flushes. rebuild replaces the
 * whole journal by writing a temporary file and renaming it into place, with journal.bak guarding
 * the swap. Public methods lock on the instance, so the shared stream is never swapped in the
 * middle of an append.
 */
package top.weldenix.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * 基于本地文件的日志系统, 仅支持append模式
 *
 * <strong>线程安全类</strong>
 */
public abstract class JournalFile<T> implements Closeable {
    private final File journalFile;
    private final File journalFileTmp;
    private final File journalFileBak;

    /**
     * Header values written by rebuild, which recover requires to match exactly in an existing
     * journal.
     */
    private final int magic;
    private final int version;
    private final int reserved;

    /**
     * Null until open or rebuild runs and again after close; append(T) needs it set.
     */
    private DataOutputStream journalOutputStream;

    public JournalFile(File dir) {
        this(dir, 0x444346DC, 1, 0);
    }

    public JournalFile(File dir, int magic, int version, int reserved) {
        this.journalFile = new File(dir, "journal");
        this.journalFileTmp = new File(dir, "journal.tmp");
        this.journalFileBak = new File(dir, "journal.bak");

        this.magic = magic;
        this.version = version;
        this.reserved = reserved;
        dir.mkdirs();
    }

    public synchronized void open() throws IOException {
        // Only rebuild leaves journal.bak: it moves the old journal there before renaming the
        // temporary file in. A backup alone means the crash came before that rename, so it is
        // restored; with both present, the new journal was already in place and the backup is
        // stale.
        if (journalFileBak.exists()) {
            if (journalFile.exists()) {
                // 异常情况
                journalFileBak.delete();
            } else {
                journalFileBak.renameTo(journalFile);
            }
        }
        if (journalFile.exists()) {
            /* 文件头: magic[4], version[4], reserved[4] */
            recover();
        } else {
            rebuild(Collections.emptyIterator());
        }
        onLoadComplete();
    }

    public synchronized void close() throws IOException {
        if (journalOutputStream != null) {
            journalOutputStream.close();
            journalOutputStream = null;
        }
    }

    private void recover() throws IOException {
        try (DataInputStream is = new DataInputStream(
            new BufferedInputStream(
                new FileInputStream(journalFile)))) {
            int magic = is.readInt();
            if (this.magic != magic) {
                throw new IllegalStateException("unexpected file magic[" + this.magic + "] but[" + magic + "]");
            }
            int ver = is.readInt();
            if (version != ver) {
                throw new IllegalStateException("unexpected file version[" + version + "] but[" + ver + "]");
            }
            int reserved = is.readInt();
            if (this.reserved != reserved) {
                throw new IllegalStateException("unexpected file reserved[" + this.reserved + "] but[" + reserved + "]");
            }
            // Each call of the abstract recover must consume exactly one record, since the loop
            // runs until available() reports no more bytes.
            while (is.available() > 0) {
                recover(is);
            }
        }
        // Append mode, so new records follow the replayed ones.
        journalOutputStream = new DataOutputStream(
            new BufferedOutputStream(
                new FileOutputStream(journalFile, true)));
    }

    public synchronized void rebuild(Iterator<T> it) throws IOException {
        try (DataOutputStream os = new DataOutputStream(
            new BufferedOutputStream(
                new FileOutputStream(journalFileTmp)))) {
            os.writeInt(magic);
            os.writeInt(version);
            os.writeInt(reserved);
            while (it.hasNext()) {
                append(os, it.next());
            }
        }
        // The old stream is closed because the file it writes to is about to be renamed. A failed
        // write above leaves it open on the intact journal.
        if (journalOutputStream != null) {
            journalOutputStream.close();
        }
        journalFileBak.delete();
        if (journalFile.exists()) {
            journalFile.renameTo(journalFileBak);
        }
        journalFileTmp.renameTo(journalFile);
        journalFileBak.delete();

        journalOutputStream = new DataOutputStream(
            new BufferedOutputStream(
                new FileOutputStream(journalFile, true)));
    }

    /**
     * Flushing after each record pushes it out of the buffer before the call returns.
     */
    public synchronized void append(T item) throws IOException {
        append(journalOutputStream, item);
        journalOutputStream.flush();
    }

    /**
     * Hook called at the end of open, after records are replayed or an empty journal is created.
     */
    protected void onLoadComplete() {
    }

    protected abstract void append(@Nonnull DataOutputStream os, @Nonnull T item) throws IOException;

    protected abstract void recover(@Nonnull DataInputStream is) throws IOException;
}
