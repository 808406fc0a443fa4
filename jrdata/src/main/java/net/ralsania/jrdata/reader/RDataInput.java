package net.ralsania.jrdata.reader;

import java.io.IOException;

/**
 * Abstract input for R data deserialization.
 * Provides uniform reading operations for both binary and ASCII formats.
 */

public interface RDataInput {

    int readInt32() throws IOException;

    double readDouble() throws IOException;

    default int readLength() throws IOException {
        return readInt32();
    }

    byte[] readBytes(int length) throws IOException;

    void skipBytes(long count) throws IOException;

    int[] readIntVector(int length) throws IOException;

    double[] readDoubleVector(int length) throws IOException;

    void skipIntElements(int count) throws IOException;

    void skipDoubleElements(int count) throws IOException;

    long getBytesConsumed();
}
