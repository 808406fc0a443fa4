/*
 * Reads big-endian ints, doubles, byte blocks and numeric vectors from a DataInputStream, and adds
 * every byte read or skipped to bytesConsumed. An end of stream during a read or skip becomes an
 * RDataException with code READ. A negative or overflowing length becomes one with code PARSE.
 * Vector reads fetch one block through readBytes and then reinterpret it, so they share its length
 * checks and its gradual allocation.
 */
package net.ralsania.jrdata.reader;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.ralsania.jrdata.error.RDataException;

public class RDataBinaryInput implements RDataInput {

    private final DataInputStream input;
    /**
     * Running total returned by getBytesConsumed; each method adds its width only after its read
     * has succeeded, so a failed read leaves it unchanged.
     */
    private long bytesConsumed;

    public RDataBinaryInput(DataInputStream aInput) {
        input = aInput;
    }

    public int readInt32() throws IOException {
        try {
            int val = input.readInt();
            bytesConsumed += 4;
            return val;
        } catch (EOFException e) {
            throw new RDataException(RDataException.ErrorCode.READ, "Unexpected end of file reading int32");
        }
    }

    public double readDouble() throws IOException {
        try {
            double val = input.readDouble();
            bytesConsumed += 8;
            return val;
        } catch (EOFException e) {
            throw new RDataException(RDataException.ErrorCode.READ, "Unexpected end of file reading double");
        }
    }

    public byte[] readBytes(int length) throws IOException {
        if (length < 0) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Invalid length: " + length);
        }
        // Grow the buffer as data arrives so that the declared length is
        // only allocated once the stream actually provides it.
        byte[] buf = new byte[Math.min(length, 8192)];
        int filled = 0;
        try {
            while (filled < length) {
                // The buffer is full but data remains, so it doubles, capped at length; for length
                // 20000 the sizes go 8192, 16384, 20000, and a short stream fails before the full
                // array is ever allocated.
                if (filled == buf.length) {
                    buf = Arrays.copyOf(buf, (int) Math.min(length, (long) buf.length * 2));
                }
                // readFully blocks until this slice is filled or throws EOFException, so
                // afterwards the whole buffer holds data and filled can jump to its end.
                input.readFully(buf, filled, buf.length - filled);
                filled = buf.length;
            }
            bytesConsumed += length;
            return buf;
        } catch (EOFException e) {
            throw new RDataException(RDataException.ErrorCode.READ, "Unexpected end of file reading " + length + " bytes");
        }
    }

    public void skipBytes(long count) throws IOException {
        long remaining = count;
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped <= 0) {
                // DataInputStream.skip may return 0 without error;
                // fall back to reading bytes via buffer
                int toRead = (int) Math.min(remaining, 8192);
                byte[] buf = new byte[toRead];
                try {
                    input.readFully(buf);
                    remaining -= toRead;
                } catch (EOFException e) {
                    throw new RDataException(RDataException.ErrorCode.READ, "Unexpected end of file during skip");
                }
            } else {
                remaining -= skipped;
            }
        }
        // Added only after the loop has finished; an EOF inside the loop throws first and leaves
        // the total as it was.
        bytesConsumed += count;
    }

    public int[] readIntVector(int length) throws IOException {
        byte[] raw = readBytes(byteLength(length, 4));
        // Big-endian order matches DataInputStream.readInt and readDouble, so vector reads decode
        // the same bytes as repeated scalar reads would.
        ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        int[] vals = new int[length];
        buf.asIntBuffer().get(vals);
        return vals;
    }

    public double[] readDoubleVector(int length) throws IOException {
        byte[] raw = readBytes(byteLength(length, 8));
        ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        double[] vals = new double[length];
        buf.asDoubleBuffer().get(vals);
        return vals;
    }

    public void skipIntElements(int count) throws IOException {
        skipBytes((long) count * 4);
    }

    public void skipDoubleElements(int count) throws IOException {
        skipBytes((long) count * 8);
    }

    public long getBytesConsumed() {
        return bytesConsumed;
    }

    private static int byteLength(int length, int width) throws IOException {
        // The check divides instead of multiplying, so the product cannot overflow; with width 4
        // the largest accepted length is 536870911.
        if (length < 0 || length > Integer.MAX_VALUE / width) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Invalid vector length: " + length);
        }
        return length * width;
    }
}
