/*
 * Holds one column of parsed data. A fixed type and row count decide which typed array is filled,
 * and the typed accessors turn raw slots into Java values. Missing values follow two conventions:
 * Integer.MIN_VALUE in int-backed arrays and NaN in double-backed ones. TIMESTAMP, DATE and the
 * real part of COMPLEX share one double array, so the setter for any of them replaces what the
 * others stored. The NA checks and typed getters dereference their array with requireNonNull, so
 * calling one before the matching setter throws NullPointerException.
 */
package net.ralsania.jrdata.model;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class RDataColumn {

    private @Nullable String name;
    private final RDataType type;
    private final int rowCount;
    /**
     * Backs INT32 columns, including factors, whose slots hold 1-based level codes.
     */
    private int @Nullable [] intValues;
    private double @Nullable [] realValues;
    /**
     * Imaginary parts for COMPLEX, index-aligned with realValues, which holds the real parts.
     */
    private double @Nullable [] complexImaginary;
    private int @Nullable [] logicalValues;
    private @Nullable String @Nullable [] stringValues;
    /**
     * Stored as passed in, and getFactorLevels returns a read-only view, so later changes to the
     * caller's list still show through.
     */
    private @Nullable List<@Nullable String> factorLevels;
    private @Nullable String label;
    /**
     * Null until setAttributes or the first putAttribute call creates it.
     */
    private @Nullable Map<String, Object> attributes;

    public RDataColumn(@Nullable String name, RDataType type, int rowCount) {
        this.name = name;
        this.type = type;
        this.rowCount = rowCount;
    }

    // ── Common ──────────────────────────────────────────────────────

    public @Nullable String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public RDataType getType() {
        return type;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * A factor needs INT32 storage and at least one level. An INT32 column with an absent or empty
     * level list counts as a plain integer column.
     */
    public boolean isFactor() {
        return type == RDataType.INT32 && factorLevels != null && !factorLevels.isEmpty();
    }

    // ── REAL ────────────────────────────────────────────────────────

    public double @Nullable [] getRealValues() {
        return realValues;
    }

    public void setRealValues(double[] values) {
        this.realValues = values;
    }

    /**
     * Any NaN counts as NA here, so a NaN produced by arithmetic cannot be told apart from a
     * missing value.
     */
    public boolean isRealNA(int index) {
        return Double.isNaN(Objects.requireNonNull(realValues)[index]);
    }

    // ── INT32 ───────────────────────────────────────────────────────

    public int @Nullable [] getIntValues() {
        return intValues;
    }

    public void setIntValues(int[] values) {
        this.intValues = values;
    }

    public boolean isIntNA(int index) {
        return Objects.requireNonNull(intValues)[index] == Integer.MIN_VALUE;
    }

    // ── LOGICAL ─────────────────────────────────────────────────────

    public int @Nullable [] getLogicalValues() {
        return logicalValues;
    }

    public void setLogicalValues(int[] values) {
        this.logicalValues = values;
    }

    /** Returns null for NA (Integer.MIN_VALUE), true for non-zero, false for 0. */
    public @Nullable Boolean getLogical(int index) {
        int val = Objects.requireNonNull(logicalValues)[index];
        if (val == Integer.MIN_VALUE) return null;
        return val != 0;
    }

    // ── STRING ──────────────────────────────────────────────────────

    public @Nullable String @Nullable [] getStringValues() {
        return stringValues;
    }

    public void setStringValues(@Nullable String[] values) {
        this.stringValues = values;
    }

    // ── TIMESTAMP ───────────────────────────────────────────────────

    public double @Nullable [] getTimestampValues() {
        return getRealValues();
    }

    public void setTimestampValues(double[] values) {
        setRealValues(values);
    }

    /** Returns null for NA (NaN), java.time.Instant otherwise. */
    public @Nullable Instant getTimestamp(int index) {
        double[] rv = Objects.requireNonNull(realValues);
        if (Double.isNaN(rv[index])) return null;
        // The cast truncates toward zero, so the fraction keeps the value's sign. For example,
        // 1.25 gives 1 s plus 250000000 ns, and -1.5 gives -1 s plus -500000000 ns, which
        // ofEpochSecond normalises to 1.5 s before the epoch.
        long seconds = (long) rv[index];
        long nanos = (long) ((rv[index] - seconds) * 1_000_000_000);
        return Instant.ofEpochSecond(seconds, nanos);
    }

    // ── DATE ────────────────────────────────────────────────────────

    public double @Nullable [] getDateValues() {
        return getRealValues();
    }

    public void setDateValues(double[] values) {
        setRealValues(values);
    }

    /** Returns null for NA (NaN), java.time.LocalDate otherwise. */
    public @Nullable LocalDate getDate(int index) {
        double[] rv = Objects.requireNonNull(realValues);
        if (Double.isNaN(rv[index])) return null;
        // The cast drops any fraction toward zero, so 19000.75 maps to epoch day 19000.
        return LocalDate.ofEpochDay((long) rv[index]);
    }

    // ── COMPLEX ─────────────────────────────────────────────────────

    public double @Nullable [] getComplexReal() {
        return getRealValues();
    }

    public double @Nullable [] getComplexImaginary() {
        return complexImaginary;
    }

    /**
     * Overwrites the shared real array, replacing any REAL, DATE or TIMESTAMP values set earlier.
     */
    public void setComplexValues(double[] real, double[] imaginary) {
        this.realValues = real;
        this.complexImaginary = imaginary;
    }

    /**
     * A value is NA only when both parts are NaN. A NaN in just one part is treated as an ordinary
     * value.
     */
    public boolean isComplexNA(int index) {
        return Double.isNaN(Objects.requireNonNull(realValues)[index]) 
            && Double.isNaN(Objects.requireNonNull(complexImaginary)[index]);
    }

    /** Returns the complex number as a string (e.g. "3.5+2.1i"), null for NA. */
    public @Nullable String getComplexString(int index) {
        if (isComplexNA(index)) return null;
        double re = Objects.requireNonNull(realValues)[index];
        double im = Objects.requireNonNull(complexImaginary)[index];
        // Double.compare ranks -0.0 below 0.0, so an imaginary -0.0 takes the second branch and
        // prints as 3.5-0.0i. A non-negative part needs the explicit plus: 3.5 and 2.1 give
        // 3.5+2.1i.
        if (Double.compare(im, 0.0) >= 0 && !Double.isNaN(im)) {
            return re + "+" + im + "i";
        }
        // A negative imaginary part already carries its minus sign in Double's string form, so
        // concatenation yields 3.5-2.1i. The leading empty string forces string concatenation
        // instead of numeric addition of re and im.
        return "" + re + im + "i";
    }

    // ── FACTOR ──────────────────────────────────────────────────────

    public @Nullable List<@Nullable String> getFactorLevels() {
        return factorLevels != null ? Collections.unmodifiableList(factorLevels) : null;
    }

    public void setFactorLevels(List<@Nullable String> levels) {
        this.factorLevels = levels;
    }

    public @Nullable String getFactorValue(int index) {
        // Non-factor columns and NA codes return null before intValues is read.
        if (!isFactor() || isIntNA(index)) return null;
        int level = Objects.requireNonNull(intValues)[index];
        List<@Nullable String> levels = Objects.requireNonNull(factorLevels);
        // Factor levels are 1-based in R
        if (level >= 1 && level <= levels.size()) {
            // With levels [low, mid, high], code 2 yields mid, while 0 or 4 falls outside the
            // range and yields null.
            return levels.get(level - 1);
        }
        return null;
    }

    // ── Generic accessor ────────────────────────────────

    /**
     * Returns the value at the given index as a boxed Object.
     * The concrete type depends on the column type:
     * - STRING: String (may be null)
     * - INT32: Integer
     * - REAL: Double
     * - LOGICAL: Boolean (may be null for NA)
     * - TIMESTAMP: Instant
     * - DATE: Double (days since epoch)
     * - COMPLEX: String representation (e.g. "3.5+2.1i")
     */
    public @Nullable Object getValue(int index) {
        // INT32 returns the raw int, so NA comes back as Integer.MIN_VALUE, and REAL and DATE
        // return NaN for NA. Only the LOGICAL, TIMESTAMP and COMPLEX branches turn NA into null.
        // An unset array yields null in the STRING, INT32, REAL and DATE branches, but makes the
        // other three throw NullPointerException.
        return switch (getType()) {
            case STRING -> { @Nullable String[] sv = getStringValues();  yield sv != null ? sv[index] : null; }
            case INT32 -> { int[] iv = getIntValues(); yield iv != null ? iv[index] : null; }
            case REAL -> { double[] rv = getRealValues();  yield rv != null ? rv[index] : null; }
            case LOGICAL -> getLogical(index);
            case TIMESTAMP -> getTimestamp(index);
            case DATE -> { double[] dv = getDateValues(); yield dv != null ? dv[index] : null; }
            case COMPLEX -> getComplexString(index);
            default -> null;
        };
    }

    // ── Metadata ────────────────────────────────────────────────────

    public @Nullable String getLabel() {
        return label;
    }

    public void setLabel(@Nullable String label) {
        this.label = label;
    }

    /**
     * Read-only view, or an empty map when no attributes exist.
     */
    public Map<String, Object> getAttributes() {
        return attributes != null ? Collections.unmodifiableMap(attributes) : Collections.emptyMap();
    }

    public @Nullable Object getAttribute(String name) {
        return attributes != null ? attributes.get(name) : null;
    }

    /**
     * Keeps the caller's map itself, so later putAttribute calls write into that same map.
     */
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public void putAttribute(String key, Object value) {
        if (this.attributes == null)
            this.attributes = new LinkedHashMap<>();
        this.attributes.put(key, value);
    }

    @Override
    public String toString() {
        List<@Nullable String> levels = this.factorLevels;
        // The label, factor level count and attribute keys appear only when present.
        return "RDataColumn{" +
               "name='" + name + '\'' +
               ", type=" + type +
               ", rows=" + rowCount +
               (label != null ? ", label='" + label + '\'' : "") +
               (isFactor() && levels != null ? ", factors=" + levels.size() : "") +
               (attributes != null ? ", attrs=" + attributes.keySet() : "") +
               '}';
    }
}
