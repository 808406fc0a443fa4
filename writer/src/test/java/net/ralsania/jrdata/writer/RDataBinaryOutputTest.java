/*
 * Builds a serialized list by hand through the RDataOutput calls and checks the leading bytes. It
 * then reads the list back with JRData to confirm that the integer values, including NA, and the
 * exact bit pattern of the real NA survive the round trip.
 */
package net.ralsania.jrdata.writer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import net.ralsania.jrdata.JRData;
import net.ralsania.jrdata.model.RObject;

import org.junit.jupiter.api.Test;

/**
 * The bytes follow R's XDR binary serialization, which the reader decodes.
 */
class RDataBinaryOutputTest {

    /** R's NA_real_: a NaN whose low word is 1954. */
    private static final double NA_REAL = Double.longBitsToDouble(0x7FF00000000007A2L);

    @Test
    void writesSerializedObjectThatReadsBack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        RDataBinaryOutput binary = new RDataBinaryOutput(bytes);
        RDataOutput out = binary;
        // "X\n" marks the XDR binary format, and the header integers follow it.
        out.writeBytes(new byte[] {'X', '\n'});
        out.writeInt32(2);          // format version
        out.writeInt32(0x040202);   // writer version 4.2.2
        out.writeInt32(0x020300);   // oldest reader 2.3.0
        out.writeInt32(19);         // list
        out.writeInt32(2);
        out.writeInt32(13);         // integer vector
        out.writeInt32(3);
        // Integer.MIN_VALUE is R's integer NA, so the element must come back unchanged.
        out.writeIntVector(new int[] {1, Integer.MIN_VALUE, -7});
        out.writeInt32(14);         // real vector
        out.writeInt32(2);
        out.writeDouble(2.5);
        // writeDouble and writeDoubleVector write into the same length-2 vector, so one scalar
        // call plus a one-element array call fill it.
        out.writeDoubleVector(new double[] {NA_REAL});
        // flush is called on the concrete class because RDataOutput declares no flush, and it must
        // run before the bytes are taken.
        binary.flush();

        byte[] written = bytes.toByteArray();
        // Big-endian ints give version 2 as 0,0,0,2 and 0x040202 as 0,4,2,2, which fill bytes 2 to
        // 9.
        assertArrayEquals(new byte[] {'X', '\n', 0, 0, 0, 2, 0, 4, 2, 2}, Arrays.copyOf(written, 10));

        RObject.RList list = (RObject.RList) JRData.readObject(new ByteArrayInputStream(written));
        assertEquals(new RObject.RInts(new int[] {1, Integer.MIN_VALUE, -7}), list.elements().get(0));
        double[] reals = ((RObject.RReals) list.elements().get(1)).values();
        assertEquals(2.5, reals[0]);
        // Comparing raw bits proves the NA payload 1954 survived, which a plain NaN check would
        // not show.
        assertEquals(0x7FF00000000007A2L, Double.doubleToRawLongBits(reals[1]));
    }
}
