/*
 * Maps names to files and opens each one as a synchronized RandomAccessFile stream. Names are
 * resolved against the optional directory, and any missing parent folders are created on open.
 * Each Stream call locks the stream, so a multi-step call such as copy or read() cannot interleave
 * with another call on the same stream.
 */
package io.aldaza;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Storage on the file system: names are paths as given, or relative to a directory, which is
 * created when a file is first opened in it.
 */
public class FileStorage implements Storage {

    private final File directory;

    public FileStorage() {
        this(null);
    }

    public FileStorage(File directory) {
        this.directory = directory;
    }

    /**
     * With no directory, a relative name resolves against the process's working directory.
     */
    private File file(String name) {
        return directory == null ? new File(name) : new File(directory, name);
    }

    @Override
    public boolean exists(String name) {
        return file(name).exists();
    }

    @Override
    public Stream open(String name) throws IOException {
        File file = file(name);
        // A bare name such as "keys" has no parent, so there is nothing to create.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Mode "rw" creates the file when it is absent, so open never fails just because the file
        // is missing.
        return new FileStream(new RandomAccessFile(file, "rw"));
    }

    private static class FileStream implements Stream {

        private final RandomAccessFile file;

        FileStream(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        public synchronized long size() throws IOException {
            return file.length();
        }

        @Override
        public synchronized long pos() throws IOException {
            return file.getFilePointer();
        }

        @Override
        public synchronized void seek(long position) throws IOException {
            file.seek(position);
        }

        @Override
        public synchronized void skip(long count) throws IOException {
            // The count is added to the current pointer. For example, a position of 10 with a
            // count of -4 gives 6.
            file.seek(file.getFilePointer() + count);
        }

        @Override
        public synchronized byte[] read(int length) throws IOException {
            byte[] data = new byte[length];
            // readFully throws EOFException when fewer than length bytes remain, rather than
            // returning a short array.
            file.readFully(data);
            return data;
        }

        @Override
        public synchronized byte[] read() throws IOException {
            // Rewinds first, so the result does not depend on the current position. The position
            // is left at the end of the file.
            file.seek(0);
            return read((int) file.length());
        }

        @Override
        public synchronized void write(byte[] data) throws IOException {
            file.write(data);
        }

        @Override
        public synchronized void write(byte data) throws IOException {
            file.write(data);
        }

        @Override
        public synchronized void flush() throws IOException {
            // Forces written bytes to the storage device through the file descriptor, not just to
            // the OS cache.
            file.getFD().sync();
        }

        @Override
        public synchronized void copy(long from, long to, int length) throws IOException {
            // The whole source range is read into memory before any byte is written, so
            // overlapping ranges copy correctly. For example, copy(0, 2, 4) still moves the
            // original bytes 0 to 3 to offsets 2 to 5.
            file.seek(from);
            byte[] data = read(length);
            file.seek(to);
            file.write(data);
        }

    }

}
