package net.ralsania.jrdata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import net.ralsania.jrdata.handler.RDataListener;
import net.ralsania.jrdata.model.RDataResult;
import net.ralsania.jrdata.model.RObject;
import net.ralsania.jrdata.reader.RDataReader;

import org.jspecify.annotations.Nullable;

/**
 * Convenience facade for the most common R data file operations.
 * <p>
 * All static methods delegate to a new {@link RDataReader} instance per call.
 */
public final class JRData {

    /**
     * Private so this holder of static shortcuts cannot be instantiated.
     */
    private JRData() {}

    /**
     * Read a file and return all data.
     *
     * <pre>{@code
     * RDataResult result = JRData.read(Path.of("sales.RData"));
     * RDataColumn temp = result.getFirstTable().getColumn("temperature");
     * }</pre>
     *
     * @param path path to the .RData file
     * @return the parsed data
     * @throws IOException on file I/O errors
     */
    public static RDataResult read(Path path) throws IOException {
        // Each call builds its own reader, so no parser state carries over from one call to the
        // next.
        return new RDataReader().parse(path);
    }

    /**
     * Read from an input stream and return all data.
     *
     * @param input the input stream
     * @return the parsed data
     * @throws IOException on I/O errors
     */
    public static RDataResult read(InputStream input) throws IOException {
        // This method does not close the stream itself.
        return new RDataReader().parse(input);
    }

    /**
     * Read a file using streaming (SAX-style) callbacks.
     *
     * <pre>{@code
     * JRData.read(Path.of("huge.RData"), new RDataListener() {
     *     public boolean onTable(String name) { return "wanted".equals(name); }
     *     public boolean onColumn(String table, RDataColumn col) {
     *         process(col);
     *         return false;
     *     }
     * });
     * }</pre>
     */
    public static void read(Path path, RDataListener listener) throws IOException {
        // Results arrive only through the listener callbacks; nothing is returned.
        new RDataReader().parse(path, listener);
    }

    /**
     * Read from an input stream using streaming callbacks.
     */
    public static void read(InputStream input, RDataListener listener) throws IOException {
        new RDataReader().parse(input, listener);
    }

    // ── Metadata-only parsing ───────────────────────────────────────

    /**
     * Read only table metadata (names, dimensions, column names).
     * Use {@link #readTable(Path, long)} to read a specific table.
     */
    public static RDataResult readMetadata(Path path) throws IOException {
        // A cheaper first pass: the returned tables supply the offsets that readTable(Path, long)
        // expects.
        return new RDataReader().parseMetadata(path);
    }

    /**
     * Read only table metadata from an input stream.
     */
    public static RDataResult readMetadata(InputStream input) throws IOException {
        return new RDataReader().parseMetadata(input);
    }

    // ── Deferred parsing ────────────────────────────────────────────

    /**
     * Read a single table at a specific byte offset.
     *
     * <pre>{@code
     * // Metadata-only parse to locate the table
     * RDataResult meta = JRData.readMetadata(Path.of("sales.RData"));
     * long off = meta.getTables().get(2).getStreamOffset();
     * RDataResult detail = JRData.readTable(Path.of("sales.RData"), off);
     * }</pre>
     *
     * @param path the .RData file
     * @param offset byte offset of the table (from {@code RDataTable#getStreamOffset()})
     */
    public static RDataResult readTable(Path path, long offset) throws IOException {
        // The offset should come from a metadata parse of the same file. An unset offset is -1 in
        // RDataTable.
        return new RDataReader().parseTable(path, offset);
    }

    /**
     * Read a single table from an input stream at a specific byte offset.
     */
    public static RDataResult readTable(InputStream input, long offset) throws IOException {
        // The same offset rule applies as in the Path form.
        return new RDataReader().parseTable(input, offset);
    }

    // ── Name-based parsing ──────────────────────────────────────────

    /**
     * Read a specific table by name.
     */
    public static RDataResult readTable(Path path, String tableName) throws IOException {
        return new RDataReader().parseTable(path, tableName);
    }

    /**
     * Read a specific table by name from an input stream.
     */
    public static RDataResult readTable(InputStream input, String tableName) throws IOException {
        return new RDataReader().parseTable(input, tableName);
    }

    // ── RObject parsing ─────────────────────────────────────────────

    /**
     * Parse an RDS file (single R object serialization) and return the parsed
     * {@link RObject}.
     *
     * <pre>{@code
     * RObject obj = JRData.readObject(Path.of("data.rds"));
     * if (obj instanceof RObject.RReals r) {
     *     double mean = mean(r.values());
     * } else if (obj instanceof RObject.RList list) {
     *     System.out.println(list);
     * }
     * }</pre>
     *
     * @param path path to the .rds file
     * @return the parsed object, possibly null
     * @throws IOException on I/O errors
     */
    public static @Nullable RObject readObject(Path path) throws IOException {
        // The result type is nullable, so callers must check for null before pattern matching.
        return new RDataReader().parseObject(path);
    }

    /**
     * Parse an RDS from an input stream.
     */
    public static @Nullable RObject readObject(InputStream input) throws IOException {
        return new RDataReader().parseObject(input);
    }
}
