/*
 * Runs each public reading path against R-made fixtures: whole-file reads from a path and from a
 * stream, metadata-only reads, single-table reads by offset and by name, and object-tree reads.
 * Two shared helpers, assertFrame and assertVector, check the data frame df and the vector v, so
 * every format variant is held to the same expected values. The error test edits real fixture
 * bytes so that each edit gives one specific error code.
 */
package net.ralsania.jrdata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import net.ralsania.jrdata.error.RDataException;
import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataCompression;
import net.ralsania.jrdata.model.RDataResult;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;
import net.ralsania.jrdata.model.RObject;

import org.junit.jupiter.api.Test;

/**
 * The reader's jobs on the fixtures that fixtures.R made with R 4.2.
 */
class JRDataTest {

    /**
     * Resolves a fixture relative to the working directory, so the tests expect to be run from the
     * module root.
     */
    static Path fixture(String name) {
        return Path.of("src/test/resources", name);
    }

    /** The data frame df of fixtures.R, read with its values. */
    static void assertFrame(RDataTable df) {
        // Row names and the label come from the frame's attributes, apart from its columns.
        assertEquals(List.of("id", "x", "s", "b", "f", "d", "t", "z"), df.getColumnNames());
        assertEquals(List.of("r1", "r2", "r3"), df.getRowNames());
        assertEquals("demo", df.getLabel());
        assertEquals(List.of("data.frame"), df.getAttribute("class"));
        assertEquals(3, df.getRowCount());

        RDataColumn id = df.getColumn("id");
        assertEquals(RDataType.INT32, id.getType());
        assertEquals(3, id.getIntValues()[2]);
        // Row index 1 of id holds NA, and isIntNA reports it without the caller comparing against
        // a sentinel value.
        assertTrue(id.isIntNA(1));

        RDataColumn x = df.getColumn("x");
        assertEquals(RDataType.REAL, x.getType());
        // The NA in x comes back as a NaN, and assertArrayEquals counts NaN as equal to
        // Double.NaN.
        assertArrayEquals(new double[] {1.5, Double.NaN, 3.25}, x.getRealValues());
        assertEquals("X value", x.getLabel());

        // Non-ASCII text, a tab, double quotes and a backslash must all survive decoding, and the
        // NA string must read as null.
        assertArrayEquals(new String[] {"h\u00e9llo", null, "tab\there \"q\" \\"}, df.getColumn("s").getStringValues());
        RDataColumn b = df.getColumn("b");
        // A logical NA reads as null, so the three rows give true, null and false.
        assertEquals(Arrays.asList(true, null, false), Arrays.asList(b.getLogical(0), b.getLogical(1), b.getLogical(2)));

        RDataColumn f = df.getColumn("f");
        assertEquals(List.of("hi", "lo"), f.getFactorLevels());
        // Each factor code maps to a level by position, so the rows read as "lo", "hi" and then
        // null for the NA code.
        assertEquals(Arrays.asList("lo", "hi", null), Arrays.asList(f.getFactorValue(0), f.getFactorValue(1), f.getFactorValue(2)));

        RDataColumn d = df.getColumn("d");
        assertEquals(RDataType.DATE, d.getType());
        // A DATE column turns its stored day count into a LocalDate, and an NA becomes null.
        assertEquals(LocalDate.of(2024, 1, 15), d.getDate(0));
        assertNull(d.getDate(1));

        RDataColumn t = df.getColumn("t");
        assertEquals(RDataType.TIMESTAMP, t.getType());
        // Row 1 holds 1,500,000,000 seconds since the epoch, and the column keeps its tzone
        // attribute.
        assertEquals(Instant.ofEpochSecond(1_500_000_000), t.getTimestamp(1));
        assertNull(t.getTimestamp(2));
        assertEquals("UTC", t.getAttribute("tzone"));

        RDataColumn z = df.getColumn("z");
        assertEquals(RDataType.COMPLEX, z.getType());
        // Complex values are formatted as real part, signed imaginary part and then i, so 2 - 1i
        // reads as "2.0-1.0i", and NA reads as null.
        assertEquals(Arrays.asList("1.0+2.5i", "2.0-1.0i", null),
                Arrays.asList(z.getComplexString(0), z.getComplexString(1), z.getComplexString(2)));
    }

    /**
     * A character vector saved on its own reads as one column, alpha followed by NA, which becomes
     * null.
     */
    static void assertVector(RDataTable v) {
        assertEquals(1, v.getColumnCount());
        assertArrayEquals(new String[] {"alpha", null}, v.getColumn(0).getStringValues());
    }

    @Test
    void readsWorkspacesOfBothFormatVersions() throws IOException {
        RDataResult v3 = JRData.read(fixture("workspace.rda"));
        // The header line is kept byte for byte, newline included, and the packed writer version
        // is given back as "4.2.2".
        assertEquals("RDX3\n", v3.getHeader().getHeaderLine());
        assertEquals(3, v3.getHeader().getFormatVersion());
        assertEquals("4.2.2", v3.getHeader().getWriterVersionString());
        // Tables are listed in the order the workspace stores them.
        assertEquals(List.of("df", "v"), v3.getTables().stream().map(RDataTable::getName).toList());
        assertFrame(v3.getTable("df"));
        assertVector(v3.getTable("v"));

        RDataResult v2 = JRData.read(fixture("workspace_v2.rda"));
        assertEquals(2, v2.getHeader().getFormatVersion());
        assertFrame(v2.getTable("df"));
        assertVector(v2.getTable("v"));
    }

    @Test
    void readsSingleObjectAsUnnamedTable() throws IOException {
        RDataResult result = JRData.read(fixture("frame.rds"));
        assertEquals(1, result.getTables().size());
        // An .rds file holds one unnamed object, so its only table has a null name.
        assertNull(result.getFirstTable().getName());
        assertFrame(result.getFirstTable());
    }

    @Test
    void detectsCompression() throws IOException {
        // Each case pairs a fixture with the name of its expected RDataCompression constant, and
        // the last case is uncompressed.
        String[][] cases = {{"workspace.rda", "GZIP"}, {"workspace_bzip2.rda", "BZIP2"},
            {"workspace_xz.rda", "LZMA"}, {"workspace_v2.rda", "NONE"}};
        for (String[] c : cases) {
            try (InputStream in = Files.newInputStream(fixture(c[0]))) {
                // Reading from a plain InputStream gives the reader no file name, so it has to
                // detect the compression from the bytes alone.
                RDataResult result = JRData.read(in);
                assertEquals(RDataCompression.valueOf(c[1]), result.getHeader().getCompression());
                assertFrame(result.getTable("df"));
            }
        }
    }

    @Test
    void readsAsciiWorkspace() throws IOException {
        RDataResult ascii = JRData.read(fixture("workspace_ascii.rda"));
        // The ASCII format has its own header line, and it must still yield the same frame and
        // vector.
        assertEquals("RDA3\n", ascii.getHeader().getHeaderLine());
        assertFrame(ascii.getTable("df"));
        assertVector(ascii.getTable("v"));
        // readObject also handles the ASCII format, where the NA string element comes back as
        // null.
        assertEquals(List.of(new RObject.RStrings(Arrays.asList("1.5", null)), new RObject.RString("a?b")),
                ((RObject.RList) JRData.readObject(fixture("ascii.rds"))).elements());
    }

    @Test
    void readsFrameBesideOtherContent() throws IOException {
        // An environment saved before it, a list column it skips, integer-stored dates
        RDataTable odd = JRData.read(fixture("frames.rda")).getTable("odd");
        assertEquals(List.of("n", "s", "d", "k"), odd.getColumnNames());
        assertEquals(List.of("data.frame"), odd.getAttribute("class"));
        assertArrayEquals(new String[] {"p", "q"}, odd.getColumn("s").getStringValues());
        RDataColumn d = odd.getColumn("d");
        assertEquals(RDataType.DATE, d.getType());
        // The integer-stored date must still come out typed DATE and convert to the same calendar
        // day.
        assertEquals(LocalDate.of(2022, 1, 8), d.getDate(0));
        assertNull(d.getDate(1));
        assertEquals("b", odd.getColumn("k").getFactorValue(1));
    }

    @Test
    void decodesNativeEncoding() throws IOException {
        // Strings saved in latin-1 are decoded into Java text, so é and ï come through, and NA
        // reads as null.
        assertArrayEquals(new String[] {"h\u00e9llo", "na\u00efve", null},
                JRData.read(fixture("latin1.rds")).getFirstTable().getColumn(0).getStringValues());
    }

    @Test
    void readsMetadataWithoutValues() throws IOException {
        RDataResult meta = JRData.readMetadata(fixture("workspace.rda"));
        RDataTable df = meta.getTable("df");
        assertEquals(List.of("id", "x", "s", "b", "f", "d", "t", "z"), df.getColumnNames());
        // The factor f reports INT32, the storage type of its codes, while its levels are still
        // filled in.
        assertEquals(List.of(RDataType.INT32, RDataType.REAL, RDataType.STRING, RDataType.LOGICAL, RDataType.INT32,
                RDataType.DATE, RDataType.TIMESTAMP, RDataType.COMPLEX),
                df.getColumns().stream().map(RDataColumn::getType).toList());
        assertEquals(3, df.getRowCount());
        assertEquals(List.of("hi", "lo"), df.getColumn("f").getFactorLevels());
        assertEquals("X value", df.getColumn("x").getLabel());
        // A metadata read leaves values null, so callers can test for null to tell a metadata
        // result from a full one.
        assertNull(df.getColumn("x").getRealValues());
        assertNull(df.getColumn("s").getStringValues());
        assertTrue(df.getStreamOffset() >= 0);
        // Each table records where it starts in the stream, and v's offset is greater than df's,
        // so offsets follow file order.
        assertTrue(meta.getTable("v").getStreamOffset() > df.getStreamOffset());
    }

    @Test
    void readsOneTableByOffset() throws IOException {
        RDataResult meta = JRData.readMetadata(fixture("workspace.rda"));
        // The offset from an earlier metadata pass lets readTable decode just v, and the result
        // holds that one table.
        RDataResult v = JRData.readTable(fixture("workspace.rda"), meta.getTable("v").getStreamOffset());
        assertEquals(List.of("v"), v.getTables().stream().map(RDataTable::getName).toList());
        assertVector(v.getFirstTable());
        try (InputStream in = Files.newInputStream(fixture("workspace.rda"))) {
            // The offset works on a freshly opened stream too, counting from the start of the
            // file.
            RDataResult df = JRData.readTable(in, meta.getTable("df").getStreamOffset());
            assertEquals(1, df.getTables().size());
            assertFrame(df.getTable("df"));
        }
    }

    @Test
    void readsOneTableByName() throws IOException {
        RDataResult v = JRData.readTable(fixture("workspace.rda"), "v");
        assertEquals(List.of("v"), v.getTables().stream().map(RDataTable::getName).toList());
        assertVector(v.getFirstTable());
        try (InputStream in = Files.newInputStream(fixture("workspace.rda"))) {
            assertFrame(JRData.readTable(in, "df").getTable("df"));
        }
        // A name that matches no table gives an empty result rather than an exception.
        assertTrue(JRData.readTable(fixture("workspace.rda"), "nope").getTables().isEmpty());
    }

    @Test
    void readsObjectTree() throws IOException {
        // Length-one vectors become scalar records such as RString, RReal, RInt and RLogical,
        // while longer ones become array records.
        RObject.RList list = (RObject.RList) JRData.readObject(fixture("object.rds"));
        assertEquals(List.of("n", "s", "ss", "r", "rr", "i", "ii", "l", "ll", "inner"), list.names());
        assertEquals(new RObject.RNull(), list.get("n"));
        assertEquals(new RObject.RString("a"), list.get("s"));
        assertEquals(new RObject.RStrings(Arrays.asList("b", null)), list.get("ss"));
        assertEquals(new RObject.RReal(2.5), list.get("r"));
        // The second element of rr is NA, checked with isNaN rather than by equality.
        assertTrue(Double.isNaN(((RObject.RReals) list.get("rr")).values()[1]));
        assertEquals(new RObject.RInt(7), list.get("i"));
        // An integer NA is kept as Integer.MIN_VALUE inside RInts, and the same holds for
        // RLogicals.
        assertEquals(new RObject.RInts(new int[] {1, Integer.MIN_VALUE}), list.get("ii"));
        assertEquals(new RObject.RLogical(true), list.get("l"));
        assertEquals(new RObject.RLogicals(new int[] {1, Integer.MIN_VALUE}), list.get("ll"));
        RObject.RList inner = (RObject.RList) list.get("inner");
        assertEquals(new RObject.RString("y"), inner.get("x"));
        // Attributes of a nested list are available as a map keyed by the attribute name.
        assertEquals("hi", inner.attributes().get("note"));
    }

    /**
     * Reads the bytes from memory, fails the test unless an RDataException is thrown, and returns
     * its error code.
     */
    static RDataException.ErrorCode errorOf(byte[] bytes) {
        return assertThrows(RDataException.class, () -> JRData.read(new ByteArrayInputStream(bytes))).getErrorCode();
    }

    @Test
    void reportsErrors() throws IOException {
        byte[] workspace = Files.readAllBytes(fixture("workspace_v2.rda"));
        // Cutting the file to its first 300 bytes makes the stream end early, which is a READ
        // error.
        assertEquals(RDataException.ErrorCode.READ, errorOf(Arrays.copyOf(workspace, 300)));
        // An empty input has no header to recognise, which is a PARSE error.
        assertEquals(RDataException.ErrorCode.PARSE, errorOf(new byte[0]));
        // Changing the fourth byte of the header line to '3' must make the file fail to parse.
        workspace[3] = '3';
        assertEquals(RDataException.ErrorCode.PARSE, errorOf(workspace));

        byte[] latin1 = Files.readAllBytes(fixture("latin1.rds"));
        // Decoding as ISO-8859-1 maps each byte to one char, so the string index is also the byte
        // index.
        int at = new String(latin1, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("ISO-8859-1");
        // Index at + 9 is the last character of "ISO-8859-1", so the name becomes "ISO-8859-X", a
        // charset that does not exist.
        latin1[at + 9] = 'X';
        assertEquals(RDataException.ErrorCode.UNSUPPORTED_CHARSET, errorOf(latin1));

        // The fixture uses the ALTREP class compact_realseq, which the reader rejects as an
        // unsupported storage class.
        RDataException e = assertThrows(RDataException.class, () -> JRData.read(fixture("realseq.rds")));
        assertEquals(RDataException.ErrorCode.UNSUPPORTED_STORAGE_CLASS, e.getErrorCode());
    }
}
