/*
 * Keeps packets in an append-only file of records, each a two-byte big-endian unsigned length
 * followed by that many bytes, and forces every append to disk. load replays the records into a
 * new Collector in file order. It then cuts the file back to the last whole record, so later
 * appends follow valid data. clear empties the file.
 */
package ru.torveza.scanner;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class SessionStore {
    private final File file;

    public SessionStore(File file) {
        this.file = file;
    }

    /** Читает записи «длина + пакет»; повреждённый хвост файла обрезается. */
    public Collector load() throws IOException {
        Collector collector = new Collector();
        if (!file.exists()) {
            return collector;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "rw")) {
            long good = 0;
            // Reading stops at the first length outside 32..666, a record cut short, or an
            // IllegalArgumentException while taking a record. That record and everything after it
            // are dropped.
            while (in.getFilePointer() < in.length()) {
                try {
                    int n = in.readUnsignedShort();
                    if (n < 32 || n > 666) {
                        break;
                    }
                    byte[] raw = new byte[n];
                    in.readFully(raw);
                    collector.add(raw);
                    good = in.getFilePointer();
                } catch (EOFException | IllegalArgumentException ignored) {
                    break;
                }
            }
            // Truncates once, after the loop, to the end of the last record that was read and
            // added.
            in.setLength(good);
            return collector;
        }
    }

    /**
     * The length is written as 16 bits, and load keeps only records of 32..666 bytes.
     */
    public void append(byte[] raw) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file, true); DataOutputStream out = new DataOutputStream(stream)) {
            out.writeShort(raw.length);
            out.write(raw);
            out.flush();
            stream.getFD().sync();
        }
    }

    public void clear() throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.getFD().sync();
        }
    }
}
