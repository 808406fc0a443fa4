/*
 * Holds one parsed table as an ordered column list with a name index kept beside it, plus row
 * names, column names, a label, attributes and the byte offset where its data starts. addColumn
 * and setColumnNames keep the index in step with the columns. Only named columns ever enter the
 * index. The row count is not stored but read from the first column.
 */
package net.ralsania.jrdata.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class RDataTable {

    private final @Nullable String name;
    private final List<RDataColumn> columns = new ArrayList<>();
    /**
     * A later column with a repeated name replaces the earlier entry, so getColumn(String) finds
     * the last one added under that name.
     */
    private final Map<String, RDataColumn> columnsByName = new LinkedHashMap<>();
    private @Nullable List<@Nullable String> rowNames;
    private @Nullable List<@Nullable String> columnNames;
    private @Nullable String label;
    private @Nullable Map<String, Object> attributes;

    // Stream offset — byte position where this table's data begins
    private long streamOffset = -1;

    public RDataTable(@Nullable String name) {
        this.name = name;
    }

    public @Nullable String getName() {
        return name;
    }

    public void addColumn(RDataColumn column) {
        columns.add(column);
        String colName = column.getName();
        if (colName != null)
            columnsByName.put(colName, column);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getColumnCount() - 1.
     */
    public RDataColumn getColumn(int index) {
        return columns.get(index);
    }

    public @Nullable RDataColumn getColumn(String name) {
        return columnsByName.get(name);
    }

    public List<RDataColumn> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Returns 0 for a table with no columns; otherwise it returns the first column's count without
     * checking that the other columns agree.
     */
    public int getRowCount() {
        return columns.isEmpty() ? 0 : columns.get(0).getRowCount();
    }

    public @Nullable List<@Nullable String> getRowNames() {
        return rowNames;
    }

    public void setRowNames(@Nullable List<@Nullable String> rowNames) {
        this.rowNames = rowNames;
    }

    public @Nullable List<@Nullable String> getColumnNames() {
        return columnNames;
    }

    /**
     * Suppose the columns are one named x and one unnamed, and the names given are [a, ""]. The
     * first column becomes a, and the second stays unnamed because empty names are skipped. The
     * index ends as {a}, so a lookup of x now finds nothing. Names beyond the column count stay in
     * the stored list but rename nothing.
     */
    public void setColumnNames(@Nullable List<@Nullable String> columnNames) {
        this.columnNames = columnNames;
        // Propagate names to columns
        columnsByName.clear();
        if (columnNames != null) {
            for (int i = 0; i < Math.min(columnNames.size(), columns.size()); i++) {
                @Nullable String colName = columnNames.get(i);
                RDataColumn col = columns.get(i);
                if (colName != null && !colName.isEmpty()) {
                    col.setName(colName);
                }
            }
        }
        // Every named column, renamed or not, stays in the lookup
        for (RDataColumn col : columns) {
            @Nullable String colName = col.getName();
            if (colName != null) columnsByName.put(colName, col);
        }
    }

    /**
     * -1 until setStreamOffset records a position.
     */
    public long getStreamOffset() {
        return streamOffset;
    }

    public void setStreamOffset(long offset) {
        this.streamOffset = offset;
    }

    public @Nullable String getLabel() {
        return label;
    }

    public void setLabel(@Nullable String label) {
        this.label = label;
    }

    /**
     * Read-only view, or an empty map while no attributes are set.
     */
    public Map<String, Object> getAttributes() {
        return attributes != null ? Collections.unmodifiableMap(attributes) : Collections.emptyMap();
    }

    public @Nullable Object getAttribute(String name) {
        return attributes != null ? attributes.get(name) : null;
    }

    public void setAttributes(@Nullable Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * The map created here keeps insertion order.
     */
    public void putAttribute(String key, Object value) {
        if (this.attributes == null)
            this.attributes = new LinkedHashMap<>();
        this.attributes.put(key, value);
    }

    @Override
    public String toString() {
        return "RDataTable{" +
               "name='" + name + '\'' +
               ", columns=" + columns.size() +
               ", rows=" + getRowCount() +
               (label != null ? ", label='" + label + '\'' : "") +
               (attributes != null ? ", attrs=" + attributes.keySet() : "") +
               '}';
    }
}
