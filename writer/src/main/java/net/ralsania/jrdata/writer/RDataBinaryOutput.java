package net.ralsania.jrdata.writer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes RData values as binary data to an OutputStream.
 * Uses big endian byte ordering for multi-byte values.
 */
public class RDataBinaryOutput implements RDataOutput {

    private final DataOutputStream output;

    /**
     * Create a new binary output writer.
     *
     * @param out the output stream to write to
     */
    public RDataBinaryOutput(OutputStream out) {
        // An existing DataOutputStream is reused rather than wrapped again.
        this.output = out instanceof DataOutputStream dos ? dos : new DataOutputStream(out);
    }

    @Override
    public void writeInt32(int value) throws IOException {
        output.writeInt(value);
    }

    @Override
    public void writeDouble(double value) throws IOException {
        // Raw bits keep every NaN payload as given, whereas doubleToLongBits would fold them into
        // one canonical NaN.
        output.writeLong(Double.doubleToRawLongBits(value));
    }

    @Override
    public void writeBytes(byte[] data) throws IOException {
        output.write(data);
    }

    @Override
    public void writeIntVector(int[] values) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(values.length * 4).order(ByteOrder.BIG_ENDIAN);
        // The int view inherits the big endian order set just above, so {1} is written as bytes 00
        // 00 00 01.
        buf.asIntBuffer().put(values);
        output.write(buf.array());
    }

    @Override
    public void writeDoubleVector(double[] values) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(values.length * 8).order(ByteOrder.BIG_ENDIAN);
        buf.asDoubleBuffer().put(values);
        output.write(buf.array());
    }

    public void flush() throws IOException {
        output.flush();
    }
}
