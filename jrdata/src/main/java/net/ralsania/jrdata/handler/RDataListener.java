package net.ralsania.jrdata.handler;

import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataHeader;

import org.jspecify.annotations.Nullable;

/**
 * Streaming callback interface for R data file parsing.
 * <p>
 * Implement this interface and pass it to
 * {@link net.ralsania.jrdata.reader.RDataReader#parse(java.nio.file.Path, RDataListener)}
 * to receive data incrementally (SAX-style) instead of materializing the entire
 * result in memory (DOM-style).
 *
 * <p>All methods have default implementations that return {@code true} or do
 * nothing, so callers can override only the events they care about.
 */
public interface RDataListener {

    /**
     * Called after the file header has been parsed.
     *
     * @param header metadata from the file header
     * @return {@code true} to continue
     */
    default boolean onHeader(RDataHeader header) {
        // The default keeps parsing. Override it to inspect versions and compression before any
        // data arrives.
        return true;
    }

    /**
     * Called when a new top-level table (data.frame) begins.
     *
     * @param name table name, or {@code null} for unnamed tables
     * @return {@code true} to continue
     */
    default boolean onTable(@Nullable String name) {
        // The name is null for unnamed tables, so compare with "wanted".equals(name) rather than
        // name.equals.
        return true;
    }

    /**
     * Called when a fully-populated column is ready.
     *
     * @param name   enclosing table name (may be null for unnamed tables)
     * @param column the completed column
     * @return {@code true} to continue
     */
    default boolean onColumn(@Nullable String name, RDataColumn column) {
        // Called only once the column's values are complete. The name passed here is the enclosing
        // table's, not the column's.
        return true;
    }

    /**
     * Called for each column name from the file.
     *
     * @param name  column name, or {@code null}
     * @param index column index
     * @return {@code true} to continue
     */
    default boolean onColumnName(@Nullable String name, int index) {
        // The index gives the position, so null names can still be matched to columns.
        return true;
    }

    /**
     * Called for each row name from the file.
     */
    default boolean onRowName(@Nullable String name, int index) {
        return true;
    }

    /**
     * Called for each text-string value from the file.
     */
    default boolean onTextValue(@Nullable String value, int index) {
        return true;
    }

    /**
     * Called for each factor-level label from the file.
     */
    default boolean onValueLabel(@Nullable String label, int index) {
        return true;
    }

    /**
     * Called with the table dimensions.
     */
    default boolean onDimension(int[] dims) {
        return true;
    }

    /**
     * Called for each dimension name from the file.
     */
    default boolean onDimensionName(@Nullable String name, int index) {
        return true;
    }

    /**
     * Called when parsing hits an error.
     * <p>
     * The default implementation is a no-op.
     *
     * @param message human-readable error message
     */
    default void onError(String message) {
    }
}
