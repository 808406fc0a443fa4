/*
 * Checks that a matrix or array reads as a single column whose values stay in storage order, with
 * dim and dimnames kept as attributes. It also checks that a listener receives each dimension
 * vector followed by its dimension names.
 */
package net.ralsania.jrdata;

import static net.ralsania.jrdata.JRDataTest.fixture;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralsania.jrdata.handler.RDataListener;
import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataResult;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

/**
 * Matrices and arrays: m is matrix(1:6, 2) with dimnames, a is array(1:8, c(2, 2, 2)).
 */
class MatrixTest {

    @Test
    void readsMatrixAsOneColumnWithDimensions() throws IOException {
        RDataResult result = JRData.read(fixture("matrix.rda"));
        RDataColumn m = result.getTable("m").getColumn(0);
        // The values keep R's column-major order, so matrix(1:6, 2) stores 1, 2 in its first
        // column.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, m.getIntValues());
        assertArrayEquals(new int[] {2, 3}, (int[]) m.getAttribute("dim"));
        // dimnames is a list holding one list of names per dimension, row names first.
        assertEquals(List.of(List.of("r1", "r2"), List.of("A", "B", "C")), m.getAttribute("dimnames"));
        assertArrayEquals(new int[] {2, 2, 2}, (int[]) result.getTable("a").getColumn(0).getAttribute("dim"));

        List<String> events = new ArrayList<>();
        // The anonymous listener overrides only these two callbacks, so RDataListener must supply
        // defaults for the rest.
        JRData.read(fixture("matrix.rda"), new RDataListener() {
            @Override
            public boolean onDimension(int[] dims) {
                return events.add("dim " + Arrays.toString(dims));
            }

            @Override
            public boolean onDimensionName(@Nullable String name, int index) {
                return events.add(index + " " + name);
            }
        });
        // The row names r1 and r2 come before the column names, each indexed from 0, and a has no
        // dimnames, so it sends only its dim.
        assertEquals(List.of("dim [2, 3]", "0 r1", "1 r2", "0 A", "1 B", "2 C", "dim [2, 2, 2]"), events);
    }
}
