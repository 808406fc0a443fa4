/*
 * Records every listener callback while a file is read and checks their exact order. It also
 * checks that a false return from onTable aborts the read, and that an unsupported file reports
 * onError before the exception is thrown.
 */
package net.ralsania.jrdata;

import static net.ralsania.jrdata.JRDataTest.fixture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ralsania.jrdata.error.RDataException;
import net.ralsania.jrdata.handler.RDataListener;
import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataHeader;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

/**
 * Streaming callbacks, in file order.
 */
class ListenerTest {

    /** Writes down every callback; onTable answers with the flag. */
    private static class Recorder implements RDataListener {
        /**
         * Events are appended as plain strings, so one list comparison checks both the content and
         * the order.
         */
        final List<String> events = new ArrayList<>();
        boolean continueTables = true;

        /**
         * Each handler returns the result of ArrayList.add, which is always true, so recording
         * never stops the read.
         */
        @Override public boolean onHeader(RDataHeader header) { return events.add("header " + header.getFormatVersion()); }
        /**
         * Only onTable returns the flag, which lets a test stop the read at the first table.
         */
        @Override public boolean onTable(@Nullable String name) { events.add("table " + name); return continueTables; }
        @Override public boolean onColumn(@Nullable String name, RDataColumn column) {
            return events.add("column " + name + " " + column.getType() + " " + column.getRowCount());
        }
        @Override public boolean onColumnName(@Nullable String name, int index) { return events.add("name " + index + " " + name); }
        @Override public boolean onRowName(@Nullable String name, int index) { return events.add("row " + index + " " + name); }
        @Override public boolean onTextValue(@Nullable String value, int index) { return events.add("text " + index + " " + value); }
        @Override public boolean onValueLabel(@Nullable String label, int index) { return events.add("level " + index + " " + label); }
        /**
         * onError returns nothing, so it can only record the message and cannot change the
         * outcome.
         */
        @Override public void onError(String message) { events.add("error " + message); }
    }

    @Test
    void streamsEveryCallbackInFileOrder() throws IOException {
        Recorder recorder = new Recorder();
        JRData.read(fixture("workspace.rda"), recorder);
        // Each column's text values and factor levels are streamed before that column's event, and
        // names and row names come only after all the columns.
        assertEquals(List.of("header 3", "table df",
                "column df INT32 3", "column df REAL 3",
                "text 0 h\u00e9llo", "text 1 null", "text 2 tab\there \"q\" \\", "column df STRING 3",
                "column df LOGICAL 3", "level 0 hi", "level 1 lo", "column df INT32 3",
                "column df DATE 3", "column df TIMESTAMP 3", "column df COMPLEX 3",
                "name 0 id", "name 1 x", "name 2 s", "name 3 b", "name 4 f", "name 5 d", "name 6 t", "name 7 z",
                "row 0 r1", "row 1 r2", "row 2 r3",
                "table v", "text 0 alpha", "text 1 null", "column v STRING 2"), recorder.events);

        Recorder stopper = new Recorder();
        stopper.continueTables = false;
        // A false return from onTable ends the read with USER_ABORT before any column is reported.
        RDataException abort = assertThrows(RDataException.class, () -> JRData.read(fixture("workspace.rda"), stopper));
        assertEquals(RDataException.ErrorCode.USER_ABORT, abort.getErrorCode());
        assertEquals(List.of("header 3", "table df"), stopper.events);

        Recorder failing = new Recorder();
        RDataException unsupported = assertThrows(RDataException.class, () -> JRData.read(fixture("realseq.rds"), failing));
        assertEquals(RDataException.ErrorCode.UNSUPPORTED_STORAGE_CLASS, unsupported.getErrorCode());
        // The table name is null because an .rds holds one unnamed object, and onError gets the
        // message before the exception is thrown.
        assertEquals(List.of("header 3", "table null", "error Unrecognized ALTREP class: compact_realseq"), failing.events);
    }
}
