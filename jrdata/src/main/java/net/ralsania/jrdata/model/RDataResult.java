/*
 * Collects the output of one parse: a header, which stays null until setHeader is called, and
 * tables in the order they were added.
 */
package net.ralsania.jrdata.model;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class RDataResult {

    private @Nullable RDataHeader header;
    /**
     * getTables returns this list itself rather than a copy, so callers can add or remove entries
     * directly.
     */
    private final List<RDataTable> tables = new ArrayList<>();

    public @Nullable RDataHeader getHeader() {
        return header;
    }

    public void setHeader(RDataHeader header) {
        this.header = header;
    }

    public void addTable(RDataTable table) {
        tables.add(table);
    }

    public List<RDataTable> getTables() {
        return tables;
    }

    public @Nullable RDataTable getFirstTable() {
        return tables.isEmpty() ? null : tables.get(0);
    }

    /**
     * Does nothing when the list is empty.
     */
    public void removeLastTable() {
        if (!tables.isEmpty()) tables.remove(tables.size() - 1);
    }

    /**
     * Linear scan that returns the first match, so duplicate names resolve to the earliest table.
     * A null name matches the first unnamed table.
     */
    public @Nullable RDataTable getTable(@Nullable String name) {
        for (RDataTable table : tables) {
            if (name == null ? table.getName() == null : name.equals(table.getName())) {
                return table;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "RDataResult{" +
               "header=" + header +
               ", tables=" + tables.size() +
               '}';
    }
}
