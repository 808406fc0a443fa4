/*
 * Wraps another input stream and adds to count the number of bytes that each single-byte read and
 * each array read actually returns.
 */
package net.ralsania.jrdata.reader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it from the decompressed stream.
 */
final class CountingInputStream extends FilterInputStream {

    private long count;

    CountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // Only results that are not negative count, so the -1 returned at end of stream adds
        // nothing.
        if (b >= 0) count++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // Only a positive n is added, so end of stream (-1) and zero-length reads leave count
        // unchanged.
        if (n > 0) count += n;
        return n;
    }
}
