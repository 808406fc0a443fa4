/*
 * Checks that compact ALTREP vectors come back as plain expanded values. It covers whole-file
 * table reads, metadata-only reads, single-table reads by name and by offset, and object-tree
 * reads, including ALTREP vectors nested inside a list.
 */
package net.ralsania.jrdata;

import static net.ralsania.jrdata.JRDataTest.fixture;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataResult;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;
import net.ralsania.jrdata.model.RObject;

import org.junit.jupiter.api.Test;

/**
 * ALTREP vectors as R writes them: 1:n (compact_intseq), sort() (wrap_real) and as.character() of
 * numbers (deferred_string).
 */
class AltrepTest {

    /**
     * Reads the whole file and returns column 0 of its first table, because a vector saved on its
     * own reads as a one-column table.
     */
    private static RDataColumn column(String file) throws IOException {
        return JRData.read(fixture(file)).getFirstTable().getColumn(0);
    }

    @Test
    void readsAltrepVectorsAsTables() throws IOException {
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, column("intseq.rds").getIntValues());
        assertArrayEquals(new double[] {1.5, 2.5, 3.5}, column("wrap_real.rds").getRealValues());
        // Deferred strings hold R's text for each number, so 1e5 reads as "1e+05", and an NA
        // element reads as null.
        assertArrayEquals(new String[] {"1.5", "1e+05", "1e+15", "0.1", null}, column("deferred_real.rds").getStringValues());
        assertArrayEquals(new String[] {"1", null, "3"}, column("deferred_int.rds").getStringValues());

        RDataTable meta = JRData.readMetadata(fixture("deferred.rda")).getTable("d");
        assertEquals(List.of(RDataType.STRING, RDataType.REAL), meta.getColumns().stream().map(RDataColumn::getType).toList());
        assertEquals("s", meta.getColumn(0).getName());
        assertEquals(2, meta.getColumn(0).getRowCount());
        // A metadata read keeps the column types, names and row counts but leaves the values null.
        assertNull(meta.getColumn(0).getStringValues());

        // The by-name read and the read at the stream offset taken from the metadata pass must
        // both give the same full values.
        for (RDataResult one : List.of(JRData.readTable(fixture("deferred.rda"), "d"),
                JRData.readTable(fixture("deferred.rda"), meta.getStreamOffset()))) {
            RDataTable d = one.getTable("d");
            assertArrayEquals(new String[] {"10.5", "2e+05"}, d.getColumn("s").getStringValues());
            assertArrayEquals(new double[] {1.5, 2.5}, d.getColumn("n").getRealValues());
        }
    }

    @Test
    void readsAltrepVectorsAsObjects() throws IOException {
        // Each expanded vector must equal a record built from plain arrays, with the NA string as
        // a null list element.
        assertEquals(new RObject.RInts(new int[] {1, 2, 3, 4, 5}), JRData.readObject(fixture("intseq.rds")));
        assertEquals(new RObject.RReals(new double[] {1.5, 2.5, 3.5}), JRData.readObject(fixture("wrap_real.rds")));
        assertEquals(new RObject.RStrings(Arrays.asList("1.5", "1e+05", "1e+15", "0.1", null)),
                JRData.readObject(fixture("deferred_real.rds")));
        assertEquals(new RObject.RStrings(Arrays.asList("1", null, "3")), JRData.readObject(fixture("deferred_int.rds")));
        // ALTREP vectors inside a list are expanded as well, and a length-one real comes back as
        // the scalar RReal.
        RObject.RList list = (RObject.RList) JRData.readObject(fixture("altrep_list.rds"));
        assertEquals(new RObject.RReal(1.5), list.get("a"));
        assertEquals(new RObject.RInts(new int[] {1, 2, 3}), list.get("c"));
    }
}
