package net.ralsania.jrdata.writer;

import java.io.IOException;

/**
 * Abstract output for R data serialization.
 * The writing counterpart of the reader's RDataInput.
 */

public interface RDataOutput {

    void writeInt32(int value) throws IOException;

    void writeDouble(double value) throws IOException;

    void writeBytes(byte[] data) throws IOException;

    void writeIntVector(int[] values) throws IOException;

    void writeDoubleVector(double[] values) throws IOException;
}
