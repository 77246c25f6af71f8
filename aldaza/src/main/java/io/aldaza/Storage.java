package io.aldaza;

import java.io.IOException;

/**
 * Named files, each opened as a stream with a position that reads and writes move forward.
 */
public interface Storage {

    boolean exists(String name);

    Stream open(String name) throws IOException;

    interface Stream {

        long size() throws IOException;

        long pos() throws IOException;

        void seek(long position) throws IOException;

        /**
         * Moves the position relative to where it is; a negative count moves back.
         */
        void skip(long count) throws IOException;

        byte[] read(int length) throws IOException;

        /**
         * The whole file, from its start.
         */
        byte[] read() throws IOException;

        void write(byte[] data) throws IOException;

        void write(byte data) throws IOException;

        void flush() throws IOException;

        /**
         * Copies length bytes from one offset to another and leaves the position at to + length.
         */
        void copy(long from, long to, int length) throws IOException;

    }

}
