package net.ralsania.jrdata.model;

/**
 * Factors, dates and timestamps reuse INT32 and REAL storage arrays.
 */
public enum RDataType {
    STRING,
    INT32,       // factors are INT32 with levels
    REAL,
    LOGICAL,
    TIMESTAMP,   // epoch seconds
    DATE,        // days since epoch
    COMPLEX
}
