/*
 * Reads R's serialization format from files or streams and turns it into tables of typed columns,
 * listener callbacks, or an RObject tree. Each public entry point sets the mode fields (result,
 * listener, metadataOnly, targetOffset, targetTableName, objectMode) and then calls doParse.
 * doParse detects and unwraps compression, checks for an RDX/RDA workspace header, picks ASCII or
 * binary input and reads the versions and encoding. It then dispatches to readRObject,
 * readEnvironment or readToplevelObject. Those methods pull typed headers from readSExpTypeHeader
 * and share per-vector state (pending attributes, factor levels, class bits) that fireColumnData
 * consumes and clears. A single atomTable maps back-references to symbol names for the whole
 * stream, so even skipped objects must be walked through in order.
 */
package net.ralsania.jrdata.reader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import net.ralsania.jrdata.error.RDataException;
import net.ralsania.jrdata.handler.RDataListener;
import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataCompression;
import net.ralsania.jrdata.model.RDataHeader;
import net.ralsania.jrdata.model.RDataResult;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;
import net.ralsania.jrdata.model.RObject;

import org.jspecify.annotations.Nullable;

/**
 * Pure-Java streaming parser for R's native serialization format (.rdata, .rda, .rds).
 *
 * <h3>Supported formats and compression</h3>
 * <ul>
 *   <li>**Formats**: RDX (binary) and RDA (ASCII) workspaces, and bare serialized objects.
 *       A mismatch between the header and body format versions triggers an
 *       {@link RDataException} during parse.</li>
 *   <li>**Compression**: NONE, GZIP (automatically decompressed via {@link java.util.zip.GZIPInputStream}),
 *       BZIP2 (via commons-compress), and LZMA (via xz-java), detected automatically.</li>
 *   <li>**Transports**: File paths or standard {@link InputStream}s.</li>
 *   <li>**CHARSETs**: Strings written in a non-UTF-8 native encoding are decoded with that
 *       charset into Java strings.</li>
 * </ul>
 *
 * <h3>Streaming vs Materialized</h3>
 * The parser can operate in two modes depending on the API invoked:
 * <ul>
 *   <li>**Streaming**: Complete traversal via {@link RDataListener} callbacks without
 *       building an {@link RDataResult}.</li>
 *   <li>**Materialized**: Returns an {@link RDataResult} graph (tables, columns,
 *       and raw array data). {@link #parseMetadata} skips the data arrays, and
 *       {@link #parseTable} seeks a single table by name or offset.</li>
 * </ul>
 *
 * <h3>Supported R features</h3>
 * <ul>
 *   <li>**Data frames**: Standard character, integer, double, and logical vectors.</li>
 *   <li>**Factors**: Capture of {@code levels} attributes as factor levels.</li>
 *   <li>**Dates and Timestamps**: Columns with a {@code Date} or {@code POSIXct} class
 *       attribute are typed as date or timestamp columns holding double values.</li>
 *   <li>**Complex numbers**: Packed real/imaginary double pairs are split into arrays of
 *       real and imaginary components.</li>
 *   <li>**Custom attributes**: Retains data frame and column attributes
 *       (including {@code label}, {@code dim}, {@code dimnames})
 *       and exposes them in {@link RDataTable#getAttributes()} and {@link RDataColumn#getAttributes()}.</li>
 *   <li>**ALTREP objects**: Parses compact integers ({@code compact_intseq}),
 *       real wrappers ({@code wrap_real}), and deferred strings ({@code deferred_string}).</li>
 *   <li>Other supported S-expressions are skipped.</li>
 * </ul>
 *
 * <h3>Thread safety</h3>
 * <p>
 * Not thread-safe. Do not share one instance across concurrent parser calls.
 */
public class RDataReader {
    /**
     * Number of bytes read before the body: a three-letter format tag, a version digit at index 3
     * and byte 10 at index 4 for a workspace file.
     */
    private static final int HEADER_LENGTH = 5;
    /**
     * Bit flags OR'ed into columnClass. A class vector naming both POSIXct and Date gives 3, and
     * readValueVectorCb then ends with DATE because that test runs second.
     */
    private static final int CLASS_POSIXCT = 1;
    private static final int CLASS_DATE = 2;
    /**
     * Size of the dims array. A dim attribute with more entries than this is kept only in the
     * attribute map and fires no onDimension event.
     */
    private static final int MAX_ARRAY_DIMENSIONS = 3;
    /**
     * Attribute keys compared against the names resolved through the atom table.
     */
    private static final String ATTR_CLASS = "class";
    private static final String ATTR_NAMES = "names";
    private static final String ATTR_ROW_NAMES = "row.names";

    // Input
    private RDataInput rInput;
    /**
     * True when the body's first byte is 'A'. String payloads are then taken from RDataAsciiInput
     * text instead of raw bytes.
     */
    private boolean isAscii;

    // Parser state
    private AtomTable atomTable;
    /**
     * Class bits for the vector whose attributes are being read. readValueVectorCb zeroes it
     * before reading attributes, so one column's class never changes the type of the next.
     */
    private int columnClass;
    /**
     * Last dim attribute with at most three entries. The dimnames NIL case uses dims[i] to know
     * how many null names to fire for dimension i.
     */
    private int[] dims = new int[MAX_ARRAY_DIMENSIONS];
    /**
     * Set by the dimnames attribute handler just before readGenericList. That call then collects
     * name vectors instead of building a table, and clears the flag when it finishes.
     */
    private boolean isDimNames;
    /**
     * Decoder for a non-UTF-8 native encoding named in a version 3 header. When it is null, every
     * string is decoded as UTF-8.
     */
    private @Nullable CharsetDecoder converter;
    /**
     * When true, column payloads are skipped and columns carry only their length. readEnvironment
     * also forces it on while it walks past variables that are not the seek target.
     */
    private boolean metadataOnly;
    /**
     * A value of -1 disables offset seeking. Otherwise a variable is the target when
     * rInput.getBytesConsumed() equals this right after its pairlist header. readToplevelObject
     * records the same position through setStreamOffset, so that stored value matches this test.
     */
    private long targetOffset = -1;
    /**
     * When non-null, only the environment variable with exactly this key is parsed fully. The
     * others are walked in metadata mode and their tables are removed.
     */
    private @Nullable String targetTableName;
    /**
     * Routes doParse to readRObject instead of table building. Only parseObject sets it, and it
     * clears it in a finally block.
     */
    private boolean objectMode;
    /**
     * Holds the tree built in object mode until parseObject returns it.
     */
    private @Nullable RObject parsedObject;

    // Output
    private @Nullable RDataListener listener;
    /**
     * Null in streaming and object mode, so fireTableHandler opens no named table there. Tables
     * are appended to it in the materialized modes.
     */
    private @Nullable RDataResult result;

    // Per-table / per-vector accumulation
    private @Nullable RDataTable currentTable;
    /**
     * Table name passed to onColumn. Only fireTableHandler assigns it, so columns of nested lists
     * report the enclosing variable's name.
     */
    private @Nullable String currentTableName;
    /**
     * Names attribute of the data frame being read. readGenericList drops the entries of skipped
     * columns before setting them on the table.
     */
    private @Nullable List<@Nullable String> currentColumnNames;
    /**
     * Character row.names of the data frame being read. Row names stored as another vector type
     * never land here.
     */
    private @Nullable List<@Nullable String> currentRowNames;
    /**
     * Factor levels from the last levels attribute. fireColumnData hands them to the next INT32
     * column and clears them so that they attach once only.
     */
    private @Nullable List<@Nullable String> currentValueLabels;
    /**
     * Attributes of the vector being read. fireColumnData moves a non-empty map onto the column
     * and nulls the field so that the next column starts empty.
     */
    private @Nullable Map<String, Object> currentAttributes;
    /**
     * Attributes of the data frame being read. readGenericList copies a non-empty map onto the
     * table and then nulls it.
     */
    private @Nullable Map<String, Object> currentTableAttributes;

    // ALTREP extraction capture
    private @Nullable Object lastVectorData;
    /**
     * Type and length written with lastVectorData when a vector is read with fireCallback false.
     * readDeferredString and the ALTREP branch of readRObject read them back.
     */
    private @Nullable RDataType lastVectorType;
    private int lastVectorLength;

    /**
     * Called once per attribute with its resolved key and value header. An implementation must
     * consume the whole value payload, or the next pairlist header is read from the wrong
     * position.
     */
    @FunctionalInterface
    private interface AttributeHandler {
        void handle(String key, SExpTypeInfo valInfo) throws IOException;
    }

    // =====================================================================
    //  Public API - Materialized
    // =====================================================================

    /** Parses an .rdata, .rda, or .rds file from a path. */
    public RDataResult parse(Path path) throws IOException {
        // The stream is closed by try-with-resources even when parsing throws.
        try (InputStream is = Files.newInputStream(path)) { return parse(is); }
    }

    /** Parses from an InputStream (with decompression auto-detection). */
    public RDataResult parse(InputStream rawInput) throws IOException {
        // Materialized mode: a fresh result collects tables and no listener events are fired.
        // objectMode is not touched here; parseObject clears it itself in a finally block.
        this.result = new RDataResult();
        this.listener = null;
        this.metadataOnly = false;
        this.targetOffset = -1;
        this.targetTableName = null;
        doParse(rawInput);
        return result;
    }

    // =====================================================================
    //  Public API - Streaming
    // =====================================================================

    /** Streams parse events via callback from a path. */
    public void parse(Path path, RDataListener listener) throws IOException {
        try (InputStream is = Files.newInputStream(path)) { parse(is, listener); }
    }

    /** Streams parse events via callback from an InputStream (with decompression auto-detection). */
    public void parse(InputStream rawInput, RDataListener listener) throws IOException {
        // Streaming mode: with result null, fireTableHandler opens no table and columns reach the
        // caller only through listener.onColumn.
        this.result = null;
        this.listener = listener;
        this.metadataOnly = false;
        this.targetOffset = -1;
        this.targetTableName = null;
        doParse(rawInput);
    }

    // =====================================================================
    //  Public API - Metadata
    // =====================================================================

    /** Parses metadata only: names, classes, dimensions, labels, row names - no table data. */
    public RDataResult parseMetadata(Path path) throws IOException {
        try (InputStream is = Files.newInputStream(path)) { return parseMetadata(is); }
    }

    /** Parses metadata only from an InputStream. */
    public RDataResult parseMetadata(InputStream rawInput) throws IOException {
        this.result = new RDataResult();
        this.listener = null;
        // Skips vector payloads, but names, levels, row names and other attribute strings are
        // still decoded, because readStringVectorN keeps them whenever fireTextCallback is false.
        this.metadataOnly = true;
        this.targetOffset = -1;
        this.targetTableName = null;
        doParse(rawInput);
        return result;
    }

    // =====================================================================
    //  Public API - Seek (single table)
    // =====================================================================

    /** Parses a single table starting at a known byte offset. */
    public RDataResult parseTable(Path path, long offset) throws IOException {
        try (InputStream is = Files.newInputStream(path)) { return parseTable(is, offset); }
    }

    /** Parses a single table at a known byte offset from an InputStream. */
    public RDataResult parseTable(InputStream rawInput, long offset) throws IOException {
        this.result = new RDataResult();
        this.listener = null;
        this.metadataOnly = false;
        // The offset is compared against rInput's byte count after each environment entry's
        // header, so it only takes effect for RDX/RDA workspaces read through readEnvironment.
        this.targetOffset = offset;
        this.targetTableName = null;
        doParse(rawInput);
        return result;
    }

    /** Parses a single table by name. */
    public RDataResult parseTable(Path path, String tableName) throws IOException {
        try (InputStream is = Files.newInputStream(path)) { return parseTable(is, tableName); }
    }

    /** Parses a single table by name from an InputStream. */
    public RDataResult parseTable(InputStream rawInput, String tableName) throws IOException {
        this.result = new RDataResult();
        this.listener = null;
        this.metadataOnly = false;
        this.targetOffset = -1;
        // Name matching is exact and case-sensitive, against the keys of the top-level environment
        // entries.
        this.targetTableName = tableName;
        doParse(rawInput);
        return result;
    }

    // =====================================================================
    //  Public API - Object mode
    // =====================================================================

    /** Reads the full R object tree from an .rds file. */
    public @Nullable RObject parseObject(Path path) throws IOException {
        try (InputStream is = Files.newInputStream(path)) { return parseObject(is); }
    }

    /** Reads the full R object tree from an .rds InputStream. */
    public @Nullable RObject parseObject(InputStream rawInput) throws IOException {
        this.result = null;
        this.listener = null;
        this.metadataOnly = false;
        this.targetOffset = -1;
        this.targetTableName = null;
        // Set before doParse so the body is read as one tree. Resetting it in finally keeps a
        // failed call from leaving later parse calls in object mode.
        this.objectMode = true;
        this.parsedObject = null;
        try {
            doParse(rawInput);
        } finally {
            this.objectMode = false;
        }
        return parsedObject;
    }

    /**
     * Reads an R object recursively into an {@link RObject} tree without callbacks.
     * Unsupported types are skipped and yield {@link RObject.RNull}.
     *
     * @param info S-expression type metadata containing primitive type and flags
     * @return Java object tree mirroring the R object
     * @throws IOException if reading the S-expression payload fails
     */
    private RObject readRObject(SExpTypeInfo info) throws IOException {
        return switch (info.type) {
            case SExpType.LOGICAL_VECTOR -> {
                // NA in R logicals is stored as Integer.MIN_VALUE. A single element maps to a
                // Boolean, with NA giving null, and any other length keeps the raw ints. For
                // example, one value 1 gives RLogical(true) and an empty vector gives RLogicals of
                // zero length.
                int n = readLength();
                int[] vals = n > 0 ? rInput.readIntVector(n) : new int[0];
                // Attributes must still be consumed to keep the stream aligned, but a null handler
                // discards them and they are not attached to the returned object.
                if (info.attributes) {
                    readAttributes(null);
                }
                if (n == 1) {
                    Boolean v = vals[0] == Integer.MIN_VALUE ? null : (vals[0] != 0);
                    yield new RObject.RLogical(v);
                } else {
                    yield new RObject.RLogicals(vals);
                }
            }
            case SExpType.INTEGER_VECTOR -> {
                int n = readLength();
                int[] vals = n > 0 ? rInput.readIntVector(n) : new int[0];
                if (info.attributes) {
                    readAttributes(null);
                }
                // A length-1 vector becomes a scalar RInt. Lengths 0 or 3, for example, give
                // RInts.
                yield n == 1 ? new RObject.RInt(vals[0]) : new RObject.RInts(vals);
            }
            case SExpType.REAL_VECTOR -> {
                int n = readLength();
                double[] vals = n > 0 ? rInput.readDoubleVector(n) : new double[0];
                if (info.attributes) {
                    readAttributes(null);
                }
                yield n == 1 ? new RObject.RReal(vals[0]) : new RObject.RReals(vals);
            }
            // Strings are read with fireTextCallback false, so they are always decoded even in
            // metadata mode. Any attributes go through handleVectorAttribute into parser state and
            // are not attached to the result.
            case SExpType.CHARACTER_VECTOR -> toRStrings(readStringVector(info.attributes));
            case SExpType.GENERIC_VECTOR -> {
                int n = readLength();
                // Elements are read depth-first in stream order. Each child has its own header,
                // which decides its RObject type recursively.
                List<RObject> elements = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    SExpTypeInfo child = readSExpTypeHeader();
                    elements.add(readRObject(child));
                }
                @Nullable List<String> names = null;
                Map<String, Object> attrs = new LinkedHashMap<>();
                if (info.attributes) {
                    // Attribute values are converted by readAttributeValue, so a one-element names
                    // vector arrives as a plain String and a longer one as a List, which the two
                    // branches below cover. NA names become null entries.
                    readRObjectAttributes(attrs);
                    Object namesObj = attrs.remove(ATTR_NAMES);
                    if (namesObj instanceof List<?> list) {
                        names = new ArrayList<>(list.size());
                        for (Object o : list) {
                            names.add(o instanceof String s ? s : null);
                        }
                    } else if (namesObj instanceof String s) {
                        names = new ArrayList<>(1);
                        names.add(s);
                    }
                }
                yield new RObject.RList(elements, names, attrs);
            }
            case SExpType.PSEUDO_ALTREP -> { // ALTREP: the values that the table path captures
                // Cleared first so that a capture left over from an earlier vector is not mistaken
                // for this one's data.
                lastVectorData = null;
                // fireCallback false makes the ALTREP readers store their values in lastVectorData
                // instead of creating a column. A capture that is neither int[], double[] nor
                // String[] falls through to RNull.
                readAltrepVector(null, false);
                if (lastVectorData instanceof int[] vals) {
                    yield vals.length == 1 ? new RObject.RInt(vals[0]) : new RObject.RInts(vals);
                } else if (lastVectorData instanceof double[] vals) {
                    yield vals.length == 1 ? new RObject.RReal(vals[0]) : new RObject.RReals(vals);
                } else if (lastVectorData instanceof String[] vals) {
                    yield toRStrings(Arrays.asList(vals));
                }
                yield new RObject.RNull();
            }
            case SExpType.PSEUDO_NIL -> new RObject.RNull();
            default -> {
                // The payload is still walked so that the stream stays aligned and any symbols it
                // defines enter the atom table.
                recursiveDiscard(info);
                yield new RObject.RNull(); // unsupported types
            }
        };
    }

    /**
     * A single non-null string becomes RString. For example, ["a"] gives RString("a"), while []
     * and ["a","b"] give RStrings.
     */
    private static RObject toRStrings(List<@Nullable String> vals) {
        // A single NA element stays an RStrings
        @Nullable String single = vals.size() == 1 ? vals.get(0) : null;
        return single != null ? new RObject.RString(single) : new RObject.RStrings(vals);
    }

    private void readRObjectAttributes(Map<String, Object> attrs) throws IOException {
        // Works like readAttributes, but an unresolvable key discards its value instead of
        // throwing, and values readAttributeValue cannot convert (null) are left out of the map.
        SExpTypeInfo pairlistInfo = readSExpTypeHeader();
        while (pairlistInfo.type == SExpType.PAIRLIST) {
            SExpTypeInfo valInfo = readSExpTypeHeader();
            String key = atomTable.lookup(pairlistInfo.ref);
            if (key != null) {
                Object value = readAttributeValue(valInfo);
                if (value != null) attrs.put(key, value);
            } else {
                recursiveDiscard(valInfo);
            }
            pairlistInfo = readSExpTypeHeader();
        }
        // the terminating header has been consumed
    }

    // =====================================================================
    //  Streaming engine
    // =====================================================================

    private void doParse(InputStream rawInput) throws IOException {
        // The 64 KiB buffer supports the mark/reset in detectCompression, so the magic bytes are
        // peeked without being consumed before the decompressor reads them.
        BufferedInputStream bis = new BufferedInputStream(rawInput, 65536);
        RDataCompression compression = detectCompression(bis);
        InputStream decompressed = applyDecompression(bis, compression);
        CountingInputStream countingStream = new CountingInputStream(decompressed);

        // Initialize parser state
        this.atomTable = new AtomTable();
        this.converter = null;
        this.isDimNames = false;
        this.isAscii = false;

        byte[] headerBytes = new byte[HEADER_LENGTH];
        int bytesRead = 0;
        // read may return fewer bytes than asked, so the loop keeps reading until five bytes
        // arrive. A stream ending after, say, three bytes raises PARSE with "got 3 of 5".
        while (bytesRead < HEADER_LENGTH) {
            int n = countingStream.read(headerBytes, bytesRead, HEADER_LENGTH - bytesRead);
            if (n < 0) {
                throw new RDataException(RDataException.ErrorCode.PARSE,
                        "Unexpected end of stream reading header (got " + bytesRead + " of " + HEADER_LENGTH + " bytes)");
            }
            bytesRead += n;
        }
        // Decoded as US-ASCII for the prefix tests below and for the header object handed to the
        // caller.
        String headerLine = new String(headerBytes, StandardCharsets.US_ASCII);

        // A workspace header is "RDX" or "RDA" followed by the version digit and byte 10 in the
        // fifth position. Anything else is treated as a bare serialized object.
        boolean isRData = headerLine.startsWith("RDX") && headerBytes[4] == 10;
        boolean isRDataAscii = headerLine.startsWith("RDA") && headerBytes[4] == 10;

        // If header doesn't match a known format, the first 5 bytes belong to the body.
        // Re-construct a stream by prefixing the header bytes.
        InputStream streamForInput;
        if (!isRData && !isRDataAscii) {
            // For a bare object the five bytes already read are the start of the body, so they are
            // pushed back in front of the remaining stream.
            streamForInput = new SequenceInputStream(new ByteArrayInputStream(headerBytes), countingStream);
        } else {
            streamForInput = countingStream;
            // ASCII workspaces take the same environment path. isRDataAscii stays true for the
            // version check below.
            if (isRDataAscii) isRData = true; // an ASCII workspace is also read as an environment
        }

        BufferedInputStream peekStream = new BufferedInputStream(streamForInput, 65536);
        // mark(2) lets reset rewind after reading one byte. The peeked byte stays in the stream
        // for the format-marker skip below.
        peekStream.mark(2);
        int firstByte = peekStream.read();
        peekStream.reset();

        // An 'A' marker selects the text reader. Any other first byte, including an unknown one,
        // selects the binary reader.
        if (firstByte == 'A') {
            isAscii = true;
            rInput = new RDataAsciiInput(peekStream);
        } else {
            isAscii = false;
            rInput = new RDataBinaryInput(new DataInputStream(new BufferedInputStream(peekStream, 65536)));
        }

        // Skip the format marker
        if (isAscii) {
            ((RDataAsciiInput) rInput).readStringContent(1);
        } else {
            rInput.readBytes(2);
        }

        // Read format version, writer version, reader version
        int formatVersion = rInput.readInt32();
        int writerVersion = rInput.readInt32();
        int readerVersion = rInput.readInt32();

        // Fire header event
        RDataHeader header = new RDataHeader(headerLine, formatVersion, writerVersion, readerVersion, compression);
        // The header is stored before the listener is asked. A false return from onHeader aborts
        // with USER_ABORT before any body data is read.
        if (result != null) result.setHeader(header);
        if (listener != null && !listener.onHeader(header)) {
            throw new RDataException(RDataException.ErrorCode.USER_ABORT, "Aborted by listener");
        }

        // For RDX/RDA the header and body format versions must agree
        if ((isRData || isRDataAscii) && formatVersion != (headerBytes[3] - '0')) {
            throw new RDataException(RDataException.ErrorCode.PARSE,
                "Format version mismatch: header says " + (headerBytes[3] - '0') + " but body says " + formatVersion);
        }

        // Format version 3: read native encoding
        if (formatVersion == 3) {
            String encoding = readCharacterString();
            if (!"UTF-8".equals(encoding)) {
                try {
                    Charset charset = Charset.forName(encoding);
                    converter = charset.newDecoder();
                } catch (Exception e) {
                    throw new RDataException(RDataException.ErrorCode.UNSUPPORTED_CHARSET,
                        "Unsupported charset: " + encoding, e);
                }
            }
        }

        // Read top-level structure
        if (objectMode) {
            SExpTypeInfo info = readSExpTypeHeader();
            parsedObject = readRObject(info);
        } else if (isRData) {
            readEnvironment(null);  // toplevel environment (no prefix)
        } else {
            readToplevelObject(null, null);  // single .rds object as one table
        }

        // Add standalone object table to result
        if (result != null && currentTable != null && !result.getTables().contains(currentTable)) {
            result.addTable(currentTable);
        }
    }

    // =====================================================================
    //  Compression auto-detection
    // =====================================================================

    private RDataCompression detectCompression(BufferedInputStream bis) throws IOException {
        // Reads up to five bytes and rewinds, so the chosen decompressor still sees the magic
        // bytes. Unfilled slots stay zero, so short inputs fail the longer tests below.
        bis.mark(5);
        byte[] magic = new byte[5];
        int read = bis.read(magic);
        bis.reset();

        // Fewer than two bytes, or -1 for an empty stream, cannot match any signature and is
        // passed through uncompressed.
        if (read < 2) return RDataCompression.NONE;

        // The standard gzip signature in its first two bytes. The & 0xFF masks compare unsigned
        // values, because Java bytes are signed.
        if ((magic[0] & 0xFF) == 0x1F && (magic[1] & 0xFF) == 0x8B) return RDataCompression.GZIP;
        // bzip2 streams start with "BZh" and a block-size digit from '0' to '9'.
        if (magic[0] == 'B' && magic[1] == 'Z' && magic[2] == 'h' && magic[3] >= '0' && magic[3] <= '9') return RDataCompression.BZIP2;
        if (read >= 5 && (magic[0] & 0xFF) == 0xFD && magic[1] == '7' && magic[2] == 'z' && magic[3] == 'X' && magic[4] == 'Z') return RDataCompression.LZMA;

        return RDataCompression.NONE;
    }

    private InputStream applyDecompression(BufferedInputStream bis, RDataCompression compression) throws IOException {
        return switch (compression) {
            case GZIP -> new GZIPInputStream(bis, 65536);
            case BZIP2 -> createBzip2Stream(bis);
            case LZMA -> createXzStream(bis);
            // NONE passes the buffered stream through unchanged.
            default -> bis;
        };
    }

    private InputStream createBzip2Stream(InputStream in) throws RDataException {
        // Loaded by reflection so that commons-compress is only needed when a bzip2 file is
        // actually read. A missing class gets a dependency hint, and any other failure, including
        // an exception thrown by the constructor, is wrapped with its cause.
        try {
            Class<?> cls = Class.forName("org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream");
            Constructor<?> ctor = cls.getConstructor(InputStream.class);
            return (InputStream) ctor.newInstance(in);
        } catch (ClassNotFoundException e) {
            throw new RDataException(RDataException.ErrorCode.UNSUPPORTED_COMPRESSION,
                "BZIP2 decompression requires commons-compress on the classpath. "
                + "Add dependency: org.apache.commons:commons-compress:1.26+");
        } catch (Exception e) {
            throw new RDataException(RDataException.ErrorCode.UNSUPPORTED_COMPRESSION,
                "Failed to initialize BZIP2 decompression", e);
        }
    }

    private InputStream createXzStream(InputStream in) throws RDataException {
        // Loaded by reflection for the same reason: xz-java is only required when an xz stream
        // appears, and constructor or reflection failures are wrapped as UNSUPPORTED_COMPRESSION.
        try {
            Class<?> cls = Class.forName("org.tukaani.xz.XZInputStream");
            Constructor<?> ctor = cls.getConstructor(InputStream.class);
            return (InputStream) ctor.newInstance(in);
        } catch (ClassNotFoundException e) {
            throw new RDataException(RDataException.ErrorCode.UNSUPPORTED_COMPRESSION,
                "LZMA/XZ decompression requires xz-java on the classpath. "
                + "Add dependency: org.tukaani:xz:1.9+");
        } catch (Exception e) {
            throw new RDataException(RDataException.ErrorCode.UNSUPPORTED_COMPRESSION,
                "Failed to initialize LZMA/XZ decompression", e);
        }
    }

    // =====================================================================
    //  Core parsing
    // =====================================================================

    /**
     * Reads a top-level R object value - a data frame, vector, string vector,
     * generic list, or (for .rda) any nested variable value.
     *
     * @param tableName if non-null, no table event is fired and data frames are skipped
     * @param key       the atom key (variable name) for callback events
     */
    private void readToplevelObject(@Nullable String tableName, @Nullable String key) throws IOException {
        // Taken before the value header, at the same point readEnvironment compares with
        // targetOffset, so the offset stored on the table can be passed back to parseTable.
        long objectOffset = rInput.getBytesConsumed();
        SExpTypeInfo info = readSExpTypeHeader();

        // Atomic vectors become a one-column table named after the variable. readValueVector reads
        // the payload and attributes and fires the column.
        if (info.type == SExpType.REAL_VECTOR || info.type == SExpType.INTEGER_VECTOR
                || info.type == SExpType.LOGICAL_VECTOR || info.type == SExpType.COMPLEX_VECTOR) {
            if (tableName == null) {
                fireTableHandler(key);
                if (currentTable != null) currentTable.setStreamOffset(objectOffset);
            }
            readValueVector(info, key);
        } else if (info.type == SExpType.CHARACTER_VECTOR) {
            if (tableName == null) {
                fireTableHandler(key);
                if (currentTable != null) currentTable.setStreamOffset(objectOffset);
            }
            // In metadata mode readStringVectorN returns null, so the column is created with its
            // length and no values.
            int n = readLength();
            @Nullable List<@Nullable String> values = readStringVectorN(info.attributes, n, true);
            @Nullable String[] arr = values != null ? values.toArray(new String[0]) : null;
            fireColumnData(key, RDataType.STRING, arr, n);
        } else if (info.type == SExpType.PSEUDO_ALTREP) {
            if (tableName == null) {
                fireTableHandler(key);
                if (currentTable != null) currentTable.setStreamOffset(objectOffset);
            }
            // ALTREP vectors also become a one-column table. The class-specific readers expand or
            // capture their values.
            readAltrepVector(key);
        } else if (info.type == SExpType.GENERIC_VECTOR && info.object && info.attributes) {
            if (tableName != null) {
                recursiveDiscard(info);
            } else {
                fireTableHandler(key);
                if (currentTable != null) currentTable.setStreamOffset(objectOffset);
                readGenericList(info.attributes);
            }
        } else {
            recursiveDiscard(info);
        }
        // Runs for every top-level value, so a table opened here is appended exactly once and the
        // next variable starts with no open table.
        finalizeStandaloneTable();
    }

    private void finalizeStandaloneTable() {
        if (result != null && currentTable != null && !result.getTables().contains(currentTable)) {
            result.addTable(currentTable);
        }
        // Cleared even when result is null, so a streaming column of a later variable never joins
        // this table.
        currentTable = null;
    }

    /**
     * Reads the toplevel environment (RDX/RDA). Each variable is streamed
     * depending on the seek mode.
     */
    private void readEnvironment(@Nullable String tableName) throws IOException {
        while (true) {
            // A top-level environment is a chain of pairlist cells ending in NIL. A stray
            // non-pairlist item is walked and ignored.
            SExpTypeInfo info = readSExpTypeHeader();
            if (info.type == SExpType.PSEUDO_NIL) return;
            if (info.type != SExpType.PAIRLIST) {
                recursiveDiscard(info);
                continue;
            }

            String key = atomTable.lookup(info.ref);
            // Every variable needs a name. A reference index missing from the atom table means the
            // stream cannot be matched to its symbols.
            if (key == null) {
                throw new RDataException(RDataException.ErrorCode.PARSE, "Invalid atom table reference: " + info.ref);
            }

            boolean isTargetOffset = targetOffset >= 0 && rInput.getBytesConsumed() == targetOffset;

            // Values carry no byte length, so a variable before the target can only be skipped by
            // walking it. Metadata mode avoids materializing its arrays, and the table it produced
            // is removed afterwards. Symbols it defines stay in the atom table for later
            // references.
            if (targetOffset >= 0 && !isTargetOffset) {
                // Seek by offset: skip tables before the target
                boolean savedMeta = metadataOnly;
                metadataOnly = true;
                readToplevelObject(tableName, key);
                // Restored before continuing so that the target itself is read with the caller's
                // setting. The restore is skipped if the walk throws, but the exception ends the
                // parse anyway.
                metadataOnly = savedMeta;
                if (result != null && !result.getTables().isEmpty()) {
                    result.removeLastTable();
                }
                currentTable = null;
                continue;
            }

            // Same walk-and-drop approach for name seeks. For example, with variables a, b, c and
            // target "b", a is walked and dropped, b is parsed, and the loop returns before c is
            // read.
            if (targetTableName != null && !targetTableName.equals(key)) {
                // Seek by name: skip non-target tables
                boolean savedMeta = metadataOnly;
                metadataOnly = true;
                readToplevelObject(tableName, key);
                metadataOnly = savedMeta;
                if (result != null && !result.getTables().isEmpty()) {
                    result.removeLastTable();
                }
                currentTable = null;
                continue;
            }

            readToplevelObject(tableName, key);

            // A seek stops at the first table that remains in the result. If the target yields no
            // table, the loop goes on and every later entry is walked and dropped.
            if ((targetTableName != null || targetOffset >= 0)
                    && result != null && !result.getTables().isEmpty()) {
                return; // found the target
            }
        }
    }

    /** Reads any S-expression header with type, flags, and tag data. Resolves atom table references. */
    private SExpTypeInfo readSExpTypeHeader() throws IOException {
        int raw = rInput.readInt32();
        // The flag bits and type come from one int. The *_ATTR variants below are normalized to
        // their base types with the attributes flag set, so later code tests a single type.
        SExpTypeInfo info = SExpTypeInfo.decode(raw);

        if (info.type == SExpType.PAIRLIST_ATTR) {
            info.attributes = true;
            info.type = SExpType.PAIRLIST; // pairlist with attributes
        }
        if (info.type == SExpType.LANGUAGE_OBJECT_ATTR) {
            info.attributes = true;
            info.type = SExpType.LANGUAGE_OBJECT; // language object with attributes
        }

        if (info.type == SExpType.PAIRLIST) {
            // An extra int follows when the attributes flag is set, then the tag int when the tag
            // flag is set. The order matters for alignment.
            if (info.attributes) info.attributesData = rInput.readInt32();
            int tagVal = 0;
            if (info.tag) tagVal = rInput.readInt32();
            info.tagData = tagVal;

            // A tag equal to the SYMBOL type introduces a new symbol whose CHARACTER_STRING name
            // follows. Adding it to the atom table gives it the index that later references use.
            if (tagVal == SExpType.SYMBOL) {
                // New symbol: its name follows and is added to the atom table
                SExpTypeInfo keyInfo = readSExpTypeHeader();
                if (keyInfo.type != SExpType.CHARACTER_STRING) {
                    throw new RDataException(RDataException.ErrorCode.PARSE, "Expected CHARACTER_STRING in pairlist tag, got " + keyInfo.type);
                }
                String key = readCharacterString();
                info.ref = atomTable.add(key);
            } else if ((tagVal & 0xFF) == SExpType.PSEUDO_REF) {
                info.ref = tagVal >> 8;
            }
        }

        // A bare reference header encodes its index the same way, in the int read first.
        if (info.type == SExpType.PSEUDO_REF) {
            info.ref = raw >> 8;
        }
        return info;
    }

    // =====================================================================
    //  Value vector: LGLSXP, INTSXP, REALSXP, CPLXSXP - R type 10, 13, 14, 15
    // =====================================================================

    private void readValueVector(SExpTypeInfo info, @Nullable String name) throws IOException {
        readValueVectorCb(info, name, true);
    }

    private void readValueVectorCb(SExpTypeInfo info, @Nullable String name, boolean fireCallback) throws IOException {
        // Complex numbers count as 16 bytes and are read as pairs of doubles. Logical values share
        // the 4-byte int layout.
        int elemSize;
        RDataType outputType;
        switch (info.type) {
            case SExpType.INTEGER_VECTOR -> { elemSize = 4; outputType = RDataType.INT32; }
            case SExpType.REAL_VECTOR -> { elemSize = 8; outputType = RDataType.REAL; }
            case SExpType.LOGICAL_VECTOR -> { elemSize = 4; outputType = RDataType.LOGICAL; }
            case SExpType.COMPLEX_VECTOR -> { elemSize = 16; outputType = RDataType.COMPLEX; }
            default -> throw new RDataException(RDataException.ErrorCode.PARSE, "Unexpected type in value vector: " + info.type);
        }

        int length = rInput.readLength();
        Object data = null;

        if (length > 0) {
            // In metadata mode the payload is skipped element by element. Complex vectors skip two
            // doubles per element, so 3 values skip 6 doubles.
            if (metadataOnly) {
                if (elemSize == 8 || outputType == RDataType.COMPLEX) {
                    rInput.skipDoubleElements(outputType == RDataType.COMPLEX ? length * 2 : length);
                } else {
                    rInput.skipIntElements(length);
                }
            } else {
                // Complex data stays interleaved as re, im, re, im. fireColumnData splits it
                // later.
                if (outputType == RDataType.COMPLEX) {
                    data = rInput.readDoubleVector(length * 2);
                } else if (elemSize == 8) {
                    data = rInput.readDoubleVector(length);
                } else {
                    data = rInput.readIntVector(length);
                }
            }
        }

        // Reset before reading attributes so that the class bits, levels and attribute map
        // describe only this vector.
        columnClass = 0;
        currentValueLabels = null;
        currentAttributes = null;

        if (info.attributes) {
            currentAttributes = new LinkedHashMap<>();
            readAttributes(this::handleVectorAttribute);
        }

        if (columnClass == CLASS_POSIXCT) outputType = RDataType.TIMESTAMP;
        if (columnClass == CLASS_DATE) outputType = RDataType.DATE;
        // For example, an integer Date vector [18000, NA] becomes [18000.0, NaN]. This matches the
        // double arrays that fireColumnData expects for DATE and TIMESTAMP.
        if (columnClass != 0 && data instanceof int[] ints) {
            // Integer-stored dates and times keep their values as doubles, NA as NaN
            double[] reals = new double[ints.length];
            for (int i = 0; i < ints.length; i++) reals[i] = ints[i] == Integer.MIN_VALUE ? Double.NaN : ints[i];
            data = reals;
        }

        // With fireCallback false no column is made. The values go to lastVector* for an ALTREP
        // wrapper. In metadata mode data is null, so the caller gets only lastVectorLength.
        if (fireCallback) {
            fireColumnData(name, outputType, data, length);
        } else {
            // Metadata mode captures the length with no data
            lastVectorData = data;
            lastVectorType = outputType;
            lastVectorLength = length;
        }
    }

    /**
     * Unlike the capture in readValueVectorCb, a null data value in capture mode stores nothing,
     * so lastVector* keep whatever an inner read captured.
     */
    private void emitOrCapture(@Nullable String name, RDataType type, @Nullable Object data, int length,
            boolean fireCallback) throws IOException {
        if (fireCallback) {
            fireColumnData(name, type, data, length);
        } else if (data != null) {
            lastVectorData = data;
            lastVectorType = type;
            lastVectorLength = length;
        }
    }

    // =====================================================================
    //  String vector: STRSXP - R type 16
    // =====================================================================

    private @Nullable List<@Nullable String> readStringVectorN(boolean hasAttributes, int length,
            boolean fireTextCallback) throws IOException {
        // Only column strings are skipped in metadata mode. Attribute strings (fireTextCallback
        // false) are always decoded, which is how names and levels survive parseMetadata.
        boolean skipData = metadataOnly && fireTextCallback;
        @Nullable List<@Nullable String> values = skipData ? null : new ArrayList<@Nullable String>(length);

        for (int i = 0; i < length; i++) {
            SExpTypeInfo info = readSExpTypeHeader();
            if (info.type != SExpType.CHARACTER_STRING) {
                throw new RDataException(RDataException.ErrorCode.PARSE, "Expected CHARACTER_STRING in string vector, got " + info.type);
            }
            // A length of -1 marks NA, which becomes a null entry. A negative length in skip mode
            // has no payload to skip.
            int strLen = readLength();

            if (skipData) {
                if (strLen >= 0) {
                    // The ASCII reader consumes a token even for an empty string, while the binary
                    // reader has nothing to skip at length 0.
                    if (isAscii) {
                        ((RDataAsciiInput) rInput).readStringContent(strLen);
                    } else if (strLen > 0) {
                        skipBytes(strLen);
                    }
                }
            } else {
                @Nullable String value;
                if (strLen < 0) {
                    value = null;
                } else if (isAscii) {
                    value = readAsciiString(strLen);
                } else if (strLen == 0) {
                    value = "";
                } else {
                    byte[] raw = rInput.readBytes(strLen);
                    value = decodeString(raw);
                }
                Objects.requireNonNull(values).add(value);
                // Text callbacks fire only for column data. The index is the position within this
                // vector, and a false return aborts.
                if (fireTextCallback && listener != null && !listener.onTextValue(value, i)) {
                    throw new RDataException(RDataException.ErrorCode.USER_ABORT, "Aborted by listener");
                }
            }
        }

        // Attributes are read into a fresh map that the caller's fireColumnData attaches to the
        // column.
        if (hasAttributes) {
            currentAttributes = new LinkedHashMap<>();
            readAttributes(this::handleVectorAttribute);
        }

        return values;
    }

    /**
     * Never null, because fireTextCallback is false and readStringVectorN then always builds the
     * list.
     */
    private List<@Nullable String> readStringVector(boolean hasAttributes) throws IOException {
        int length = readLength();
        return Objects.requireNonNull(readStringVectorN(hasAttributes, length, false));
    }

    // =====================================================================
    //  Generic list / data frame: VECSXP - R type 19
    // =====================================================================

    private void readGenericList(boolean hasAttributes) throws IOException {
        int length = readLength();
        // Cleared so that a list without a names or row.names attribute does not inherit another
        // list's values.
        currentColumnNames = null;
        currentRowNames = null;

        // dimnames belong to the vector being read: they neither start nor finish a table
        @Nullable List<@Nullable List<@Nullable String>> dimNames = isDimNames ? new ArrayList<>(length) : null;
        if (currentTable == null && dimNames == null) {
            currentTable = new RDataTable(null);
        }
        // Positions of columns that produce no column, used to keep names aligned. For example,
        // names [a, b, c] over columns [int, list, str] become [a, c].
        List<Integer> skippedColumns = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            SExpTypeInfo info = readSExpTypeHeader();

            if (info.type == SExpType.CHARACTER_VECTOR) {
                int vecLength = readLength();
                // In dimnames mode each element is one dimension's name vector. It is always
                // decoded and reported name by name through onDimensionName.
                if (isDimNames) {
                    @Nullable List<@Nullable String> names = readStringVectorN(info.attributes, vecLength, false);
                    dimNames.add(names);
                    if (listener != null && names != null) {
                        for (int j = 0; j < names.size(); j++) {
                            listener.onDimensionName(names.get(j), j);
                        }
                    }
                } else {
                    // Cleared so that a string column without attributes does not take the
                    // previous column's attribute map.
                    currentAttributes = null;
                    @Nullable List<@Nullable String> values = readStringVectorN(info.attributes, vecLength, true);
                    @Nullable String[] arr = values != null ? values.toArray(new String[0]) : null;
                    fireColumnData(null, RDataType.STRING, arr, vecLength);
                }
            } else if (info.type == SExpType.PSEUDO_ALTREP) {
                readAltrepVector(null);
            } else if (info.type == SExpType.PSEUDO_NIL) {
                // A NIL element is a dimension without names. For dims {2, 3} and dimnames (NULL,
                // [x, y, z]), two null names fire for dimension 0.
                if (dimNames != null) dimNames.add(null);
                if (isDimNames && listener != null && i < MAX_ARRAY_DIMENSIONS) {
                    for (int j = 0; j < dims[i]; j++) {
                        listener.onDimensionName(null, j);
                    }
                }
            } else if (info.type != SExpType.LOGICAL_VECTOR && info.type != SExpType.INTEGER_VECTOR
                    && info.type != SExpType.REAL_VECTOR && info.type != SExpType.COMPLEX_VECTOR) {
                // A column of another type (a list or a nested data frame) is skipped with its name
                recursiveDiscard(info);
                skippedColumns.add(i);
            } else {
                readValueVector(info, null);
            }
        }

        // The data frame's attributes follow its elements, so names and row names are only known
        // after every column is read.
        if (hasAttributes) {
            currentTableAttributes = new LinkedHashMap<>();
            readAttributes(this::handleDataFrameAttribute);
        }

        if (dimNames != null) {
            // Dimnames belong to the vector that owns them, so they join that vector's attribute
            // map instead of any table.
            if (currentAttributes != null) currentAttributes.put("dimnames", dimNames);
        } else if (currentTable != null) {
            if (currentColumnNames != null) {
                // Indices are removed from the highest down so that earlier removals do not shift
                // the later ones.
                for (int k = skippedColumns.size() - 1; k >= 0; k--) currentColumnNames.remove((int) skippedColumns.get(k));
                currentTable.setColumnNames(currentColumnNames);
            }
            if (currentRowNames != null) {
                currentTable.setRowNames(currentRowNames);
            }
            if (currentTableAttributes != null && !currentTableAttributes.isEmpty()) {
                currentTable.setAttributes(currentTableAttributes);
                Object labelVal = currentTableAttributes.get("label");
                // A single-string label attribute also becomes the table's label.
                if (labelVal instanceof String s) currentTable.setLabel(s);
                currentTableAttributes = null;
            }
            if (result != null) {
                result.addTable(currentTable);
            }
            // Clearing it after adding keeps finalizeStandaloneTable and doParse from adding the
            // same table again.
            currentTable = null;
        }

        if (isDimNames) isDimNames = false;
    }

    // =====================================================================
    //  ALTREP - R type 238
    // =====================================================================

    private void readAltrepVector(@Nullable String name) throws IOException {
        readAltrepVector(name, true);
    }

    private void readAltrepVector(@Nullable String name, boolean fireCallback) throws IOException {
        // An ALTREP record starts with an info pairlist holding the class symbol and the package
        // information, followed by class-specific state.
        SExpTypeInfo info = readSExpTypeHeader();
        if (info.type != SExpType.PAIRLIST) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Expected PAIRLIST in ALTREP, got " + info.type);
        }

        info = readSExpTypeHeader();
        String className;
        // A new class symbol is added to the atom table so that later ALTREP vectors can refer to
        // it by index.
        if (info.type == SExpType.SYMBOL) {
            SExpTypeInfo strInfo = readSExpTypeHeader();
            if (strInfo.type != SExpType.CHARACTER_STRING) {
                throw new RDataException(RDataException.ErrorCode.PARSE, "Expected CHARACTER_STRING for ALTREP class name");
            }
            className = readCharacterString();
            atomTable.add(className);
        } else if (info.type == SExpType.PSEUDO_REF) {
            className = atomTable.lookup(info.ref);
            if (className == null) {
                throw new RDataException(RDataException.ErrorCode.PARSE, "Invalid ALTREP class reference: " + info.ref);
            }
        } else {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Unexpected type for ALTREP class: " + info.type);
        }

        info = readSExpTypeHeader();
        if (info.type != SExpType.PAIRLIST) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Expected PAIRLIST for ALTREP package info");
        }
        // The package information is not needed. Walking it keeps the stream aligned and registers
        // any symbols inside it.
        recursiveDiscard(info);

        switch (className) {
            case "wrap_real" -> readWrapReal(name, fireCallback);
            case "compact_intseq" -> readCompactIntSeq(name, fireCallback);
            case "deferred_string" -> readDeferredString(name, fireCallback);
            // Only these three classes are decoded. Any other class is reported through onError
            // and then fails the parse, because its state layout is unknown.
            default -> {
                fireError("Unrecognized ALTREP class: " + className);
                throw new RDataException(RDataException.ErrorCode.UNSUPPORTED_STORAGE_CLASS,
                        "Unrecognized ALTREP class: " + className);
            }
        }
    }

    private void readWrapReal(@Nullable String name, boolean fireCallback) throws IOException {
        // The state pairlist holds the wrapped vector (itself possibly ALTREP), then a metadata
        // element that is discarded, then the closing NIL.
        SExpTypeInfo info = readSExpTypeHeader();
        if (info.type != SExpType.PAIRLIST) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Expected PAIRLIST in wrap_real");
        }
        info = readSExpTypeHeader();
        readRepresentation(info, name, fireCallback);

        info = readSExpTypeHeader();
        recursiveDiscard(info);

        info = readSExpTypeHeader();
        if (info.type != SExpType.PSEUDO_NIL) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Expected NIL at end of wrap_real");
        }
    }

    private void readRepresentation(SExpTypeInfo info, @Nullable String name, boolean fireCallback) throws IOException {
        // Nested ALTREP recurses with the same name and fireCallback, so a wrapped compact
        // sequence still yields one column or one capture.
        if (info.type == SExpType.PSEUDO_ALTREP) {
            readAltrepVector(name, fireCallback);
        } else {
            readValueVectorCb(info, name, fireCallback);
        }
    }

    /** Compact integer sequence: count, start and step expanded to concrete int values. */
    private void readCompactIntSeq(@Nullable String name, boolean fireCallback) throws IOException {
        SExpTypeInfo info = readSExpTypeHeader();
        int length = readLength();
        // The state is a three-element double vector: count, start, step. For example, (5, 1, 1)
        // expands to [1, 2, 3, 4, 5].
        if (length != 3) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "compact_intseq expected 3 values, got " + length);
        }
        double count = readDouble();
        double start = readDouble();
        double step = readDouble();

        if (info.attributes) readAttributes(this::handleVectorAttribute);

        // The negated test also rejects NaN, since NaN >= 0 is false.
        if (!(count >= 0) || count > Integer.MAX_VALUE) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Invalid compact_intseq length: " + count);
        }
        int n = (int) count;
        // Only a metadata-mode column skips expansion. Capture mode always builds the array,
        // because its caller converts the values.
        if (metadataOnly && fireCallback) {
            emitOrCapture(name, RDataType.INT32, null, n, fireCallback);
        } else {
            int[] integers = new int[n];
            int val = (int) start;
            for (int i = 0; i < n; i++) {
                integers[i] = val;
                // start and step are truncated to int before use, so a step of 2.7 advances by 2
                // each time.
                val += (int) step;
            }
            emitOrCapture(name, RDataType.INT32, integers, n, fireCallback);
        }

        info = readSExpTypeHeader();
        if (info.type != SExpType.PSEUDO_NIL) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Expected NIL at end of compact_intseq");
        }
    }

    /** Deferred string vector: numeric representation converted to strings. */
    private void readDeferredString(@Nullable String name, boolean fireCallback) throws IOException {
        SExpTypeInfo info = readSExpTypeHeader();
        if (info.type != SExpType.PAIRLIST) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Expected PAIRLIST in deferred_string");
        }

        info = readSExpTypeHeader();
        // Cleared so the test below sees only what this representation captured. It is read with
        // fireCallback false so that it becomes strings instead of a numeric column.
        lastVectorData = null;
        readRepresentation(info, name, false);

        // Convert captured data to String values
        if (lastVectorData != null) {
            int len = lastVectorLength;
            @Nullable String[] strings = new String[len];
            if (lastVectorType == RDataType.REAL) {
                double[] vals = (double[]) lastVectorData;
                // Only R's NA becomes null. Other NaN values are passed to
                // RNumberFormat.asCharacter. A captured type other than REAL or INT32 leaves every
                // entry null.
                for (int i = 0; i < len; i++) strings[i] = isRealNA(vals[i]) ? null : RNumberFormat.asCharacter(vals[i]);
            } else if (lastVectorType == RDataType.INT32) {
                int[] vals = (int[]) lastVectorData;
                for (int i = 0; i < len; i++) strings[i] = vals[i] == Integer.MIN_VALUE ? null : String.valueOf(vals[i]);
            }
            // The string column is fired before its per-value text callbacks, and a false return
            // from any callback aborts.
            emitOrCapture(name, RDataType.STRING, strings, len, fireCallback);
            if (fireCallback && listener != null) {
                for (int i = 0; i < len; i++) {
                    if (!listener.onTextValue(strings[i], i)) {
                        throw new RDataException(RDataException.ErrorCode.USER_ABORT, "Aborted by listener");
                    }
                }
            }
        } else {
            // Metadata mode captured the length alone: the column comes with no values
            emitOrCapture(name, RDataType.STRING, null, lastVectorLength, fireCallback);
        }

        // The second state element is discarded, and the record must then close with NIL.
        info = readSExpTypeHeader();
        recursiveDiscard(info);

        info = readSExpTypeHeader();
        if (info.type != SExpType.PSEUDO_NIL) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Expected NIL at end of deferred_string");
        }
    }

    // =====================================================================
    //  Attributes - pairlist traversal
    // =====================================================================

    private void readAttributes(@Nullable AttributeHandler handler) throws IOException {
        SExpTypeInfo pairlistInfo = readSExpTypeHeader();
        // Attributes form a pairlist whose cells carry the key as a tag. The loop ends at the
        // first header that is not a pairlist, normally NIL, which is consumed. With a null
        // handler every value is walked and discarded.
        while (pairlistInfo.type == SExpType.PAIRLIST) {
            SExpTypeInfo valInfo = readSExpTypeHeader();
            if (handler != null) {
                String key = atomTable.lookup(pairlistInfo.ref);
                // With a handler an unresolvable key is fatal, unlike readRObjectAttributes, which
                // drops the value quietly.
                if (key == null) {
                    throw new RDataException(RDataException.ErrorCode.PARSE,
                            "Invalid attribute key reference: " + pairlistInfo.ref);
                }
                handler.handle(key, valInfo);
            } else {
                recursiveDiscard(valInfo);
            }
            pairlistInfo = readSExpTypeHeader();
        }
        // the terminating header has been consumed
    }

    private void handleVectorAttribute(String key, SExpTypeInfo valInfo) throws IOException {
        switch (key) {
            case "levels" -> {
                // Levels are stored as factor labels for the next INT32 column, copied into the
                // attribute map, and reported by index through onValueLabel.
                currentValueLabels = readStringVector(valInfo.attributes);
                if (currentAttributes != null) currentAttributes.put("levels", new ArrayList<>(currentValueLabels));
                if (listener != null) {
                    for (int i = 0; i < currentValueLabels.size(); i++)
                        listener.onValueLabel(currentValueLabels.get(i), i);
                }
            }
            case ATTR_CLASS -> {
                // Rebuilt from this class vector alone. For example, c("POSIXct", "POSIXt") sets
                // only CLASS_POSIXCT.
                columnClass = 0;
                List<@Nullable String> classes = readStringVector(valInfo.attributes);
                for (@Nullable String cls : classes) {
                    if ("POSIXct".equals(cls)) columnClass |= CLASS_POSIXCT;
                    if ("Date".equals(cls)) columnClass |= CLASS_DATE;
                }
                if (currentAttributes != null) currentAttributes.put(ATTR_CLASS, new ArrayList<>(classes));
            }
            case "dim" -> {
                if (valInfo.type == SExpType.INTEGER_VECTOR) {
                    int length = readLength();
                    int[] dimVals = new int[length];
                    for (int i = 0; i < length; i++) dimVals[i] = readInt32();
                    // Only up to three extents update dims and fire onDimension, with a cloned
                    // array so the listener cannot change the stored values. Longer dims stay in
                    // the attribute map only.
                    if (length <= MAX_ARRAY_DIMENSIONS) {
                        System.arraycopy(dimVals, 0, dims, 0, length);
                        if (listener != null) listener.onDimension(dimVals.clone());
                    }
                    if (currentAttributes != null) currentAttributes.put("dim", dimVals);
                } else {
                    recursiveDiscard(valInfo);
                }
            }
            case "dimnames" -> {
                // The flag makes readGenericList collect name vectors and store them on this
                // vector's attribute map.
                isDimNames = true;
                readGenericList(valInfo.attributes);
            }
            default -> {
                // Other attributes are converted generically. An unsupported value type yields
                // null and is left out of the map.
                Object value = readAttributeValue(valInfo);
                if (currentAttributes != null && value != null) {
                    currentAttributes.put(key, value);
                }
            }
        }
    }

    private @Nullable Object readAttributeValue(SExpTypeInfo valInfo) throws IOException {
        // A one-element character vector becomes a String and a longer one a List. Numeric vectors
        // become arrays. A logical of length 1 becomes a Boolean, or null for NA, and length 0
        // yields false.
        return switch (valInfo.type) {
            case SExpType.CHARACTER_VECTOR -> {
                List<@Nullable String> strings = readStringVector(valInfo.attributes);
                yield strings.size() == 1 ? strings.get(0) : strings;
            }
            case SExpType.REAL_VECTOR -> {
                int length = readLength();
                if (length <= 0) yield new double[0];
                double[] vals = rInput.readDoubleVector(length);
                if (valInfo.attributes) readAttributes(null);
                yield vals;
            }
            case SExpType.INTEGER_VECTOR -> {
                int length = readLength();
                if (length <= 0) yield new int[0];
                int[] vals = rInput.readIntVector(length);
                if (valInfo.attributes) readAttributes(null);
                yield vals;
            }
            case SExpType.LOGICAL_VECTOR -> {
                int length = readLength();
                if (length <= 0) yield false;
                int[] vals = rInput.readIntVector(length);
                if (valInfo.attributes) readAttributes(null);
                yield length == 1 ? (vals[0] == Integer.MIN_VALUE ? null : vals[0] != 0) : vals;
            }
            default -> {
                recursiveDiscard(valInfo);
                yield null;
            }
        };
    }

    private void handleDataFrameAttribute(String key, SExpTypeInfo valInfo) throws IOException {
        // Column names set currentColumnNames, are copied into the table attributes and fire
        // onColumnName by position.
        if (ATTR_NAMES.equals(key) && valInfo.type == SExpType.CHARACTER_VECTOR) {
            currentColumnNames = readStringVector(valInfo.attributes);
            if (currentTableAttributes != null) {
                currentTableAttributes.put(ATTR_NAMES, new ArrayList<>(currentColumnNames));
            }
            if (listener != null) {
                for (int i = 0; i < currentColumnNames.size(); i++)
                    listener.onColumnName(currentColumnNames.get(i), i);
            }
        } else if (ATTR_ROW_NAMES.equals(key)) {
            // Character row names become the table's row names. Row names stored as another vector
            // type, such as integers, are kept only as an attribute value.
            if (valInfo.type == SExpType.CHARACTER_VECTOR) {
                currentRowNames = readStringVector(valInfo.attributes);
                if (currentTableAttributes != null) {
                    currentTableAttributes.put(ATTR_ROW_NAMES, new ArrayList<>(currentRowNames));
                }
                if (listener != null) {
                    for (int i = 0; i < currentRowNames.size(); i++)
                        listener.onRowName(currentRowNames.get(i), i);
                }
            } else {
                Object value = readAttributeValue(valInfo);
                if (currentTableAttributes != null && value != null) {
                    currentTableAttributes.put(ATTR_ROW_NAMES, value);
                }
            }
        } else if (ATTR_CLASS.equals(key) && valInfo.type == SExpType.CHARACTER_VECTOR) {
            List<@Nullable String> classes = readStringVector(valInfo.attributes);
            if (currentTableAttributes != null) {
                currentTableAttributes.put(ATTR_CLASS, new ArrayList<>(classes));
            }
        } else {
            Object value = readAttributeValue(valInfo);
            if (currentTableAttributes != null && value != null) {
                currentTableAttributes.put(key, value);
            }
        }
    }

    // =====================================================================
    //  Character string (NA length -1 reads as empty)
    // =====================================================================

    private String readCharacterString() throws IOException {
        int length = rInput.readInt32();
        // NA (-1) reads as an empty string. Other negative lengths cannot be valid and fail the
        // parse.
        if (length == -1) return "";
        if (length < 0) throw new RDataException(RDataException.ErrorCode.PARSE, "Negative string length: " + length);
        if (isAscii) {
            return readAsciiString(length);
        } else if (length == 0) {
            return "";
        } else {
            byte[] raw = rInput.readBytes(length);
            return decodeString(raw);
        }
    }

    // =====================================================================
    //  Recursive discard (skip phase)
    // =====================================================================

    private void recursiveDiscard(SExpTypeInfo info) throws IOException {
        // Walks one S-expression and builds nothing, consuming exactly its bytes. Symbols and
        // environments still enter the atom table so that later reference indices stay correct.
        switch (info.type) {
            // These types carry a single child. For a SYMBOL that child is the name string, which
            // the CHARACTER_STRING case registers.
            case SExpType.SYMBOL, SExpType.PSEUDO_PERSIST, SExpType.PSEUDO_PACKAGE,
                    SExpType.PSEUDO_NAMESPACE -> { // one nested child
                SExpTypeInfo child = readSExpTypeHeader();
                recursiveDiscard(child);
            }
            case SExpType.PAIRLIST -> discardPairlist(info);
            // optional attributes and tag, then car and cdr
            case SExpType.CLOSURE, SExpType.PROMISE, SExpType.LANGUAGE_OBJECT, SExpType.DOT_DOT_DOT -> {
                // Attributes and tag are present only when their flags are set, and must be read
                // before the two mandatory children.
                if (info.attributes) {
                    SExpTypeInfo child = readSExpTypeHeader();
                    recursiveDiscard(child);
                }
                if (info.tag) {
                    SExpTypeInfo child = readSExpTypeHeader();
                    recursiveDiscard(child);
                }
                SExpTypeInfo car = readSExpTypeHeader();
                recursiveDiscard(car);
                SExpTypeInfo cdr = readSExpTypeHeader();
                recursiveDiscard(cdr);
            }
            case SExpType.ENVIRONMENT -> { // flag followed by four children
                readInt32();
                atomTable.add(""); // an environment takes a reference index, as symbols do
                for (int i = 0; i < 4; i++) {
                    SExpTypeInfo child = readSExpTypeHeader();
                    recursiveDiscard(child);
                }
            }
            // Built-in function names are read but not registered, because they take no reference
            // index.
            case SExpType.SPECIAL_FUNCTION, SExpType.BUILTIN_FUNCTION -> discardCharacterString(false);
            // A string reached here is usually a symbol's name, so it gets an atom index. Strings
            // inside character vectors go through discardCharacterString(false) instead.
            case SExpType.CHARACTER_STRING -> discardCharacterString(true);
            case SExpType.LOGICAL_VECTOR, SExpType.INTEGER_VECTOR -> discardVector(info, 4);
            case SExpType.REAL_VECTOR -> discardVector(info, 8);
            case SExpType.COMPLEX_VECTOR -> discardVector(info, 16);
            case SExpType.CHARACTER_VECTOR, SExpType.GENERIC_VECTOR, SExpType.EXPRESSION_VECTOR -> {
                // The count is followed by that many child headers and payloads. Character vector
                // elements must be CHARACTER_STRING and are not registered as atoms.
                int length = readInt32();
                for (int i = 0; i < length; i++) {
                    SExpTypeInfo child = readSExpTypeHeader();
                    if (info.type == SExpType.CHARACTER_VECTOR) {
                        if (child.type != SExpType.CHARACTER_STRING) {
                            throw new RDataException(RDataException.ErrorCode.PARSE, "Expected CHARACTER_STRING in CHARACTER_VECTOR");
                        }
                        discardCharacterString(false);
                    } else {
                        recursiveDiscard(child);
                    }
                }
                if (info.attributes) readAttributes(null);
            }
            case SExpType.EXTERNAL_POINTER -> {
                // An external pointer is followed by two child objects, which are walked in order.
                SExpTypeInfo prot = readSExpTypeHeader();
                recursiveDiscard(prot);
                SExpTypeInfo tag = readSExpTypeHeader();
                recursiveDiscard(tag);
            }
            case SExpType.RAW_VECTOR -> discardVector(info, 1);
            case SExpType.PSEUDO_ALTREP -> {
                // ALTREP is walked as three parts: info, state and attributes. The state is often
                // a chain of pairlist cells, which is followed element by element before its final
                // tail is walked.
                SExpTypeInfo child = readSExpTypeHeader(); // info
                recursiveDiscard(child);
                child = readSExpTypeHeader(); // state, often a dotted pair
                while (child.type == SExpType.PAIRLIST) {
                    recursiveDiscard(readSExpTypeHeader());
                    child = readSExpTypeHeader();
                }
                recursiveDiscard(child);
                child = readSExpTypeHeader(); // attrib
                recursiveDiscard(child);
            }
            case SExpType.PSEUDO_BASE_ENVIRONMENT, SExpType.PSEUDO_EMPTY_ENVIRONMENT, SExpType.PSEUDO_BASE_NAMESPACE,
                    SExpType.PSEUDO_MISSING_ARGUMENT, SExpType.PSEUDO_UNBOUND_VALUE,
                    SExpType.PSEUDO_GLOBAL_ENVIRONMENT, SExpType.PSEUDO_NIL, SExpType.PSEUDO_REF -> {
                // no payload
            }
            default -> {
                fireError("Unhandled S-Expression type: " + info.type);
                throw new RDataException(RDataException.ErrorCode.UNSUPPORTED_S_EXPRESSION,
                    "Unhandled S-Expression type: " + info.type);
            }
        }
    }

    /**
     * Empty strings, including NA, which readCharacterString returns as "", never create an atom
     * entry.
     */
    private void discardCharacterString(boolean addToTable) throws IOException {
        String key = readCharacterString();
        if (key != null && !key.isEmpty() && addToTable) {
            atomTable.add(key);
        }
    }

    /**
     * Each cell's tag was already handled by readSExpTypeHeader, so each step reads the value and
     * then the next cell's header. Only NIL may end the chain.
     */
    private void discardPairlist(SExpTypeInfo info) throws IOException {
        while (true) {
            switch (info.type) {
                case SExpType.PAIRLIST -> {
                    SExpTypeInfo valInfo = readSExpTypeHeader();
                    recursiveDiscard(valInfo);
                    info = readSExpTypeHeader();
                }
                case SExpType.PSEUDO_NIL -> { return; }
                default -> throw new RDataException(RDataException.ErrorCode.PARSE, "Unexpected type in pairlist: " + info.type);
            }
        }
    }

    private void discardVector(SExpTypeInfo info, int elemSize) throws IOException {
        int length = readLength();
        if (length > 0) {
            if (elemSize == 4) {
                rInput.skipIntElements(length);
            } else if (elemSize == 8 || elemSize == 16) {
                rInput.skipDoubleElements(elemSize == 16 ? length * 2 : length);
            } else {
                // Raw vectors are skipped byte by byte, with the total computed as a long.
                rInput.skipBytes((long) length * elemSize);
            }
        }
        if (info.attributes) {
            // The attribute pairlist is walked as one child, and discardPairlist follows it to its
            // NIL.
            SExpTypeInfo attrInfo = readSExpTypeHeader();
            recursiveDiscard(attrInfo);
        }
    }

    // =====================================================================
    //  Helpers
    // =====================================================================

    private int readInt32() throws IOException {
        return rInput.readInt32();
    }

    private double readDouble() throws IOException {
        return rInput.readDouble();
    }

    private int readLength() throws IOException {
        return rInput.readLength();
    }

    private void skipBytes(long count) throws IOException {
        rInput.skipBytes(count);
    }

    /** R's NA, unlike other NaNs, carries 1954 in its low word. */
    private static boolean isRealNA(double value) {
        // The cast to int keeps the low 32 bits. A Java NaN such as Double.NaN has a different low
        // word, so it is not treated as NA.
        return Double.isNaN(value) && (int) Double.doubleToRawLongBits(value) == 1954;
    }

    /** Each unescaped char of an ASCII string is a byte in the native encoding, decoded as in a binary file. */
    private String readAsciiString(int length) throws IOException {
        // ISO-8859-1 maps each char 0-255 to the byte of the same value. For example, char 0xE9
        // becomes byte 0xE9, which is then decoded with the native charset or as UTF-8.
        String unescaped = ((RDataAsciiInput) rInput).readStringContent(length);
        return decodeString(unescaped.getBytes(StandardCharsets.ISO_8859_1));
    }

    private String decodeString(byte[] raw) {
        if (converter != null) {
            try {
                // A decoder from newDecoder reports malformed input as an exception, and the catch
                // then falls back to UTF-8. reset in finally clears the decoder's internal state
                // so that the next string starts clean.
                return converter.decode(ByteBuffer.wrap(raw)).toString();
            } catch (Exception e) {
                return new String(raw, StandardCharsets.UTF_8); // fallback if charset conversion fails
            } finally {
                converter.reset();
            }
        }
        return new String(raw, StandardCharsets.UTF_8);
    }

    // =====================================================================
    //  Firing events
    // =====================================================================

    private void fireTableHandler(@Nullable String name) throws RDataException {
        // The listener can veto a table before any state changes. Only materialized mode opens a
        // named RDataTable.
        if (listener != null && !listener.onTable(name)) {
            throw new RDataException(RDataException.ErrorCode.USER_ABORT, "Aborted by listener");
        }
        currentTableName = name;
        if (result != null) {
            currentTable = new RDataTable(name);
        }
    }

    /**
     * Creates and populates a data column, applies pending attributes, adds it to the
     * current table and fires the column callback.
     * <p>
     * In metadata-only mode no data arrays are set.
     */
    private void fireColumnData(@Nullable String name, RDataType type, @Nullable Object data, int length)
            throws RDataException {
        RDataColumn column = new RDataColumn(name, type, length);

        // A null data value becomes a zero-filled array of the stated length. For example, a
        // zero-length vector, whose data stays null, gets an empty array.
        if (!metadataOnly) {
            switch (type) {
                case REAL -> column.setRealValues(data instanceof double[] d ? d : new double[length]);
                case INT32 -> {
                    column.setIntValues(data instanceof int[] i ? i : new int[length]);
                    // Pending factor levels attach only to an INT32 column and are cleared so that
                    // they cannot reach a later column.
                    if (currentValueLabels != null) {
                        column.setFactorLevels(currentValueLabels);
                        currentValueLabels = null;
                    }
                }
                case LOGICAL -> column.setLogicalValues(data instanceof int[] i ? i : new int[length]);
                case STRING -> column.setStringValues(data instanceof String[] s ? s : new String[length]);
                case TIMESTAMP -> column.setTimestampValues(data instanceof double[] d ? d : new double[length]);
                case DATE -> column.setDateValues(data instanceof double[] d ? d : new double[length]);
                case COMPLEX -> {
                    // Packed pairs are split by index. For example, [1, 2, 3, 4] with length 2
                    // gives re [1, 3] and im [2, 4].
                    if (data instanceof double[] packed) {
                        double[] re = new double[length];
                        double[] im = new double[length];
                        for (int j = 0; j < length; j++) {
                            re[j] = packed[j * 2];
                            im[j] = packed[j * 2 + 1];
                        }
                        column.setComplexValues(re, im);
                    } else {
                        column.setComplexValues(new double[length], new double[length]);
                    }
                }
                default -> { }
            }
        } else if (currentValueLabels != null && type == RDataType.INT32) {
            column.setFactorLevels(currentValueLabels);
            currentValueLabels = null;
        }

        // Apply pending attributes to the column
        if (currentAttributes != null && !currentAttributes.isEmpty()) {
            // The pending map is handed over as a whole. A single-string label attribute also
            // becomes the column label.
            column.setAttributes(currentAttributes);
            Object labelVal = currentAttributes.get("label");
            if (labelVal instanceof String s) column.setLabel(s);
            currentAttributes = null;
        }

        // Add column to current table (null for non-table vectors)
        if (currentTable != null) {
            // With no open table, as for a top-level vector in streaming mode, the column reaches
            // the caller only through onColumn.
            currentTable.addColumn(column);
        }

        // Fire callback with the enclosing table's name
        if (listener != null && !listener.onColumn(currentTableName, column)) {
            throw new RDataException(RDataException.ErrorCode.USER_ABORT, "Aborted by listener");
        }
    }

    private void fireError(String message) {
        // Errors are only reported through the listener, so nothing is delivered in the
        // materialized or object modes.
        if (listener != null) listener.onError(message);
    }
}
