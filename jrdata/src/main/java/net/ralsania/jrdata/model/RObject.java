/*
 * Models a single deserialized value as one of a closed set of records: null; scalar and vector
 * strings, doubles, ints and logicals; and a list that may carry names and attributes. Because the
 * interface is sealed, a switch over RObject can be checked for exhaustiveness. Vector records
 * holding primitive arrays keep the array as given and compare contents in equals and hashCode.
 * The list-backed records copy their list inputs in their compact constructors.
 */
package net.ralsania.jrdata.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Sealed R object hierarchy for single-object RDS files.
 * Each variant carries its typed data directly — use pattern matching
 * on the result of {@link net.ralsania.jrdata.reader.RDataReader#parseObject}.
 */
public sealed interface RObject
        permits RObject.RNull,
                RObject.RString, RObject.RStrings,
                RObject.RReal, RObject.RReals,
                RObject.RInt, RObject.RInts,
                RObject.RLogical, RObject.RLogicals,
                RObject.RList {

    record RNull() implements RObject {
        @Override
        public String toString() {
            return "NULL";
        }
    }

    record RString(String value) implements RObject {
        @Override
        public String toString() {
            return "\"" + value + "\"";
        }
    }

    record RStrings(List<@Nullable String> values) implements RObject {
        /**
         * Copies through ArrayList rather than List.copyOf because entries may be null for NA, and
         * List.copyOf rejects nulls.
         */
        public RStrings {
            values = Collections.unmodifiableList(new ArrayList<>(values));
        }
        @Override
        public String toString() {
            // NA entries print bare and the others quoted, giving for example c("a", NA). An empty
            // vector gives c().
            return "c(" + values.stream().map(v -> v == null ? "NA" : "\"" + v + "\"").reduce((a,b) -> a + ", " + b).orElse("") + ")";
        }
    }

    record RReal(double value) implements RObject {
        @Override
        public String toString() {
            return Double.toString(value);
        }
    }

    record RReals(double[] values) implements RObject {
        /**
         * A record compares array components by reference by default, so equality and hashing go
         * through Arrays to compare contents. RInts and RLogicals do the same.
         */
        @Override public boolean equals(Object o) { return o instanceof RReals(double[] otherValues) && Arrays.equals(values, otherValues); }
        @Override public int hashCode() { return Arrays.hashCode(values); }
        @Override
        public String toString() {
            return "numeric[" + values.length + "]";
        }
    }

    record RInt(int value) implements RObject {
        @Override
        public String toString() {
            // Prints R's integer form, so 5 appears as 5L.
            return Integer.toString(value) + "L";
        }
    }

    record RInts(int[] values) implements RObject {
        @Override public boolean equals(Object o) { return o instanceof RInts(int[] otherValues) && Arrays.equals(values, otherValues); }
        @Override public int hashCode() { return Arrays.hashCode(values); }
        @Override
        public String toString() {
            return "integer[" + values.length + "]";
        }
    }

    /** Logical scalar — null means NA. */
    record RLogical(@Nullable Boolean value) implements RObject {
        @Override
        public String toString() {
            // Prints TRUE, FALSE or NA.
            return value == null ? "NA" : value.toString().toUpperCase(Locale.ROOT);
        }
    }

    record RLogicals(int[] values) implements RObject {
        @Override public boolean equals(Object o) { return o instanceof RLogicals(int[] otherValues) && Arrays.equals(values, otherValues); }
        @Override public int hashCode() { return Arrays.hashCode(values); }
        @Override
        public String toString() {
            return "logical[" + values.length + "]";
        }
    }

    record RList(List<RObject> elements, @Nullable List<String> names, Map<String, Object> attributes) implements RObject {
        public RList {
            // List.copyOf throws NullPointerException on null entries, so neither elements nor
            // names may contain null.
            elements = List.copyOf(elements);
            names = names != null ? List.copyOf(names) : null;
            // Attributes are wrapped, not copied, so later changes to the caller's map still show
            // through. A null map becomes an empty one.
            attributes = attributes != null ? Collections.unmodifiableMap(attributes) : Collections.emptyMap();
        }
        /** Returns the element with the given name, or null if not found. */
        public @Nullable RObject get(String name) {
            if (names == null) return null;
            // The first occurrence wins when names repeat.
            int idx = names.indexOf(name);
            return idx >= 0 ? elements.get(idx) : null;
        }
        /** Whether this list has named elements. */
        public boolean isNamed() { return names != null; }
        public int size() { return elements.size(); }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("list(");
            for (int i = 0; i < elements.size(); i++) {
                if (i > 0) sb.append(", ");
                // Elements beyond the end of a shorter names list print without a name.
                if (names != null && i < names.size()) sb.append(names.get(i)).append("=");
                sb.append(elements.get(i));
                // The check runs after appending, so output stops after index 5. Seven elements
                // print as list(e0, e1, e2, e3, e4, e5, ...).
                if (i > 4) { sb.append(", ..."); break; }
            }
            sb.append(")");
            return sb.toString();
        }
    }
}
